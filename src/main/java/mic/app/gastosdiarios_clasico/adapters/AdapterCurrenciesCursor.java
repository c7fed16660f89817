/*
 * Uses the same row_currency layout as the list-based currency adapter but reads each row from a
 * table_currencies cursor. Rows take the list row background and row text colour through Theme
 * instead of the dialog colour.
 */
package mic.app.gastosdiarios_clasico.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.files.Database;
import mic.app.gastosdiarios_clasico.utils.Theme;

/**
 * Currency rows of a table_currencies cursor: ISO code, symbol and a mark on the app currency.
 */
public class AdapterCurrenciesCursor extends CursorAdapter {

    private Database database;

    public AdapterCurrenciesCursor(Context context, Cursor cursor, Database database) {
        // Flags 0 mean no auto-requery or content observer; a changed table shows only after a new
        // cursor is swapped in.
        super(context, cursor, 0);
        this.database = database;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_currency, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Theme theme = new Theme(context, view);
        theme.setRowLayout(R.id.layoutRow);

        TextView textIsoCode = view.findViewById(R.id.textIsoCode);
        textIsoCode.setText(database.getString(cursor, "iso_code"));
        textIsoCode.setTextColor(theme.getRowTextColor());

        TextView textSymbol = view.findViewById(R.id.textSymbol);
        textSymbol.setText(database.getString(cursor, "symbol"));
        textSymbol.setTextColor(theme.getRowTextColor());

        // The selected column is read as a boolean through Database; INVISIBLE keeps the check's
        // space so columns stay aligned.
        view.findViewById(R.id.imageCheck).setVisibility(database.getBoolean(cursor, "selected") ? View.VISIBLE : View.INVISIBLE);
    }
}
