/*
 * Checks how Currency turns a double into display text: separator style, number of decimals,
 * placement of the symbol and ISO code, rounding near zero, and the plain form used for editing.
 * getCurrency commits the five settings and builds a new Currency, so each assertion uses the
 * settings passed just before it. setUp fills the currency table and selects USD, so the symbol
 * comes out as $.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mic.app.gastosdiarios_clasico.files.Database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Amounts as FragmentCurrencyFormat previews them (6785 → "6,785.00" with the defaults), with the
 * settings it saves in "store_values". The app currency is USD "$".
 */
@RunWith(RobolectricTestRunner.class)
public class CurrencyTest {

    /**
     * Values for currency_gravity: LEFT puts the symbol and ISO code before the amount, RIGHT puts
     * them after it.
     */
    private static final int LEFT = 0;
    private static final int RIGHT = 1;

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Database database = new Database(context);
        database.createCurrencies();
        database.setISOCode("USD");
    }

    // Valores como los guarda FragmentCurrencyFormat.savePreferences
    private Currency getCurrency(int format, int decimals, boolean symbol, boolean isoCode, int gravity) {
        context.getSharedPreferences("store_values", Context.MODE_PRIVATE).edit()
                .putInt("currency_format", format)
                .putInt("decimals_number", decimals)
                .putBoolean("symbol_visible", symbol)
                .putBoolean("iso_code_visible", isoCode)
                .putInt("currency_gravity", gravity)
                .commit();
        return new Currency(context);
    }

    @Test
    public void separatorsFollowCurrencyFormat() {
        // Format 0 groups with commas and uses a point for decimals, while format 1 swaps the two;
        // 1234567.891 rounds to .89 at 2 decimals.
        assertEquals("1,234,567.89", getCurrency(0, 2, false, false, LEFT).format(1234567.891));
        assertEquals("1.234.567,89", getCurrency(1, 2, false, false, LEFT).format(1234567.891));
    }

    @Test
    public void decimalsFollowSetting() {
        assertEquals("6,785", getCurrency(0, 0, false, false, LEFT).format(6785));
        assertEquals("6,785.00", getCurrency(0, 2, false, false, LEFT).format(6785));
        // At 3 decimals, 1234.5678 rounds up to .568.
        assertEquals("1,234.568", getCurrency(0, 3, false, false, LEFT).format(1234.5678));
    }

    // Sin símbolo ni código ISO, BalanceView y los informes muestran el código ISO aparte
    @Test
    public void symbolAndIsoCodeOnTheChosenSide() {
        Currency currency = getCurrency(0, 2, false, false, LEFT);
        assertEquals("6,785.00", currency.format(6785));
        assertTrue(currency.isCurrencyHidden());
        assertEquals("USD", currency.getIsoCode());

        assertEquals("$ 6,785.00", getCurrency(0, 2, true, false, LEFT).format(6785));
        assertEquals("6.785,00 $", getCurrency(1, 2, true, false, RIGHT).format(6785));
        assertEquals("USD 6,785.00", getCurrency(0, 2, false, true, LEFT).format(6785));
        currency = getCurrency(0, 2, true, true, RIGHT);
        // The order is mirrored: on the right the symbol follows the amount and the ISO code comes
        // last, on the left the ISO code comes first and the symbol sits next to the amount.
        assertEquals("6,785.00 $ USD", currency.format(6785));
        assertFalse(currency.isCurrencyHidden());
        currency = getCurrency(0, 2, true, true, LEFT);
        assertEquals("USD $ 6,785.00", currency.format(6785));
        // Cuenta con moneda propia (FragmentAccounts.getTotalFrom)
        assertEquals("EUR € 6,785.00", currency.format(6785, "EUR", "€"));
    }

    // BalanceView colorea con getRounded: un saldo que se muestra como cero no es negativo
    @Test
    public void balanceRoundedToDecimalsIsShownAndSignedAsZero() {
        // In binary floating point this comes out as a tiny negative number rather than zero, yet
        // at 2 decimals it rounds to zero and must not count as negative.
        double balance = 0.3 - 0.1 - 0.2;
        Currency currency = getCurrency(0, 2, false, false, LEFT);
        assertTrue(currency.getRounded(balance) >= 0);
        assertEquals("0.00", currency.format(balance));
        // -0.004 rounds to zero at 2 decimals but stays -0.004 at 3, so the sign depends on the
        // decimals setting.
        assertTrue(currency.getRounded(-0.004) >= 0);
        assertTrue(getCurrency(0, 3, false, false, LEFT).getRounded(-0.004) < 0);
    }

    // ActivityEditRecords pone roundDouble en el campo del importe, que se vuelve a leer como número
    @Test
    public void amountForEditTextHasNoGroupingOrCurrency() {
        Currency currency = getCurrency(1, 2, true, true, LEFT);
        // Even with format 1 and both symbol and ISO code on, this form keeps a decimal point, has
        // no grouping and drops trailing zeros; 10/3 is cut to 3.33.
        assertEquals("1234.5", currency.roundDouble(1234.5));
        assertEquals("3.33", currency.roundDouble(10.0 / 3));
    }
}
