/*
 * Gathers helpers used across screens, each working from the constructor's context; settings are
 * read from the preferences anew on every call, so a changed setting applies at once. Date helpers
 * slice fixed positions of stored strings and build Calendar objects through getCalendar. The week
 * helpers share getDaysFromWeekStart, so getWeekNumber, getWeeks and getWeekPeriod agree on where
 * a week begins. Number helpers accept a comma as decimal mark and return 0 on bad input instead
 * of throwing. The licence helpers test for a separate licence package and read flags that other
 * screens write.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.models.ModelAccounts;
import mic.app.gastosdiarios_clasico.models.ModelImageText;

/**
 * Shared helpers: resources, the "store_values" preferences, dates, numbers, dialogs lists and the
 * licence check. Dates are kept as "dd/MM/yyyy" and times as "HH:mm:ss"; only the *ToDisplay
 * methods follow the "date_format" and "time_format" settings. The context may be any Context,
 * a BroadcastReceiver's too.
 */
public class Function {

    private static final String TAG = "FUNCTION";
    private static final String PACKAGE_LICENSE = "mic.app.gastosdiarios_licencia";
    private static final String URL_FAQ = "https://www.faq.example/gastos-diarios/faq.html";
    private static final String DATE = "dd/MM/yyyy";
    private static final String TIME = "HH:mm:ss";

    private Context context;

    public Function(Context context) {
        this.context = context;
    }

    public String getstr(int id) {
        return context.getString(id);
    }

    public void toast(int id) {
        Toast.makeText(context, getstr(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Every preference read or written through this class goes to this one private file, including
     * keys other screens write, such as "is_pro".
     */
    public SharedPreferences getSharedPreferences() {
        return context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
    }

    /**
     * A new modifiable ArrayList, unlike the fixed-size view Arrays.asList returns.
     */
    public ArrayList<String> getListFromResource(int arrayId) {
        return new ArrayList<>(Arrays.asList(context.getResources().getStringArray(arrayId)));
    }

    /**
     * index is zero-based; an index outside the array throws.
     */
    public String getElementFromResource(int index, int arrayId) {
        return context.getResources().getStringArray(arrayId)[index];
    }

    /**
     * Every string resource of the app, for the translation suggestions.
     */
    public List<String> getListStrings() {
        // Reflection over the generated R.string class: each public static field holds a resource
        // id, read with getInt(null) and turned into its text in the current language.
        List<String> list = new ArrayList<>();
        for (Field field : R.string.class.getFields()) {
            try {
                list.add(getstr(field.getInt(null)));
            } catch (IllegalAccessException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }
        }
        return list;
    }

    // Texto de la etiqueta sin los dos puntos, para las cabeceras de Excel
    public String getHeader(int stringId) {
        // Example: a label "Amount:" becomes "Amount"; every colon is removed, not only a trailing
        // one.
        return getstr(stringId).replace(":", "").trim();
    }

    // FECHAS Y HORAS

    public String getDate() {
        // Locale.US keeps the digits Western whatever the device language.
        return new SimpleDateFormat(DATE, Locale.US).format(Calendar.getInstance().getTime());
    }

    public String getTime() {
        return new SimpleDateFormat(TIME, Locale.US).format(Calendar.getInstance().getTime());
    }

    public String getTime(int hour, int minute) {
        // Seconds are always "00": hour 9 and minute 5 give "09:05:00".
        return doubleDigit(hour) + ":" + doubleDigit(minute) + ":00";
    }

    /**
     * Pads only numbers below 10, so 7 gives "07" and 12 stays "12".
     */
    public String doubleDigit(int number) {
        return (number < 10 ? "0" : "") + number;
    }

    public int getDayNumber(String date) {
        // Day, month and year come from fixed positions of "dd/MM/yyyy"; a non-numeric slice gives
        // 0 through strToInt.
        return strToInt(date.substring(0, 2));
    }

    public int getMonthNumber(String date) {
        return strToInt(date.substring(3, 5));
    }

    public int getYearNumber(String date) {
        return strToInt(date.substring(6, 10));
    }

    /**
     * Week 1 starts on January 1st and each new week on the "week_start_day" setting.
     */
    public int getWeekNumber(String date) {
        // offset is how far January 1st lies past the week's start day. Example with a Sunday
        // start and January 1st on a Wednesday: offset 3, so day-of-year 1 gives (0 + 3) / 7 + 1 =
        // 1 and the next Sunday, day 5, gives (4 + 3) / 7 + 1 = 2.
        int offset = getDaysFromWeekStart(getCalendar("01/01/" + getYearNumber(date)));
        return (getCalendar(date).get(Calendar.DAY_OF_YEAR) - 1 + offset) / 7 + 1;
    }

    public int getBiweekNumber(String date) {
        // Two halves per month, days 1 to 15 first: month 3 day 15 gives 3 * 2 - 1 = 5, and day 16
        // gives 6.
        return getMonthNumber(date) * 2 - (getDayNumber(date) <= 15 ? 1 : 0);
    }

    public int getLastDayOfMonth(String date) {
        // getActualMaximum takes the year into account, so February yields 29 in a leap year.
        return getCalendar(date).getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public String getDateToDisplay(String date) {
        // Strings shorter than "dd/MM/yyyy", such as an empty date, come back unchanged.
        if (date.length() < 10) {
            return date;
        }
        String day = date.substring(0, 2);
        String month = date.substring(3, 5);
        String year = date.substring(6, 10);
        // The setting is compared in lower case; "dd/mm/yyyy" and any unknown value keep the
        // stored order.
        switch (getDateFormat()) {
            case "mm/dd/yyyy": return month + "/" + day + "/" + year;
            case "yyyy/mm/dd": return year + "/" + month + "/" + day;
            default: return date;
        }
    }

    public String getCompleteDate(String date) {
        // Full date style of the device's default locale, unlike the fixed-pattern methods.
        return DateFormat.getDateInstance(DateFormat.FULL).format(getCalendar(date).getTime());
    }

    public String getDayStr(String date) {
        return date.substring(0, 2);
    }

    public String getMonthName(String date) {
        // R.array.months is zero-based, hence month - 1.
        return getElementFromResource(getMonthNumber(date) - 1, R.array.months);
    }

    public List<String> getWeeks(int year) {
        List<String> list = new ArrayList<>();
        // Starts at January 1st and jumps to the next week start each time: with a Sunday start
        // and January 1st on a Wednesday, the first step adds 7 - 3 = 4 days and every later step
        // 7, until the year changes. List position week - 1 matches getWeekNumber.
        Calendar calendar = getCalendar("01/01/" + year);
        while (calendar.get(Calendar.YEAR) == year) {
            list.add(getWeekPeriod(getDate(calendar)));
            calendar.add(Calendar.DAY_OF_MONTH, 7 - getDaysFromWeekStart(calendar));
        }
        return list;
    }

    public String getWeekPeriod(int week, int year) {
        // week must lie between 1 and the size of getWeeks(year); other values throw
        // IndexOutOfBoundsException.
        return getWeeks(year).get(week - 1);
    }

    /**
     * First and last day of the week of date, both inside the year of date: "dd/MM - dd/MM".
     */
    public String getWeekPeriod(String date) {
        int year = getYearNumber(date);
        Calendar start = getCalendar(date);
        // Moves back to the week's first day; the end is six days later, and both ends are clamped
        // to the date's own year, so the first and last weeks can be shorter than seven days.
        start.add(Calendar.DAY_OF_MONTH, -getDaysFromWeekStart(start));
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 6);
        if (start.get(Calendar.YEAR) < year) start = getCalendar("01/01/" + year);
        if (end.get(Calendar.YEAR) > year) end = getCalendar("31/12/" + year);
        return getDayMonth(start) + " - " + getDayMonth(end);
    }

    public List<String> getBiweeks(int year) {
        // Two entries per month, 24 in all; the second half ends on the month's real last day,
        // such as "(16-28)" or "(16-29)" for February.
        List<String> list = new ArrayList<>();
        List<String> months = getListFromResource(R.array.months);
        for (int month = 1; month <= 12; month++) {
            String name = months.get(month - 1);
            list.add(name + " (1-15)");
            list.add(name + " (16-" + getLastDayOfMonth("01/" + doubleDigit(month) + "/" + year) + ")");
        }
        return list;
    }

    // Clave ordenable de fecha y hora: yyyyMMddHHmmss
    public String getDateIdx(String date, String time) {
        return date.substring(6, 10) + date.substring(3, 5) + date.substring(0, 2) + time.replace(":", "");
    }

    public String getTimeToDisplay(String time) {
        // Stored "HH:mm:ss" to "HH:mm" or "hh:mm a"; with the 12-hour setting "14:30:00" shows as
        // 02:30 followed by the afternoon marker of the default locale.
        return convert(time, TIME, getTimeFormat());
    }

    public String getTimeApp(String time) {
        // Reverse of getTimeToDisplay; the seconds come back as "00" because the display form has
        // none.
        return convert(time, getTimeFormat(), TIME);
    }

    private String convert(String time, String from, String to) {
        try {
            // Both formats use the default locale, so a parsed am/pm marker must be the one this
            // locale writes; on a parse error the input is returned unchanged.
            return new SimpleDateFormat(to, Locale.getDefault()).format(new SimpleDateFormat(from, Locale.getDefault()).parse(time));
        } catch (ParseException e) {
            Log.i(TAG, "Error: " + e.getMessage());
            return time;
        }
    }

    private String getDateFormat() {
        return getSharedPreferences().getString("date_format", "dd/mm/yyyy");
    }

    private String getTimeFormat() {
        // Only the exact value "24:00 hrs" selects 24-hour time; anything else, the default
        // included, gives 12-hour time.
        return getSharedPreferences().getString("time_format", "12:00 pm").equals("24:00 hrs") ? "HH:mm" : "hh:mm a";
    }

    // Días desde el primer día de la semana ("week_start_day") hasta la fecha
    private int getDaysFromWeekStart(Calendar calendar) {
        // Only "monday" moves the start; any other value means Sunday. Example with a Monday start
        // and a Sunday date: (1 - 2 + 7) % 7 = 6.
        int first = getSharedPreferences().getString("week_start_day", "sunday").equals("monday") ? Calendar.MONDAY : Calendar.SUNDAY;
        return (calendar.get(Calendar.DAY_OF_WEEK) - first + 7) % 7;
    }

    private String getDayMonth(Calendar calendar) {
        String date = getDateToDisplay(getDate(calendar));
        // Cuts the year off the display form: the first five characters for day-first or
        // month-first formats, the text after "yyyy/" for the year-first one.
        return getDateFormat().equals("yyyy/mm/dd") ? date.substring(5) : date.substring(0, 5);
    }

    private Calendar getCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        // clear() drops the current time of day so only the date is set; Calendar months are
        // zero-based, hence the - 1.
        calendar.clear();
        calendar.set(getYearNumber(date), getMonthNumber(date) - 1, getDayNumber(date));
        return calendar;
    }

    private String getDate(Calendar calendar) {
        return new SimpleDateFormat(DATE, Locale.US).format(calendar.getTime());
    }

    // NÚMEROS

    public double strToDouble(String value) {
        try {
            // A comma is taken as the decimal mark, so "1,5" gives 1.5; "1.234,5" turns into
            // "1.234.5" and yields 0.0, as does any other unparsable text.
            return Double.parseDouble(value.replace(",", "."));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public int strToInt(String value) {
        try {
            // Spaces around the digits are allowed; anything else unparsable gives 0.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // Sin separador de miles, punto decimal y sin decimales para valores enteros
    public String roundDouble(double value) {
        // At most six decimals, with trailing zeros and a whole number's point dropped: 2.50 gives
        // "2.5" and 3.0 gives "3".
        return new DecimalFormat("0.######", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public boolean isNotValidDouble(String value) {
        // Same comma-to-point rule as strToDouble, so a value that passes here parses there too.
        try {
            Double.parseDouble(value.replace(",", "."));
            return false;
        } catch (NumberFormatException e) {
            return true;
        }
    }

    public String getFormattedValue(String value) {
        // Normalises typed text: "1,50" becomes "1.5", and unparsable text becomes "0".
        return roundDouble(strToDouble(value));
    }

    // INTERFAZ

    public boolean isTablet() {
        // Reads a boolean resource, so the answer comes from the resource qualifiers the device
        // matches.
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public boolean isTabletLandscape() {
        return isTablet() && isLandscape();
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Fills R.id.listView of a dialog_listview dialog with items and marks selected.
     */
    public ListView createListToChoose(Dialog dialog, String selected, List<String> items) {
        ListView listView = dialog.findViewById(R.id.listView);
        // Single-choice rows from the platform layout; when selected is not among items, nothing
        // is checked and the list stays at the top.
        listView.setAdapter(new ArrayAdapter<>(dialog.getContext(), android.R.layout.simple_list_item_single_choice, items));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        int position = items.indexOf(selected);
        if (position >= 0) {
            listView.setItemChecked(position, true);
            listView.setSelection(position);
        }
        return listView;
    }

    // Habilita el botón solo mientras el texto no esté vacío
    public TextWatcher getWatcher(EditText editText, Button button) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Reads the EditText, not s, and trims it, so text made only of spaces also
                // disables the button.
                button.setEnabled(!editText.getText().toString().trim().isEmpty());
            }
        };
    }

    /**
     * Edit and delete, plus details when withDetails is true, in this order.
     */
    public List<ModelImageText> getListActions(boolean withDetails) {
        // Fixed order: edit at position 0, delete at 1, details at 2 when present.
        List<ModelImageText> list = new ArrayList<>();
        list.add(new ModelImageText(R.drawable.option_edit, R.string.edit));
        list.add(new ModelImageText(R.drawable.option_delete, R.string.delete));
        if (withDetails) {
            list.add(new ModelImageText(R.drawable.option_details, R.string.action_details));
        }
        return list;
    }

    // Duración de la animación R.anim.delete
    public int getAnimationDelay() {
        return (int) AnimationUtils.loadAnimation(context, R.anim.delete).getDuration();
    }

    public int getMaxLength() {
        return 10;
    }

    public String trimEnd(String text) {
        // Strips trailing whitespace only; leading spaces stay.
        return text.replaceAll("\\s+$", "");
    }

    // Nombres de fotos separados por ';' (columna picture)
    public List<String> stringToList(String text) {
        // Null or empty text gives an empty list; the result is a new ArrayList the caller may
        // change.
        return TextUtils.isEmpty(text) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(text.split(";")));
    }

    public String listToString(List<String> list) {
        // Inverse of stringToList: names joined with ";", and an empty list gives "".
        return TextUtils.join(";", list);
    }

    public void openFAQ() {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL_FAQ)));
    }

    public String getDeviceInfo() {
        return Build.MANUFACTURER + " " + Build.MODEL + "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }

    public String getAppNameAndVersion() {
        return getstr(R.string.app_name) + " " + getAppVersion();
    }

    public String getAppVersion() {
        try {
            // versionName of this app; an empty string if the package lookup fails.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public File createAppDirectory() {
        // The folder lives under the external storage root, named by R.string.app_folder, and is
        // created with any missing parents on first call.
        File directory = new File(Environment.getExternalStorageDirectory(), "/" + getstr(R.string.app_folder));
        if (!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    public boolean existAppDirectory(File directory) {
        return directory.isDirectory();
    }

    // Código único de una operación programada
    public String createCode() {
        return UUID.randomUUID().toString();
    }

    // CUENTAS, SQL Y LICENCIA

    public String getSelectedAccounts(Database database) {
        return TextUtils.join(", ", database.getListSelectedAccounts());
    }

    /**
     * The accounts, then "several accounts" and "all accounts" as the last two rows.
     */
    public List<ModelAccounts> getListRowAccounts(Database database) {
        // Preference "account_selection": 1 lists the selected accounts, 2 marks the
        // several-accounts row and 3 the all-accounts row; with 2 or 3 an empty string goes to the
        // database.
        int selection = getSharedPreferences().getInt("account_selection", 1);
        List<ModelAccounts> list = database.getListRowAccounts(selection == 1 ? getSelectedAccounts(database) : "");
        list.add(new ModelAccounts(getstr(R.string.accounts_several), R.drawable.acc_cards, selection == 2));
        list.add(new ModelAccounts(getstr(R.string.account_all), R.drawable.acc_cards, selection == 3));
        return list;
    }

    /**
     * "" when the transfers are included for prefKey (default), else a clause that leaves them out.
     */
    public String getSqlTransfer(String prefKey) {
        // A missing preference counts as true, so transfers are included unless the setting was
        // turned off.
        return getSharedPreferences().getBoolean(prefKey, true) ? "" : "AND transfer<>'1'";
    }

    // Escrito por ActivityMain.checkLicenseOnDevice
    public boolean isPRO() {
        return getSharedPreferences().getBoolean("is_pro", false);
    }

    public boolean isScreenPRO() {
        // True only for the exact value "si".
        return getSharedPreferences().getString("is_screen_pro", "no").equals("si");
    }

    public boolean existPackageLicence() {
        try {
            // Flag 0 asks for no extra package data; NameNotFoundException means the package is
            // not installed.
            context.getPackageManager().getPackageInfo(PACKAGE_LICENSE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public boolean isRightVersion(String version) {
        try {
            // True when the installed licence package's versionName equals version; an absent
            // package gives false.
            return version.equals(context.getPackageManager().getPackageInfo(PACKAGE_LICENSE, 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public String getPackageApp() {
        // Query part of a store link for this app's own package.
        return "details?id=" + context.getPackageName();
    }

    public String getPackageLicense() {
        return "details?id=" + PACKAGE_LICENSE;
    }
}
