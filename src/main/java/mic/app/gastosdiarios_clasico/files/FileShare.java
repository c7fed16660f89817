/*
 * Builds an export or backup file from app data and sends it to a device folder, Gmail, Dropbox or
 * Google Drive. Each public setFileExcel entry point fills the shared fields (title, headers, row
 * lists, source constant, file name and paths) and then opens the share dialog, so those fields
 * are always set before dialogShare runs. From the dialog the user can switch format or
 * destination, which updates the name, the paths and the stored preferences. Pressing send first
 * writes the temporary file through wasFileCreated, and only on success calls sendFile. Format,
 * destination and way are kept in SharedPreferences and read back as defaults by the constructor
 * and the entry points.
 */
package mic.app.gastosdiarios_clasico.files;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.adapters.AdapterImageText;
import mic.app.gastosdiarios_clasico.dropbox.DropboxV2;
import mic.app.gastosdiarios_clasico.google.DriveV3;
import mic.app.gastosdiarios_clasico.google.GmailApi;
import mic.app.gastosdiarios_clasico.google.SetAnalytics;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.models.ModelImageText;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

public class FileShare {

    private static final String TAG = "FILE_SHARE";
    /**
     * Source constants stored in from and passed to FileXLS.create; REPORT_BY_DATE_DAY is chosen
     * when a date report has period 0.
     */
    private static final int MOVEMENT_LIST = 0;
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int REPORT_BY_DATE = 2;
    private static final int REPORT_BY_DATE_DAY = 3;
    private static final int AGENDA = 4;
    /**
     * Destination codes; they equal the row positions of the list built in getListWaysToShare,
     * which stores the tapped position straight into shareWay.
     */
    private static final int SHARE_DEVICE = 0;
    private static final int SHARE_MAIL = 1;
    private static final int SHARE_DROPBOX = 2;
    private static final int SHARE_GOOGLE_DRIVE = 3;
    /**
     * Sent as the drive_action extra when the DriveV3 activity is started.
     */
    private static final int UPLOAD_FILE = 0;

    private String title;
    /**
     * Only the agenda entry points assign this, so the other entry points reuse whatever an
     * earlier call on the same instance left here.
     */
    private String subtitle = "";
    /**
     * One of the source constants above; read only when the XLS writer is called.
     */
    private int from;
    private String format;
    private String sendTo;
    private int shareWay;
    private String fileName;
    /**
     * Rows for the CSV writer and model rows for the XLS writer; each entry point replaces both,
     * either building them from a cursor or taking them from the caller.
     */
    private List<String[]> listCSV = new ArrayList<>();
    private List<ModelExport> listExport = new ArrayList<>();
    private List<String> listHeaders;
    private ImageView imageFormat, imageShare;
    private TextView textFileName, spinnerFormat, spinnerSendTo;
    /**
     * True selects the export formats XLS and CSV, false the backup formats SQLITE and STRING;
     * every entry point sets it to true through setFileExcel.
     */
    private boolean isFileToExport;
    /**
     * The writers create tmpFile inside tmpDir, a temp folder under sdDir, and every destination
     * takes the file from tmpFile.
     */
    private File tmpDir, sdDir, tmpFile, sdFile, root;
    private FileManager fileManager;

    private Context context;
    private Activity activity;
    private SetAnalytics analytics;
    private Database database;
    private Function func;
    private SharedPreferences preferences;
    private CustomDialog dialog;

    public FileShare(Context context) {
        this.context = context;
        // The context must be an Activity: the cast throws ClassCastException otherwise, and the
        // permission request and the started activities use it.
        activity = (Activity) context;
        database = new Database(context);
        func = new Function(context);
        dialog = new CustomDialog(context);

        preferences = func.getSharedPreferences();
        // The default destination is the first entry of ways_to_share, which matches the
        // SHARE_DEVICE default of share_way.
        sendTo = preferences.getString("share_send_to", getShareDefault());
        shareWay = preferences.getInt("share_way", SHARE_DEVICE);
        fileManager = new FileManager(context);
        // All file paths are built under this external storage root.
        root = Environment.getExternalStorageDirectory();
        analytics = new SetAnalytics(context);

        // On API 23 and up a missing write permission is requested; the answer goes to the
        // activity, and wasFileCreated later checks root.canWrite instead of relying on the grant.
        reviewWritePermission();
    }

    /**
     * Stores the subject (app folder name plus file name), an empty body and the file's absolute
     * path under the mail_ keys, then starts the GmailApi activity without intent extras.
     */
    private void attachToGmail(File file) {
        SharedPreferences.Editor editor = func.getSharedPreferences().edit();
        editor.putString("mail_subject", func.getstr(R.string.app_folder) + " -> " + file.getName());
        editor.putString("mail_body", "");
        editor.putString("mail_attachment", file.getAbsolutePath());
        editor.apply();

        context.startActivity(new Intent(activity, GmailApi.class));
    }

    /**
     * Writes the title line, a blank line, the header row, then one row per listCSV entry. Every
     * field is wrapped in double quotes, with its own quotes doubled, and followed by a comma,
     * including the last one. Lines end with CRLF and the file is UTF-8.
     */
    private boolean createFileCSV() {
        // try-with-resources closes both streams even when a write fails; the failure is shown
        // with the file name, and returning false keeps sendFile from running.
        try (FileOutputStream fos = new FileOutputStream(tmpFile);
             OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"))) {

            // The title is written as it is, without the quoting applied to the fields below.
            osw.append(title).append("\r\n").append("\r\n");

            for (String header : listHeaders) {
                // A header such as He said "hi" is written as "He said ""hi""", followed by a
                // comma.
                osw.append("\"" + String.valueOf(header).replace("\"", "\"\"") + "\"").append(',');
            }
            osw.append("\r\n");

            for (int y = 0; y < listCSV.size(); y++) {
                for (String field : listCSV.get(y)) {
                    osw.append("\"" + String.valueOf(field).replace("\"", "\"\"") + "\"").append(',');
                }
                osw.append("\r\n");
            }
            osw.flush();
        } catch (IOException e) {
            dialog.createDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    /**
     * Text backup: for each table in a fixed order it writes a bracketed header holding the column
     * names, one ';'-separated line per row from getLine, then [end] and a blank line.
     */
    private boolean createFileString() {
        Log.i(TAG, "createFileString()");
        Cursor cursor = null;
        try (FileOutputStream fos = new FileOutputStream(tmpFile);
             OutputStreamWriter osw = new OutputStreamWriter(fos, Charset.forName("UTF-8"))) {
            List<String> listTables = new ArrayList<>();
            listTables.add("table_accounts");
            listTables.add("table_automatics");
            listTables.add("table_budgets");
            listTables.add("table_cardviews");
            listTables.add("table_categories");
            listTables.add("table_currencies");
            listTables.add("table_movements");
            listTables.add("table_preferences");
            listTables.add("table_records");
            for (int i = 0; i < listTables.size(); i++) {
                String tableName = listTables.get(i);

                // Header line: [table=column1;column2;...]
                Log.i(TAG, "[" + tableName + "]");
                // Only four tables get an ORDER BY; the others come out in whatever order SQLite
                // returns them.
                String query = "SELECT * FROM " + tableName;
                if (tableName.equals("table_accounts")) query += " ORDER BY account";
                if (tableName.equals("table_categories")) query += " ORDER BY category";
                if (tableName.equals("table_currencies")) query += " ORDER BY iso_code";
                if (tableName.equals("table_movements")) query += " ORDER BY date_idx";
                // Each cursor is closed at the end of its own pass; if a write throws, the catch
                // closes the one still open.
                cursor = database.getCursor(query);
                osw.append("[" + tableName + "=" + getColumnNames(cursor) + "]").append("\r\n");

                // One line per row, values separated by ';'
                if (cursor.moveToFirst()) {
                    do {
                        osw.append(getLine(cursor));
                        osw.append("\r\n");
                    } while (cursor.moveToNext());
                }
                osw.append("[end]");
                osw.append("\r\n").append("\r\n");
                cursor.close();
            }
            osw.flush();
        } catch (IOException e) {
            if (cursor != null) cursor.close();
            dialog.createDialog(R.string.message_attention_21, fileName, R.layout.dialog_attention);
            return false;
        }
        return true;
    }

    private void dialogShare() {
        // Picks the icon for the current format; a format not listed leaves 0.
        int image = 0;
        image = format.equals("XLS") ? R.drawable.file_xls : image;
        image = format.equals("CSV") ? R.drawable.file_csv : image;
        image = format.equals("SQLITE") ? R.drawable.database : image;
        image = format.equals("STRING") ? R.drawable.file_string : image;
        // The views are looked up once and kept in fields so that updateFileFormat and the
        // destination list can refresh them later.
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_share, true);

        this.dialog.setTextDialog(R.id.text1);
        this.dialog.setTextDialog(R.id.text2);
        this.dialog.setTextDialog(R.id.text3);
        textFileName = (TextView) dialog.findViewById(R.id.textFileName);

        spinnerSendTo = this.dialog.setSpinnerDialog(R.id.spinnerSendTo);
        spinnerFormat = this.dialog.setSpinnerDialog(R.id.spinnerFormat);
        imageFormat = (ImageView) dialog.findViewById(R.id.imageFile);
        imageShare = (ImageView) dialog.findViewById(R.id.imageShare);

        Button buttonSend = this.dialog.setButtonDialog(R.id.buttonSend);
        Button buttonCancel = this.dialog.setButtonDialog(R.id.buttonCancel);

        spinnerSendTo.setText(sendTo);
        spinnerFormat.setText(format);

        textFileName.setText(fileName);
        imageFormat.setImageResource(image);
        imageShare.setImageResource(getShareResource());

        // The icon and the text of each row open the same picker.
        spinnerSendTo.setOnClickListener(view -> getListWaysToShare());
        imageFormat.setOnClickListener(view -> getListFormats());
        spinnerFormat.setOnClickListener(view -> getListFormats());
        imageShare.setOnClickListener(view -> getListWaysToShare());

        // The temp file is written first and only sent if that worked; the dialog closes either
        // way, even when sending is refused for lack of a license.
        buttonSend.setOnClickListener(view -> {
            if (wasFileCreated()) sendFile();
            dialog.dismiss();
        });

        buttonCancel.setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * Joins the column names with ';' and cuts the trailing separator: columns _id and name give
     * _id;name.
     */
    private String getColumnNames(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            sb.append(cursor.getColumnName(i)).append(";");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Builds year + month + day + hour + minute + second, each part after the year padded to two
     * digits. For 3:07:09 PM the tail is "030709".
     */
    private String getDateTimeName() {
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar months are zero-based, hence the +1.
        String month = func.doubleDigit(calendar.get(Calendar.MONTH) + 1);
        String date = func.doubleDigit(calendar.get(Calendar.DATE));
        String hour = func.doubleDigit(calendar.get(Calendar.HOUR));
        String minute = func.doubleDigit(calendar.get(Calendar.MINUTE));
        String second = func.doubleDigit(calendar.get(Calendar.SECOND));
        return year + month + date + hour + minute + second;
    }

    private String getFolderApp() {
        return "/" + func.getstr(R.string.app_folder);
    }

    private String getHeader(int id) {
        return func.getHeader(id);
    }

    /**
     * Eight headers for movement rows; the leading empty one heads the row-number column, and the
     * order matches the eight cells built in getListCSV.
     */
    private List<String> getHeaders() {
        List<String> listHeaders = new ArrayList<>();
        listHeaders.add("");
        listHeaders.add(getHeader(R.string.add_date));
        listHeaders.add(getHeader(R.string.add_time));
        listHeaders.add(getHeader(R.string.add_account));
        listHeaders.add(getHeader(R.string.add_category));
        listHeaders.add(getHeader(R.string.add_income));
        listHeaders.add(getHeader(R.string.add_expense));
        listHeaders.add(getHeader(R.string.add_description));
        return listHeaders;
    }

    /**
     * Builds one backup line: float columns are read again with getDouble so they print as Java
     * doubles, such as 12.5. A ';' becomes a space so it cannot split the line, and an apostrophe
     * becomes '*', so a;b's turns into a b*s. A SQL NULL is appended as the text null.
     */
    private String getLine(Cursor cursor) {
        StringBuilder sb = new StringBuilder();
        String value;
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            value = cursor.getString(i);
            if (cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT) value = String.valueOf(cursor.getDouble(i));
            if (value != null && !value.isEmpty()) {
                if (value.contains(";")) value = value.replaceAll(";", " ");
                if (value.contains("'")) value = value.replaceAll("'", "*");
            }
            sb.append(value).append(";");
        }
        return sb.substring(0, sb.length() - 1);
    }

    /**
     * Builds one eight-cell row per cursor row, numbered from 1. The formatted amount goes into
     * cell 5 for sign '+' and into cell 6 for any other sign, so a '-' row of 20 leaves cell 5
     * empty and puts the formatted 20 in cell 6.
     */
    private List<String[]> getListCSV(Cursor cursor) {
        Currency currency = new Currency(context);
        List<String[]> listCSV = new ArrayList<>();
        try {
            // Unlike getListExport, this leaves the cursor past its last row instead of restoring
            // the position.
            if (cursor.moveToFirst()) {
                int number = 1;
                do {
                    String sign = database.getString(cursor, "sign");
                    String amount = currency.format(database.getDouble(cursor, "amount"));
                    String[] row = new String[]{
                            String.valueOf(number),
                            database.getString(cursor, "date"),
                            database.getString(cursor, "time"),
                            database.getString(cursor, "account"),
                            database.getString(cursor, "category"),
                            "", "",
                            database.getString(cursor, "detail"),
                    };
                    if (sign.equals("+")) row[5] = amount;
                    else row[6] = amount;
                    listCSV.add(row);
                    number++;
                } while (cursor.moveToNext());
            }
        } catch (StaleDataException | IllegalStateException e) {
            dialog.createDialog(R.string.message_error_try_again, e.getMessage(), R.layout.dialog_attention);
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return listCSV;
    }

    /**
     * Same walk as getListCSV but keeps raw doubles: income holds the amount for '+' and 0
     * otherwise, and expense the reverse.
     */
    private List<ModelExport> getListExport(Cursor cursor) {
        List<ModelExport> listExport = new ArrayList<>();
        try {
            // The position is saved and restored so the caller's cursor ends where it started,
            // unless an exception cuts the walk short.
            int pos = cursor.getPosition();
            if (cursor.moveToFirst()) {
                int number = 1;
                do {
                    String date = database.getString(cursor, "date");
                    String time = database.getString(cursor, "time");
                    String account = database.getString(cursor, "account");
                    String category = database.getString(cursor, "category");
                    String sign = database.getString(cursor, "sign");
                    double amount = database.getDouble(cursor, "amount");
                    String detail = database.getString(cursor, "detail");
                    double income = sign.equals("+") ? amount : 0;
                    double expense = sign.equals("+") ? 0 : amount;
                    listExport.add(new ModelExport(number, date, time, account, category, detail, income, expense));
                    number++;
                } while (cursor.moveToNext());
            }
            cursor.moveToPosition(pos);
        } catch (StaleDataException | IllegalStateException e) {
            dialog.createDialog(R.string.message_error_try_again, e.getMessage(), R.layout.dialog_attention);
            Log.i(TAG, "Error: " + e.getMessage());
        }
        return listExport;
    }

    /**
     * Offers XLS and CSV in export mode and SQLITE and STRING otherwise; a tap passes the row's
     * text and icon to updateFileFormat.
     */
    private void getListFormats() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);

        final List<ModelImageText> list = new ArrayList<>();
        if (isFileToExport) {
            list.add(new ModelImageText("XLS", R.drawable.file_xls));
            list.add(new ModelImageText("CSV", R.drawable.file_csv));
        } else {
            list.add(new ModelImageText("SQLITE", R.drawable.database));
            list.add(new ModelImageText("STRING", R.drawable.file_string));
        }

        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), list, false));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            ModelImageText item = list.get(i);
            updateFileFormat(item.getText(), item.getResource());
            dialog.dismiss();
        });
    }

    private void getListWaysToShare() {
        final Dialog dialog = this.dialog.buildDialog(R.layout.dialog_listview, true);
        List<String> waysToShare = func.getListFromResource(R.array.ways_to_share);
        final List<ModelImageText> list = new ArrayList<>();
        // Uses entries 0, 2, 3 and 4 of ways_to_share and skips entry 1, so row positions 0 to 3
        // equal SHARE_DEVICE to SHARE_GOOGLE_DRIVE.
        list.add(new ModelImageText(waysToShare.get(0), R.drawable.cellphone_medium));
        list.add(new ModelImageText(waysToShare.get(2), R.drawable.gmail_medium));
        list.add(new ModelImageText(waysToShare.get(3), R.drawable.dropbox_medium));
        list.add(new ModelImageText(waysToShare.get(4), R.drawable.drive_medium));
        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        listView.setAdapter(new AdapterImageText(context, func.isTablet(), list, false));
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            // The tapped position becomes shareWay directly, so reordering these rows would change
            // which destination sendFile picks.
            shareWay = i;
            ModelImageText item = list.get(i);
            imageShare.setImageResource(item.getResource());
            sendTo = item.getText();
            spinnerSendTo.setText(sendTo);
            // Saved at once, so the choice becomes the default for the next instance.
            saveChanges();
            dialog.dismiss();
        });
    }

    private String getShareDefault() {
        List<String> list = func.getListFromResource(R.array.ways_to_share);
        return list.get(0);
    }

    /**
     * Maps shareWay to its icon for the dialog; a value outside 0 to 3 gives 0.
     */
    private int getShareResource() {
        int resource = shareWay == SHARE_DEVICE ? R.drawable.cellphone : 0;
        resource = shareWay == SHARE_MAIL ? R.drawable.gmail : resource;
        resource = shareWay == SHARE_DROPBOX ? R.drawable.dropbox : resource;
        resource = shareWay == SHARE_GOOGLE_DRIVE ? R.drawable.drive : resource;
        return resource;
    }

    private void reviewWritePermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            int writePermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }
    }

    /**
     * format is stored under share_format in export mode and under backup_format otherwise; the
     * entry points start from share_format.
     */
    private void saveChanges() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("share_file_name", fileName);
        editor.putString("share_send_to", sendTo);
        editor.putInt("share_way", shareWay);
        editor.putString((isFileToExport ? "share_format" : "backup_format"), format);
        editor.apply();
    }

    /**
     * Copies the temp file into the app folder and shows the destination path in a success or a
     * failure dialog.
     */
    private void saveTempFile() {
        if (fileManager.copyFile(tmpFile, sdFile)) {
            dialog.createDialog(R.string.message_information_04, sdFile.toString(), R.layout.dialog_information);
        } else {
            dialog.createDialog(R.string.message_attention_21, sdFile.toString(), R.layout.dialog_attention);
        }
    }

    private void sendFile() {
        // Nothing is sent without the PRO license, but the temp file has already been written by
        // wasFileCreated at this point.
        if (!func.isPRO()) {
            dialog.dialogLicenseRequired();
            return;
        }

        // Each destination first logs an analytics event and then hands tmpFile on; a shareWay
        // outside the four codes does nothing.
        switch (shareWay) {
            case SHARE_GOOGLE_DRIVE:
                analytics.setTracker("google_drive", "export_file_to");
                uploadToDrive(tmpFile);
                break;
            case SHARE_DROPBOX:
                analytics.setTracker("dropbox", "export_file_to");
                uploadToDropbox(tmpFile);
                break;
            case SHARE_MAIL:
                analytics.setTracker("gmail", "export_file_to");
                attachToGmail(tmpFile);
                break;
            case SHARE_DEVICE:
                analytics.setTracker("cellphone", "export_file_to");
                saveTempFile();
                break;
        }
    }

    private void setFileExcel() {
        // Points the paths at the app folder under the external root and at its temp subfolder,
        // turns export mode on, and stores the spreadsheet MIME type in preferences, even when the
        // chosen format is CSV.
        sdFile = new File(root, getFolderApp() + "/" + fileName);
        sdDir = new File(root, getFolderApp());
        tmpFile = new File(root, getFolderApp() + "/temp/" + fileName);
        tmpDir = new File(root, getFolderApp() + "/temp");
        isFileToExport = true;
        preferences.edit().putString("file_mime_type", "application/vnd.ms-excel").apply();
    }

    /**
     * When not exporting, the name is derived from the format: "SQLITE" gives "database.sqlite".
     * In export mode the name keeps its stem and takes the format's extension.
     */
    private void updateFileFormat(String format, int resource) {
        this.format = format;
        if (isFileToExport) {
            // Keeps everything up to and including the last dot: list_1.xls with CSV gives
            // list_1.csv. With no dot, lastIndexOf returns -1 and the whole name becomes just the
            // extension.
            fileName = fileName.substring(0, fileName.lastIndexOf('.') + 1) + this.format.toLowerCase();
            // Rebuilds sdFile and tmpFile for the new name.
            setFileExcel();
        } else {
            fileName = "database." + this.format.toLowerCase();
            // Only the two file paths are reset here; sdDir, tmpDir and the stored MIME type stay
            // as they were.
            sdFile = new File(root, getFolderApp() + "/" + fileName);
            tmpFile = new File(root, getFolderApp() + "/temp/" + fileName);
        }
        textFileName.setText(fileName);
        spinnerFormat.setText(this.format);
        imageFormat.setImageResource(resource);
        saveChanges();
    }

    private void uploadToDrive(File uploadFile) {
        // The DriveV3 activity receives the file name, its absolute path and the upload action as
        // extras.
        Intent intent = new Intent(activity, DriveV3.class);
        intent.putExtra("file_drive", uploadFile.getName());
        intent.putExtra("file_path", uploadFile.getAbsolutePath());
        intent.putExtra("drive_action", UPLOAD_FILE);
        context.startActivity(intent);
    }

    private void uploadToDropbox(File uploadFile) {
        // Only constructs DropboxV2 with the upload mode, the file and its name; the instance is
        // not kept.
        new DropboxV2(context, DropboxV2.UPLOAD_FILE, uploadFile, uploadFile.getName());
    }

    /**
     * Returns false after showing a dialog when the storage root is not writable or a folder
     * cannot be made; otherwise it writes tmpFile with the writer for the chosen format.
     */
    private boolean wasFileCreated() {
        if (isFileToExport) {
            if (!root.canWrite()) {
                String error = func.getstr(R.string.message_information_18);
                dialog.createDialog(R.string.message_attention_07, error, R.layout.dialog_attention);
                return false;
            }
            // mkdir creates one level only, so the app folder has to exist before the temp folder
            // inside it can be made, which is why sdDir is handled first.
            if (!sdDir.exists()) {
                if (!sdDir.mkdir()) {
                    dialog.createDialog(R.string.message_attention_05, sdDir.getAbsolutePath(), R.layout.dialog_attention);
                    return false;
                }
            }
            if (!tmpDir.exists()) {
                if (!tmpDir.mkdir()) {
                    dialog.createDialog(R.string.message_attention_05, tmpDir.getAbsolutePath(), R.layout.dialog_attention);
                    return false;
                }
            }
            // FileXLS gets the title, subtitle, model rows and headers, and receives from along
            // with tmpFile.
            if (format.equals("XLS"))
                return new FileXLS(context, title, subtitle, listExport, listHeaders).create(tmpFile, from);
            if (format.equals("CSV")) return createFileCSV();
        } else {
            // In backup mode only STRING is written here.
            if (format.equals("STRING")) return createFileString();
        }

        // Reached when no writer matches the format, which counts as success even though no file
        // was written.
        return true;
    }

    /**
     * Builds both row lists from the cursor itself; getListExport restores the cursor before
     * getListCSV walks it again.
     */
    public void setFileExcelAgendaDetail1(String subtitle, Cursor cursor) {
        // The last format saved in export mode is the starting choice, XLS if none was saved.
        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = func.getstr(R.string.title_agenda) + " (" + func.getstr(R.string.detail) + ")";
        this.subtitle = subtitle;
        // The name is the localized word for list, an underscore, the timestamp and the format as
        // its extension.
        fileName = func.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        listExport = getListExport(cursor);
        listCSV = getListCSV(cursor);
        analytics.setTracker("file_from_agenda_detail_1", "export_file_category");
        setFileExcel();
        dialogShare();
    }

    /**
     * Same as the cursor version, but the caller supplies rows that are already built.
     */
    public void setFileExcelAgendaDetail2(String subtitle, List<String[]> listCSV, List<ModelExport> listExport) {
        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = func.getstr(R.string.title_agenda) + " (" + func.getstr(R.string.detail) + ")";
        this.subtitle = subtitle;
        fileName = func.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_agenda_detail_2", "export_file_category");
        setFileExcel();
        dialogShare();
    }

    /**
     * Agenda summary: four headers (day, income, expense, balance), source AGENDA, and a name that
     * starts with the localized word for month.
     */
    public void setFileExcelFromAgenda(String subtitle, List<String[]> listCSV, List<ModelExport> listExport) {
        format = preferences.getString("share_format", "XLS");
        from = AGENDA;
        title = func.getstr(R.string.title_agenda);
        this.subtitle = subtitle;
        fileName = func.getstr(R.string.month) + "_" + getDateTimeName() + "." + format.toLowerCase();
        String[] headers = new String[]{getHeader(R.string.day), getHeader(R.string.add_income), getHeader(R.string.add_expense), getHeader(R.string.add_balance)};
        listHeaders = new ArrayList<>(Arrays.asList(headers));
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_agenda", "export_file_category");
        setFileExcel();
        dialogShare();
    }

    /**
     * Movement list export; subtitle is not assigned here, so it keeps any earlier value.
     */
    public void setFileExcelFromMovementList(Cursor cursor) {
        format = preferences.getString("share_format", "XLS");
        from = MOVEMENT_LIST;
        title = func.getstr(R.string.title_movement_list);
        fileName = func.getstr(R.string.list) + "_" + getDateTimeName() + "." + format.toLowerCase();
        listHeaders = getHeaders();
        listExport = getListExport(cursor);
        listCSV = getListCSV(cursor);
        analytics.setTracker("file_from_list", "export_file_category");
        setFileExcel();
        dialogShare();
    }

    public void setFileExcelFromReportByCategory(String title, List<String[]> listCSV, List<ModelExport> listExport) {
        format = preferences.getString("share_format", "XLS");
        from = REPORT_BY_CATEGORY;
        this.title = title;
        fileName = func.getstr(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        // Three headers: row number, category and amount.
        String[] headers = new String[]{"", getHeader(R.string.add_category), getHeader(R.string.add_amount)};
        listHeaders = new ArrayList<>(Arrays.asList(headers));
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_reports_by_category", "export_file_category");
        setFileExcel();
        dialogShare();
    }

    public void setFileExcelFromReportByDate(String title, int period, List<String[]> listCSV, List<ModelExport> listExport) {
        // Period 0 yields five headers ending with description and the source REPORT_BY_DATE_DAY;
        // any other period gives four headers with a period column and the source REPORT_BY_DATE.
        String[] headers = period == 0 ? new String[]{"", getHeader(R.string.add_category), getHeader(R.string.add_income), getHeader(R.string.add_expense)} : new String[]{"", getHeader(R.string.add_period), getHeader(R.string.add_income), getHeader(R.string.add_expense)};
        List<String> listHeaders = new ArrayList<>(Arrays.asList(headers));
        if (period == 0) {
            listHeaders.add(getHeader(R.string.add_description));
            from = REPORT_BY_DATE_DAY;
        } else {
            from = REPORT_BY_DATE;
        }
        format = preferences.getString("share_format", "XLS");
        this.title = title;
        fileName = func.getstr(R.string.report) + "_" + getDateTimeName() + "." + format.toLowerCase();
        this.listHeaders = listHeaders;
        this.listExport = listExport;
        this.listCSV = listCSV;
        analytics.setTracker("file_from_reports_by_date", "export_file_category");
        setFileExcel();
        dialogShare();
    }

}
