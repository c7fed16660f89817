package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.io.File;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;

/**
 * Photos of one record by file name. As in CapturePhotos, an unsaved photo in the temp folder
 * wins over the images folder, and a missing file shows the "not found" image.
 */
public class AdapterPhotos extends ArrayAdapter<String> {

    public AdapterPhotos(Context context, List<String> names) {
        super(context, 0, names);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_photo, parent, false);
        }

        String folder = "/" + getContext().getString(R.string.app_folder);
        File root = Environment.getExternalStorageDirectory();
        File fileTemp = new File(root, folder + "/temp/" + getItem(position));
        File fileImage = new File(root, folder + "/images/" + getItem(position));

        ImageView imagePhoto = (ImageView) view;
        if (fileTemp.exists()) {
            imagePhoto.setImageURI(Uri.fromFile(fileTemp));
        } else if (fileImage.exists()) {
            imagePhoto.setImageURI(Uri.fromFile(fileImage));
        } else {
            imagePhoto.setImageResource(R.drawable.image_not_found);
        }

        return view;
    }
}
