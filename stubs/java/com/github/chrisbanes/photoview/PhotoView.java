package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the PhotoView library (not served on Maven Central): the ImageView of the photo
 * dialog in utils.CapturePhotos, with only the rotation it calls.
 */
public class PhotoView extends ImageView {

    public PhotoView(Context context) {
        super(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRotationTo(float rotationDegree) {
        setRotation(rotationDegree);
    }
}
