package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;

import java.util.List;

import mic.app.gastosdiarios_clasico.models.ModelImageText;

/**
 * Backup destinations (device, server, Drive, Dropbox, Gmail): logo + name rows, untinted.
 */
public class AdapterBackupOption extends AdapterImageText {

    public AdapterBackupOption(Context context, List<ModelImageText> list) {
        super(context, false, list, false);
    }
}
