/*
 * Wraps a Drive v3 client so that each request runs off the caller's thread. Every method passes a
 * lambda to Tasks.call on one single-thread executor and returns a Task for the caller to listen
 * to. With one worker thread, requests queue and run one at a time in the order they were
 * submitted. Lookups use Drive query strings. Uploads send a local file as plain text under a
 * given parent folder, and downloads stream a Drive file's content into a local file.
 */
package mic.app.gastosdiarios_clasico.google;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class DriveService {

    private static final String TAG = "DRIVE_API_REST";

    /**
     * This is the only worker for this instance, so queued Drive calls never overlap and finish in
     * the order they were submitted.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive driveClient;

    DriveService(Drive driveClient) {
        this.driveClient = driveClient;
    }

    /**
     * Writes the file's media bytes into targetFile, which FileOutputStream creates or truncates.
     * The try-with-resources closes the stream even when the download throws, and that exception
     * then fails the Task.
     */
    Task<Void> download(final java.io.File targetFile, String fileId) {
        return Tasks.call(executor, () -> {
            try (FileOutputStream stream = new FileOutputStream(targetFile)) {
                driveClient.files().get(fileId).executeMediaAndDownloadTo(stream);
            }
            return null;
        });
    }

    /**
     * Creates the folder directly under the user's Drive root and yields its new id. A null
     * response fails the Task with an IOException.
     */
    Task<String> createFolder(String foldername) {
        return Tasks.call(executor, () -> {

            File metadata = new File()
                    .setParents(Collections.singletonList("root"))
                    .setMimeType("application/vnd.google-apps.folder")
                    .setName(foldername);

            File googleFile = driveClient.files().create(metadata).execute();
            if (googleFile == null) {
                throw new IOException("Null result when requesting file creation.");
            }
            return googleFile.getId();
        });
    }

    /**
     * Yields the new file's id. When filepath does not exist it uploads nothing and yields null,
     * so the caller's success listener still runs, with a null value.
     */
    Task<String> createFile(String newfile, String filepath, String parentId) {
        return Tasks.call(executor, () -> {

            File metadata = new File()
                    .setParents(Collections.singletonList(parentId))
                    .setMimeType("text/plain")
                    .setName(newfile);

            java.io.File file = new java.io.File(filepath);
            if (!file.exists()) {
                Log.i(TAG, "File not found: " + file);
                return null;
            }

            FileContent fileContent = new FileContent("text/plain", file);
            File googleFile = driveClient.files().create(metadata, fileContent).execute();
            return googleFile.getId();
        });
    }

    /**
     * Matches folders anywhere the client can see, not only the app's own, so the caller filters
     * by name. Only the single page returned by one list call is read.
     */
    Task<FileList> listFolders() {
        return Tasks.call(executor, () -> driveClient
                .files().list()
                .setQ("mimeType='application/vnd.google-apps.folder'")
                .execute());
    }

    Task<Void> deleteFile(String fileId) {
        return Tasks.call(executor, () -> {
            driveClient.files().delete(fileId).execute();
            return null;
        });
    }

    /**
     * The id in the result is the one Drive returns for the updated file.
     */
    Task<String> updateFile(String fileId, String filepath) {

        return Tasks.call(executor, () -> {

            java.io.File file = new java.io.File(filepath);
            // Only the content is replaced: the local database file is named just "database".
            File metadata = new File();

            FileContent fileContent = new FileContent("text/plain", file);
            File googleFile = driveClient.files().update(fileId, metadata, fileContent).execute();
            return googleFile.getId();
        });
    }

    /**
     * Matches plain-text files whose parents include folderId, searching the user's drive space,
     * and hands the raw FileList back to the caller.
     */
    Task<FileList> listFiles(String folderId) {
        return Tasks.call(executor, () -> driveClient
                .files().list()
                .setQ("mimeType='text/plain' and '" + folderId + "' in parents")
                .setSpaces("drive")
                .execute());
    }
}
