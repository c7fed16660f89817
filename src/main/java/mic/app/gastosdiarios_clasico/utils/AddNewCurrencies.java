package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import mic.app.gastosdiarios_clasico.files.Database;

/**
 * Adds to table_currencies, in the constructor, every currency of the device's countries that the
 * table lacks, with the symbol used in that country.
 */
public class AddNewCurrencies {

    public AddNewCurrencies(Context context) {
        Map<String, String> currencies = new TreeMap<>();

        for (Locale locale : Locale.getAvailableLocales()) {
            try {
                java.util.Currency currency = java.util.Currency.getInstance(locale);
                if (currency != null && !currencies.containsKey(currency.getCurrencyCode())) {
                    currencies.put(currency.getCurrencyCode(), currency.getSymbol(locale));
                }
            } catch (IllegalArgumentException e) {
                // Locale sin país o sin moneda
            }
        }

        Database database = new Database(context);
        for (Map.Entry<String, String> entry : currencies.entrySet()) {
            if (!database.existISOCode(entry.getKey())) {
                database.writeCurrency(0, entry.getKey(), entry.getValue(), "");
            }
        }
    }
}
