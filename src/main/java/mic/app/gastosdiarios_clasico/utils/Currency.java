/*
 * Reads the ISO code, symbol and format settings once in the constructor and reuses them on every
 * format call, so settings changed later take effect only in a new instance. format builds a
 * DecimalFormat pattern from the decimal count, symbol visibility and gravity, and swaps the
 * separators for format 1. It rounds the amount with getRounded, then adds the ISO code on the
 * gravity side. roundDouble gives instead a plain, locale-independent number for editing.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Formats amounts with the settings saved by FragmentCurrencyFormat, the same way its
 * updateSample builds the preview.
 */
public class Currency {

    /**
     * Only gravity 1 puts the symbol and ISO code after the number; any other value puts them
     * before it.
     */
    private static final int GRAVITY_RIGHT = 1;

    private String isoCode;
    private String symbol;
    private int decimals;
    private int gravity;
    private int format;
    private boolean isVisibleSymbol;
    private boolean isVisibleIsoCode;

    public Currency(Context context) {
        Database database = new Database(context);
        SharedPreferences preferences = new Function(context).getSharedPreferences();

        isoCode = database.getISOCode();
        symbol = database.getSymbol();
        // Defaults: two decimals, symbol on the left, comma grouping with point decimals, and
        // neither symbol nor ISO code shown.
        decimals = preferences.getInt("decimals_number", 2);
        gravity = preferences.getInt("currency_gravity", 0);
        format = preferences.getInt("currency_format", 0);
        isVisibleSymbol = preferences.getBoolean("symbol_visible", false);
        isVisibleIsoCode = preferences.getBoolean("iso_code_visible", false);
    }

    public String format(double amount) {
        return format(amount, isoCode, symbol);
    }

    public String format(double amount, String isoCode, String symbol) {

        DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        // 44 es ',' y 46 es '.'
        int grouping = 44;
        int decimal = 46;

        // Format 1 swaps the two separators, so 1234.5 with two decimals reads "1.234,50" instead
        // of "1,234.50".
        if (format == 1) {
            grouping = 46;
            decimal = 44;
        }

        String model = "#,##0." + getDecimals();
        if (isVisibleSymbol) {
            symbols.setCurrencySymbol(symbol);
            model = "\u00A4 #,##0." + getDecimals();
            if (gravity == GRAVITY_RIGHT) {
                model = "#,##0." + getDecimals() + " \u00A4";
            }
        }

        symbols.setGroupingSeparator((char) grouping);
        symbols.setDecimalSeparator((char) decimal);
        symbols.setMonetaryDecimalSeparator((char) decimal);
        // Desde Android 14 el patrón con símbolo usa su propio separador de miles
        if (Build.VERSION.SDK_INT >= 34) {
            symbols.setMonetaryGroupingSeparator((char) grouping);
        }

        DecimalFormat decimalFormat = new DecimalFormat(model, symbols);
        // Lowering the maximum also lowers the pattern's longer minimum, so exactly decimals
        // digits show: with 2, the pattern "#,##0.000" prints 1234.567 as "1,234.57".
        decimalFormat.setMaximumFractionDigits(Math.max(decimals, 0));
        // Redondeado antes: un resto como -0.000001 se muestra "0.00", no "-0.00"
        String text = decimalFormat.format(getRounded(amount));

        // The ISO code goes on the same side the symbol would, separated by one space.
        if (isVisibleIsoCode) {
            if (gravity == GRAVITY_RIGHT) {
                text = text + " " + isoCode;
            } else {
                text = isoCode + " " + text;
            }
        }

        return text;
    }

    // Sin símbolo ni código ISO en los importes
    public boolean isCurrencyHidden() {
        return !isVisibleSymbol && !isVisibleIsoCode;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public double getRounded(double value) {
        // HALF_UP on the decimal form of the double: with two decimals, 2.345 becomes 2.35 and
        // -2.345 becomes -2.35.
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).doubleValue();
    }

    // Importe sin separador de miles y con punto decimal, para un EditText
    public String roundDouble(double value) {
        // Pattern "0" with US symbols: no grouping, a point as decimal mark, at most decimals
        // fraction digits and no trailing zeros, so 1234.5 with two decimals gives "1234.5".
        DecimalFormat decimalFormat = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        decimalFormat.setMaximumFractionDigits(decimals);
        return decimalFormat.format(value);
    }

    /**
     * Returns decimals + 1 zeros, or "00" when decimals is 0; format then caps the digits with
     * setMaximumFractionDigits.
     */
    private String getDecimals() {
        StringBuilder decimalDigit = new StringBuilder();
        for (int i = 0; i <= decimals; i++) {
            decimalDigit.append("0");
        }

        if (decimals == 0) {
            return "00";
        }

        return decimalDigit.toString();
    }
}
