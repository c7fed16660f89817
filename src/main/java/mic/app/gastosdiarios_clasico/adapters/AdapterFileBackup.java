/*
 * Lists the backup files of one source, fixed per adapter, with that source's icon and up to three
 * text lines: title, date and format with size. Each line is hidden when its text is empty, so
 * server rows, which have no date line, show two lines.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.BackupManager;
import mic.app.gastosdiarios_clasico.models.ModelFileBackup;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Backups found at one source (BackupManager.BACKUP_DEVICE .. BACKUP_DROPBOX). A server backup
 * has no file name, so its creation date is its title.
 */
public class AdapterFileBackup extends ArrayAdapter<ModelFileBackup> {

    /**
     * Indexed directly by source, so the order must match the BackupManager source constants; a
     * source outside 0..3 throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] ICONS = {R.drawable.cellphone_medium, R.drawable.server_medium,
            R.drawable.drive_medium, R.drawable.dropbox_medium};

    private int source;

    public AdapterFileBackup(Context context, List<ModelFileBackup> list, int source) {
        super(context, 0, list);
        this.source = source;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_file_backup, parent, false);
        }

        ModelFileBackup item = getItem(position);
        int color = new Theme(getContext(), view).getDialogTextColor();
        // Computed per row but constant for the adapter, since the source is fixed in the
        // constructor.
        boolean isServer = source == BackupManager.BACKUP_SERVER;

        ImageView imageSource = view.findViewById(R.id.imageSource);
        imageSource.setImageResource(ICONS[source]);

        // The size is appended only when positive: a format with a size of 2048 bytes reads as the
        // format, two spaces, then the short formatted size; a size of 0 leaves just the format.
        String info = item.getFileFormat();
        if (item.getFileSize() > 0) {
            info = info + "  " + Formatter.formatShortFileSize(getContext(), item.getFileSize());
        }

        // For server backups the date becomes the title and the date line is set to empty, which
        // setText then hides.
        setText(view, R.id.textName, isServer ? item.getFileDate() : item.getFileName(), color);
        setText(view, R.id.textDate, isServer ? "" : item.getFileDate(), color);
        setText(view, R.id.textInfo, info, color);

        return view;
    }

    // Las líneas vacías se ocultan
    private void setText(View view, int id, String text, int color) {
        // text must not be null, since isEmpty is called on it; visibility is set on every call so
        // a recycled row shows again a line that an earlier row hid.
        TextView textView = view.findViewById(id);
        textView.setText(text);
        textView.setTextColor(color);
        textView.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
