package mic.app.gastosdiarios_clasico.widgets;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Class to update and get values for the widgets.
 * The values are stored in the preferences and every widget provider is refreshed through a broadcast intent.
 */
public class WidgetHandler {
    //the database
    private Database database;
    private Context context;
    private Application application;
    private Function func;
    private SharedPreferences preferences;

    //list to get every widget
    private List<Class> list = new ArrayList<>();

    public WidgetHandler(Context context, Activity activity) {
        application = activity.getApplication();
        this.context = context;

        //instance the database and the function
        database = new Database(context);
        func = new Function(context);

        //get preferences
        preferences = func.getSharedPreferences();

        // Only providers in this list are refreshed by update().
        list.add(WidgetProviderSmallBlack.class);
        list.add(WidgetProviderMediumBlack.class);
        list.add(WidgetProviderBigBlack.class);

        list.add(WidgetProviderSmallWhite.class);
        list.add(WidgetProviderMediumWhite.class);
        list.add(WidgetProviderBigWhite.class);
    }

    //get remaining
    //with multi-currency
    private double getRemaining() {
        double mExpense = 0;
        double mIncome = 0;
        //current month and year
        int mCurrYear = func.getYearNumber(func.getDate());
        int mCurrMonth = func.getMonthNumber(func.getDate());
        //years
        ArrayList<Integer> mYears = getYears();

        // With no years in the database, the loops add nothing and only the initial balance is
        // returned.
        if (mYears.size() > 0) {
            //get all years and check if is equal
            for (int mFirst = 0; mFirst < mYears.size(); mFirst++) {
                int mYear = mYears.get(mFirst);
                // Earlier years count in full; years after the current one are skipped.
                if (mYear < mCurrYear) {
                    mIncome += getSum("+", "year='" + mYear + "'");
                    mExpense += getSum("-", "year='" + mYear + "'");
                } else if (mYear == mCurrYear) {
                    //get months
                    for (int mMonth = 1; mMonth <= 12; mMonth++) {
                        // Only months before the current one count for the current year, so the
                        // remaining is the balance carried into this month. For example, in month
                        // 5, months 1 to 4 are added and month 5 is left out.
                        if (mMonth < mCurrMonth) {
                            mIncome += getSum("+", "year='" + mYear + "' AND month='" + mMonth + "'");
                            mExpense += getSum("-", "year='" + mYear + "' AND month='" + mMonth + "'");
                        }
                    }
                }
            }
        }
        // Income minus expense of all past periods, plus the initial balance.
        return mIncome - mExpense + database.getInitialBalance();
    }

    //get sum
    //with multi-currency
    private double getSum(String sign) {
        //current month and year
        int mMonth = func.getMonthNumber(func.getDate());
        // Income and expense cover only the current month of the current year, unlike the
        // remaining.
        int mYear = func.getYearNumber(func.getDate());
        //sql
        String mSql = database.getSqlAccounts() + " AND year='" + mYear + "' AND month='" + mMonth + "'";
        //sql for transfers
        String mSqlTransf = func.getSqlTransfer("transfers_summaries");
        //get sum
        return database.getSumMultiCurrency(sign, mSql + " " + mSqlTransf, WidgetHandler.class.getSimpleName() + " (88)");
    }

    //get sum
    //with multi-currency
    private double getSum(String sign, String pQuery) {
        //sql for transfers
        String mSqlTransf = func.getSqlTransfer("transfers_summaries");
        //get sum
        return database.getSumMultiCurrency(sign, pQuery + " " + mSqlTransf, WidgetHandler.class.getSimpleName() + " (121)");
    }

    //get years
    private ArrayList<Integer> getYears() {
        //get years from database
        ArrayList<String> mYearsStr = database.getYears("DESC");
        ArrayList<Integer> mYearsInt = new ArrayList<>();
        //convert years to int
        for (String mYear : mYearsStr) {
            // The "DESC" order does not change the result, since every year is visited and summed.
            mYearsInt.add(func.strToInt(mYear));
        }
        return mYearsInt;
    }

    //get the values and set them as strings in the preferences so each widget can take them later
    public void getValues() {
        //get values
        double mIncome = getSum("+");
        double mExpense = getSum("-");
        double mRemaining = getRemaining();

        //save values
        preferences.edit().putString("widget_income", String.valueOf(mIncome)).apply();
        // apply() updates the preferences in memory at once and writes them to disk in the
        // background. The widgets read these keys as strings.
        preferences.edit().putString("widget_remaining", String.valueOf(mRemaining)).apply();
        preferences.edit().putString("widget_expense", String.valueOf(mExpense)).apply();
    }

    public void update() {
        // Each provider class gets its own broadcast carrying only its own widget ids, which is an
        // empty array when none of that kind is placed.
        for (Class mApp : list) {
            //instance intent
            Intent intent = new Intent(context, mApp);
            //set update action
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            //app widget
            ComponentName mWidget = new ComponentName(application, mApp);

            //get class ids
            int[] mClassId = AppWidgetManager.getInstance(application).getAppWidgetIds(mWidget);
            //add extra
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, mClassId);
            //send the intent to refresh
            context.sendBroadcast(intent);
        }
    }

}
