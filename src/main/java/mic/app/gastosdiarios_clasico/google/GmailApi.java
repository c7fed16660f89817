package mic.app.gastosdiarios_clasico.google;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;

import java.io.File;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Hands a mail with an attached file (an export or a backup) to the device's mail app. Subject,
 * body and the attachment's absolute path come from the preferences "mail_subject", "mail_body"
 * and "mail_attachment", written by the caller just before it starts this activity.
 */
public class GmailApi extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Function func = new Function(this);
        SharedPreferences preferences = func.getSharedPreferences();

        // Reset the VM policy so a file:// Uri can be passed to the mail app
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, preferences.getString("mail_subject", ""));
        intent.putExtra(Intent.EXTRA_TEXT, preferences.getString("mail_body", ""));
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(preferences.getString("mail_attachment", ""))));
        // The message/rfc822 type limits the chooser to email-capable apps.
        intent.setType("message/rfc822");
        startActivity(Intent.createChooser(intent, func.getstr(R.string.app_name)));
        finish();
    }
}
