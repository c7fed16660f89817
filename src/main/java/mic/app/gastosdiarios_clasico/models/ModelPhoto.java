package mic.app.gastosdiarios_clasico.models;

import android.net.Uri;

/**
 * One photo of a record. Stored and camera photos are found by name; a gallery photo keeps
 * its Uri and the time stamp that becomes its file name when saved.
 */
public class ModelPhoto {

    private String name;
    private Uri uri;
    private String timeStamp;
    private boolean fromGallery;

    public ModelPhoto(String name) {
        this.name = name;
    }

    public ModelPhoto(String name, Uri uri) {
        this.name = name;
        this.uri = uri;
    }

    public ModelPhoto(String name, Uri uri, String timeStamp) {
        this.name = name;
        this.uri = uri;
        this.timeStamp = timeStamp;
        fromGallery = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Uri getUri() {
        return uri;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public boolean isFromGallery() {
        return fromGallery;
    }
}
