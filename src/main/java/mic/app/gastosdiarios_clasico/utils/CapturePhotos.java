/*
 * Collects up to three photos for one record, from the camera or the gallery, and saves them into
 * the images folder under the app folder on external storage. The take methods check camera,
 * license, the three-photo limit and runtime permission in that order, then launch an intent
 * through fragment when one was given, otherwise through activity. A camera capture is written to
 * a temp file whose name is kept in preferences under "file_image" for attendImageFromCamera to
 * read back, while attendImageFromGallery stores the returned content Uri. The photos list drives
 * the thumbnails in loadPhotos and the viewer in dialogViewPhoto, so setImageViews and
 * setLayoutPhotos must be called before either. saveTempPhotos then copies each entry into the
 * images folder.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.activities.ActivityProLicense;
import mic.app.gastosdiarios_clasico.files.FileManager;
import mic.app.gastosdiarios_clasico.models.ModelPhoto;

public class CapturePhotos {

    private static final String TAG = "CAPTURE_PHOTOS";
    private static final String ADS = "REWARDED_VIDEO";
    /**
     * Request codes passed to startActivityForResult and requestPermissions; the host receives
     * them back in its result and permission callbacks.
     */
    public static final int REQUEST_CAMERA = 1001;
    public static final int REQUEST_GALLERY = 1002;
    public static final int REQUEST_PERMISSION_CAMERA = 1003;
    public static final int REQUEST_PERMISSION_GALLERY = 1004;

    private Activity activity;
    private Context context;
    private CustomDialog dialog;
    private File root;
    private Fragment fragment;
    private FileManager fileManager;
    private Function func;
    private ImageView imagePhoto01;
    private ImageView imagePhoto02;
    private ImageView imagePhoto03;
    private LinearLayout layoutPhotos;
    private SharedPreferences preferences;

    private boolean isRewarded = false;
    /**
     * Index 0 to 3 into the rotation angles of dialogViewPhoto; it lives on the instance, so a
     * later dialog continues the cycle from where the last one stopped.
     */
    private int rotate = 0;

    /**
     * Current attachments in display order; indexes match the thumbnail slots and the position
     * argument of dialogViewPhoto.
     */
    private List<ModelPhoto> photos = new ArrayList<>();

    /**
     * The context is cast to Activity, so it must be one. root is the external storage directory,
     * under which every app path is built.
     */
    public CapturePhotos(Context context) {

        this.activity = (Activity) context;
        this.context = context;
        this.dialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.func = new Function(context);
        this.preferences = func.getSharedPreferences();
        this.root = Environment.getExternalStorageDirectory();
    }

    public CapturePhotos(Context context, Fragment fragment) {

        this.activity = (Activity) context;
        this.context = context;
        this.dialog = new CustomDialog(context);
        this.fileManager = new FileManager(context);
        this.func = new Function(context);
        this.fragment = fragment;
        this.preferences = func.getSharedPreferences();
        this.root = Environment.getExternalStorageDirectory();
    }

    /**
     * Resource id 0 removes the current image from the view.
     */
    private void clear(List<ImageView> imageViews) {

        for (ImageView image : imageViews) {
            image.setImageResource(0);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }

    /**
     * Returns whether fileManager copied the file. On success a media-scan broadcast for target is
     * sent; on failure a toast is shown and the caller decides what to skip.
     */
    private boolean copy(File source, File target) {

        if (fileManager.copyFile(source, target)) {

            // let Android find the file immediately
            Intent broadcast = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            broadcast.setData(Uri.fromFile(target));
            context.sendBroadcast(broadcast);

            Log.i(TAG, target.getAbsolutePath());

            return true;
        }
        else {
            Toast.makeText(context, R.string.message_drive_09, Toast.LENGTH_LONG).show();
            Log.i(TAG, "Can't copy file: " + source);
        }

        return false;
    }

    private File createFileImage(String fileName) {

        File folder = new File(root, getFolderApp() + "/images");

        if (!folder.exists()) {
            // mkdir creates only the last folder, so it succeeds only when the app folder already
            // exists; the returned File is built either way.
            folder.mkdir();
        }

        return new File(root, getFolderApp() + "/images/" + fileName);
    }

    private File createTempJPG() {

        String fileName = createTimeStamp();
        File file = new File(root, getFolderApp() + "/temp/" + fileName);
        // The camera writes to this file by itself, and attendImageFromCamera later reads the same
        // preference key to find it.
        preferences.edit().putString("file_image", file.getName()).apply();

        Log.i(TAG, "createTempJPG() -> " + file.getName());

        return file;
    }

    private String createTimeStamp() {

        String timeStamp;
        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

        // The name is the local time as year, month, day, underscore, hours, minutes and seconds
        // plus ".jpg", so two calls in the same second give the same name.
        timeStamp = simpleFormat.format(new Date()) + ".jpg";

        return timeStamp;
    }

    private void deleteFromGallery(Uri uri) {

        try {
            // A SecurityException from the provider is only logged, and the photo stays in the
            // gallery.
            context.getContentResolver().delete(uri, null, null);
        }
        catch (SecurityException ex) {
            Log.i(TAG, "Error: " + ex.getMessage());
        }
    }

    /**
     * For a named photo the matching temp file is deleted if present; the entry is removed from
     * the list either way. position must be a valid index.
     */
    private void deleteTempImage(int position) {

        ModelPhoto photo = photos.get(position);

        if (photo.getName() != null) {

            File file = getTempJPG(photo.getName());

            if (file.exists()) {
                file.delete();
            }
        }

        this.photos.remove(position);
    }

    /**
     * Shown when the license check fails. The benefits text opens ActivityProLicense; the
     * watch-video text starts disabled with a progress message and, when clicked, dismisses the
     * dialog and calls showRewardedVideo.
     */
    private void dialogLicenseRequired(int requestCode) {

        Dialog dial = dialog.buildDialog(R.layout.dialog_license_require, false);
        dialog.setTextDialog(R.id.textMessage1);
        dialog.setTextDialog(R.id.textMessage2);
        TextView textBenefits = (TextView) dial.findViewById(R.id.textBenefits);
        TextView textWatchVideo = (TextView) dial.findViewById(R.id.textWatchVideo);
        textWatchVideo.setText(R.string.message_progress_07);
        textWatchVideo.setEnabled(false);

        // Ads
        setRewardedVideo(requestCode, textWatchVideo, textBenefits.getCurrentTextColor());

        textBenefits.setOnClickListener(v -> {
            dial.dismiss();
            activity.startActivity(new Intent(context, ActivityProLicense.class));
            activity.overridePendingTransition(R.anim.left_in, R.anim.left_out);
        });

        textWatchVideo.setOnClickListener(v -> {
            dial.dismiss();
            showRewardedVideo();
        });

        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> dial.dismiss());
    }

    private String getFolderApp() {
        // Leading slash plus the app_folder string; every temp and images path is built on it.
        return "/" + func.getstr(R.string.app_folder);
    }

    private File getImageJPG(String name) {
        return new File(root, getFolderApp() + "/images/" + name);
    }

    /**
     * For a content Uri the provider's display name is used; otherwise, or when the provider gives
     * none, the last path segment, so a path ending in "/pics/a.jpg" gives "a.jpg".
     */
    private String getName(Uri uri) {

        String result = null;

        if (uri.getScheme().equals("content")) {

            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            }

            if (cursor != null) {
                cursor.close();
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }

        return result;
    }

    /**
     * Returns the DATA column of the first row, or null when the provider gives no cursor or no
     * row.
     */
    private String getPathFromUri(Uri contentUri) {

        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);

        if (cursor == null) {
            return null;
        }

        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        String s = cursor.moveToFirst() ? cursor.getString(column_index) : null;
        cursor.close();

        return s;
    }

    private File getTempJPG(String name) {
        return new File(root, getFolderApp() + "/temp/" + name);
    }

    private boolean hasCamera() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    /**
     * Gallery photos load from their Uri. Camera photos are looked up first in the temp folder,
     * where an unsaved capture lives, then in the images folder; when neither file exists a
     * placeholder drawable is shown. A null Uri or name leaves image untouched.
     */
    private void load(ModelPhoto photo, ImageView image) {

        if (photo.isFromGallery()) {

            if (photo.getUri() != null) {
                Log.i(TAG, "uri: " + photo.getUri());
                image.setImageURI(photo.getUri());
            }
            else {
                Log.i(TAG, "uri is null");
            }
        }
        else {

            if (photo.getName() != null) {

                File file01 = getTempJPG(photo.getName());
                File file02 = getImageJPG(photo.getName());

                if (file01.exists()) {
                    image.setImageURI(Uri.fromFile(file01));
                    Log.i(TAG, "path: " + file01.getPath());
                }
                else if (file02.exists()) {
                    image.setImageURI(Uri.fromFile(file02));
                    Log.i(TAG, "path: " + file02.getPath());
                }
                else {
                    image.setImageResource(R.drawable.image_not_found);
                    Log.i(TAG, "Not found: " + file01.getPath());
                    Log.i(TAG, "Not found: " + file02.getPath());
                }
            }
            else {
                Log.i(TAG, "name is null");
            }
        }

    }

    public void attendImageFromCamera() {

        Log.i(TAG, "attendImageFromCamera()");

        // Reads the name stored by createTempJPG during dispatchIntentCamera, so this must run
        // after that call, once the camera returns.
        String name = preferences.getString("file_image", null);
        Uri uri = Uri.fromFile(getTempJPG(name));
        this.photos.add(new ModelPhoto(name, uri));

        loadPhotos();
    }

    public void attendImageFromGallery(Intent data) {

        Log.i(TAG, "attendImageFromGallery()");

        Uri uri = data.getData(); // photo gallery path
        String name = getName(uri); // photo name
        Log.i(TAG, name);

        // The timestamp recorded here becomes the file name that saveTempPhotos gives the copy.
        this.photos.add(new ModelPhoto(name, uri, createTimeStamp()));
        loadPhotos();
    }

    public void clearPhotos() {

        // layoutPhotos and the three image views must already be set, since they are used
        // directly.
        photos.clear();
        layoutPhotos.setVisibility(View.GONE);

        List<ImageView> listImages = Arrays.asList(imagePhoto01, imagePhoto02, imagePhoto03);
        clear(listImages);
    }

    public void dialogViewPhoto(int position) {

        // Out-of-range positions are ignored.
        if (position < 0 || position >= photos.size())
            return;

        String name = photos.get(position).getName();

        Dialog dial = dialog.buildDialog(R.layout.dialog_view_photo, true);
        TextView textFileName = dialog.setTextDialog(R.id.textFileName);
        textFileName.setText(name);

        Theme theme = new Theme(context, dial.getWindow().getDecorView().findViewById(android.R.id.content));

        ImageButton imageRotate = dial.findViewById(R.id.imageRotate);
        theme.changeDrawableColor(imageRotate, theme.getDialogTextColor());

        PhotoView imagePhoto = dial.findViewById(R.id.imagePhoto);
        Button buttonDelete = dialog.setButtonDialog(R.id.buttonDelete);
        Button buttonClose = dialog.setButtonDialog(R.id.buttonClose);

        // Angles for rotate indexes 0 to 3; each click advances one step and wraps from -90 back
        // to 0.
        List<Integer> rotations = new ArrayList<>(Arrays.asList(0,90,180,-90));

        // Rotate
        imageRotate.setOnClickListener(v -> {

            rotate = rotate >= 3 ? 0 : rotate + 1;
            Log.i(TAG, "rotate: " + rotate);
            imagePhoto.setRotationTo(rotations.get(rotate));
        });

        // Load the photo once the view is about to be drawn
        imagePhoto.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the photo loads only once; returning
                        // false cancels the current drawing pass.
                        ViewTreeObserver obs = imagePhoto.getViewTreeObserver();
                        if (obs.isAlive()) {
                            obs.removeOnPreDrawListener(this);
                        }

                        load(photos.get(position), imagePhoto);
                        return false;
                    }
                });

        // Buttons
        buttonDelete.setOnClickListener(v -> {
            // Removes the entry and its temp file, then redraws the thumbnails so later photos
            // shift down one slot.
            deleteTempImage(position);
            loadPhotos();
            dial.dismiss();
        });

        buttonClose.setOnClickListener(v -> dial.dismiss());
    }

    public void dispatchIntentCamera() {

        Log.i(TAG, "dispatchIntentCamera()");

        if (activity != null) {

            // Reset the VM policy so a file:// Uri can be passed to the camera app
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Nothing happens when no app can handle image capture.
            if (intent.resolveActivity(context.getPackageManager()) != null) {

                // createTempJPG records the file name in preferences before the camera runs.
                Uri uri = Uri.fromFile(createTempJPG());
                Log.i(TAG, "Uri: " + uri);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

                if (fragment != null) {
                    fragment.startActivityForResult(intent, REQUEST_CAMERA);
                }
                else {
                    activity.startActivityForResult(intent, REQUEST_CAMERA);
                }
            }
        }
    }

    public void dispatchIntentGallery() {

        Log.i(TAG, "dispatchIntentGallery()");

        if (activity != null) {

            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());

            // The pick request targets external image content and is wrapped in a chooser titled
            // with choose_option.
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            String title = func.getstr(R.string.choose_option);

            if (fragment != null) {
                fragment.startActivityForResult(Intent.createChooser(intent, title), REQUEST_GALLERY);
            }
            else {
                activity.startActivityForResult(Intent.createChooser(intent, title), REQUEST_GALLERY);
            }
        }
    }

    /**
     * Gallery entries are renamed in saveTempPhotos, to their timestamp or to the source's name
     * when it already lies in the images folder, so the result depends on whether that ran first.
     */
    public String getPhotoNames() {

        Log.i(TAG, "getPhotoNames()");

        List<String> listNames = new ArrayList<>();

        for (ModelPhoto item : photos) {
            listNames.add(item.getName());
            Log.i(TAG, item.getName());
        }

        return func.listToString(listNames);
    }

    public void loadPhotos() {

        Log.i(TAG, "loadPhotos()");

        // Each view is hidden first, then shown only when a photo exists at its index: with two
        // photos the first two are visible and the third stays gone. Entries past the third are
        // never shown.
        List<ImageView> listImages = Arrays.asList(imagePhoto01, imagePhoto02, imagePhoto03);

        // First we clear the thumbnails of photos.
        clear(listImages);

        for (int i = 0; i < listImages.size(); i++) {

            listImages.get(i).setVisibility(View.GONE);

            if (photos.size() >= i+1) {

                load(photos.get(i), listImages.get(i));
                listImages.get(i).setVisibility(View.VISIBLE);
            }
        }

        if (photos.isEmpty()) {
            layoutPhotos.setVisibility(View.GONE);
        }
        else {
            layoutPhotos.setVisibility(View.VISIBLE);
        }
    }

    private void loadRewardedVideo() {
    }

    public void saveTempPhotos() {

        Log.i(TAG, "saveTempPhotos()");

        for (int i = 0; i < photos.size(); i++) {

            ModelPhoto photo = photos.get(i);
            File fileSource;
            File fileTarget;

            // If the photo is obtained from the gallery, will be copied to the application folder and
            // it will be deleted.
            if (photo.isFromGallery()) {

                // The name switches to the timestamp before the path lookup, so it changes even
                // when the entry is then skipped.
                String timeStamp = photo.getTimeStamp();
                photo.setName(timeStamp);
                String path = getPathFromUri(photo.getUri());

                // Sin ruta (el proveedor ya no tiene la imagen) no hay archivo que copiar
                if (path == null)
                    continue;

                fileSource = new File(path);
                fileTarget = createFileImage(timeStamp);

                // Comparing parent folders detects a gallery image that already sits in the images
                // folder; it keeps its own name and is neither copied nor deleted.
                if (fileSource.getParentFile().equals(fileTarget.getParentFile())) {
                    // No need to copy the photo that is in the application folder.
                    Log.i(TAG, "The file is already in the application folder, it is not necessary to copy again.");
                    photo.setName(fileSource.getName());
                }
                else {

                    Log.i(TAG, "The file will be copied to the application folder.");

                    // the file obtained from the gallery, will be copied in the application folder
                    if (copy(fileSource, fileTarget)) {
                        // The gallery original is deleted only after a successful copy.
                        deleteFromGallery(photo.getUri());
                    }
                }
            }
            else {

                // Camera photos keep their temp name in the images folder; the temp file itself
                // stays in place.
                fileSource = getTempJPG(photo.getName());
                fileTarget = createFileImage(fileSource.getName());

                // The photo is obtained from the camera and will be copied to the application folder
                copy(fileSource, fileTarget);
            }
        }

    }

    /**
     * The three thumbnail slots, in the order loadPhotos fills them.
     */
    public void setImageViews(ImageView imagePhoto01, ImageView imagePhoto02, ImageView imagePhoto03) {

        this.imagePhoto01 = imagePhoto01;
        this.imagePhoto02 = imagePhoto02;
        this.imagePhoto03 = imagePhoto03;
    }

    public void setLayoutPhotos(LinearLayout layoutPhotos) {
        this.layoutPhotos = layoutPhotos;
    }

    /**
     * Stores the caller's list itself, so later changes through either reference are shared.
     */
    public void setPhotos(List<ModelPhoto> photos) {
        this.photos = photos;
    }

    private void setRewardedVideo(final int requestCode, TextView textWatchVideo, int color) {
    }

    private void showRewardedVideo() {
    }

    /**
     * Checks run in order: device camera, PRO license, the three-photo limit, then permission.
     * Only the last branch can start the camera.
     */
    public void takePhotoFromCamera() {

        Log.i(TAG, "takePhotoFromCamera()");

        if (!hasCamera()) {

            dialog.createDialog(R.string.message_information_15,
                    "", R.layout.dialog_information);

            return;
        }
        else if (!func.isPRO()) {

            dialogLicenseRequired(REQUEST_CAMERA);
            return;
        }
        else if (photos.size() >= 3) {

            dialog.createDialog(R.string.message_information_16,
                    "", R.layout.dialog_information);
        }
        else {
            verifyPermissionCamera();
        }
    }

    /**
     * Same checks as takePhotoFromCamera, minus the camera check.
     */
    public void takePhotoFromGallery() {

        Log.i(TAG, "takePhotoFromGallery()");

        if (!func.isPRO()) {

            dialogLicenseRequired(REQUEST_GALLERY);
            return;
        }
        else if (photos.size() >= 3) {

            dialog.createDialog(R.string.message_information_16,
                    "", R.layout.dialog_information);
        }
        else {
            verifyPermissionGallery();
        }
    }

    /**
     * Below API 23 permissions are granted at install, so the camera intent goes out at once.
     * Otherwise, when the permission is not yet granted, only the request is sent, with
     * REQUEST_PERMISSION_CAMERA, and no intent is dispatched here.
     */
    private void verifyPermissionCamera() {

        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) !=
                    PackageManager.PERMISSION_GRANTED) {

                // Permission is required from the user
                if (activity != null) {

                    if (fragment != null) {
                        fragment.requestPermissions(new String[] {Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                    }
                    else {
                        activity.requestPermissions(new String[] {Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA);
                    }
                }
            }
            else {
                dispatchIntentCamera();
            }
        }
        else {
            dispatchIntentCamera();
        }
    }

    /**
     * Mirrors verifyPermissionCamera for READ_EXTERNAL_STORAGE and REQUEST_PERMISSION_GALLERY.
     */
    private void verifyPermissionGallery() {

        if (Build.VERSION.SDK_INT >= 23) {

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

                // Permission is required from the user
                if (activity != null) {

                    if (fragment != null) {
                        fragment.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_PERMISSION_GALLERY);
                    }
                    else {
                        activity.requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_PERMISSION_GALLERY);
                    }
                }
            }
            else {
                dispatchIntentGallery();
            }
        }
        else {
            dispatchIntentGallery();
        }
    }
}
