package mic.app.gastosdiarios_clasico.widgets;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.widget.RemoteViews;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.utils.Currency;
import mic.app.gastosdiarios_clasico.utils.Function;

/**
 * Shared part of the six home-screen widgets: it shows the income, expense and remaining values
 * that WidgetHandler stores as strings in "widget_income", "widget_expense" and
 * "widget_remaining", and the balance made of them as Home makes it (income + remaining -
 * expense). Each subclass picks the layout (size) and the colours.
 */
public abstract class WidgetProvider extends AppWidgetProvider {

    private static final int[] TEXTS = {R.id.labelIncome, R.id.labelExpense, R.id.labelRemaining, R.id.labelBalance,
            R.id.textIncome, R.id.textExpense, R.id.textRemaining, R.id.textBalance};

    private final int layout;
    private final boolean black;

    WidgetProvider(int layout, boolean black) {
        this.layout = layout;
        this.black = black;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Function func = new Function(context);
        Currency currency = new Currency(context);
        SharedPreferences preferences = func.getSharedPreferences();

        RemoteViews views = new RemoteViews(context.getPackageName(), layout);
        views.setInt(R.id.layoutWidget, "setBackgroundColor", black ? 0xCC000000 : 0xCCFFFFFF);
        for (int id : TEXTS) {
            views.setTextColor(id, black ? Color.WHITE : Color.BLACK);
        }
        double income = func.strToDouble(preferences.getString("widget_income", "0"));
        double expense = func.strToDouble(preferences.getString("widget_expense", "0"));
        double remaining = func.strToDouble(preferences.getString("widget_remaining", "0"));
        views.setTextViewText(R.id.textIncome, currency.format(income));
        views.setTextViewText(R.id.textExpense, currency.format(expense));
        views.setTextViewText(R.id.textRemaining, currency.format(remaining));
        views.setTextViewText(R.id.textBalance, currency.format(income + remaining - expense));

        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }
}
