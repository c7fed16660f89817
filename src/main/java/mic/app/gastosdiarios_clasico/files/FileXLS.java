/*
 * Writes a list of export rows into an Excel workbook file with the jxl library, as a single sheet
 * named after the title. create builds the sheet from the top down: writeTitle, writeCurrentDate,
 * writeSelectedAccount and writeHeaders fill rows 0, 1, 2 and 4. Each ModelExport then fills one
 * row from row 5 onward, in a column layout picked by op_table, and a totals row follows after one
 * blank row. Cell styles come from getCellFormat, and the totals come from three summing helpers
 * that walk listExport again. The width of the merged heading rows is the header count, whatever
 * layout op_table selects.
 */
package mic.app.gastosdiarios_clasico.files;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import jxl.SheetSettings;
import jxl.Workbook;
import jxl.WorkbookSettings;
import jxl.format.Alignment;
import jxl.format.Border;
import jxl.format.BorderLineStyle;
import jxl.format.Colour;
import jxl.write.DateFormats;
import jxl.write.DateTime;
import jxl.write.Label;
import jxl.write.NumberFormat;
import jxl.write.NumberFormats;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelExport;
import mic.app.gastosdiarios_clasico.utils.CustomDialog;
import mic.app.gastosdiarios_clasico.utils.Function;

public class FileXLS {

    private static final String TAG = "FILE_XLS";
    /**
     * Values accepted for create's op_table. Each one picks the columns filled in every data row
     * and the columns that get totals. Any other value still writes the heading rows, but no data
     * cells and no totals, while the row counter still advances.
     */
    private static final int MOVEMENT_LIST = 0;
    private static final int REPORT_BY_CATEGORY = 1;
    private static final int REPORT_BY_DATE = 2;
    private static final int REPORT_BY_DATE_DAY = 3;
    private static final int AGENDA = 4;
    private static final int TRENDS_BY_CATEGORY = 5;
    private Context context;
    private String title;
    private String subtitle;
    /**
     * Each entry becomes one data row. The total helpers re-read this same list, so the totals
     * match the written rows only if the list is unchanged during create.
     */
    private List<ModelExport> listExport;
    /**
     * Header labels. Their count sets how far the merged title, date and account rows span, and
     * each label fills one cell of row 4.
     */
    private List<String> listHeaders;
    private Function func;
    private CustomDialog dialog;

    public FileXLS(Context context, String title, String subtitle, List<ModelExport> listExport, List<String> listHeaders) {
        this.context = context;
        this.title = title;
        this.subtitle = subtitle;
        this.listExport = listExport;
        this.listHeaders = listHeaders;

        dialog = new CustomDialog(context);
        func = new Function(context);
    }

    /**
     * Returns the network operator's country code; create pairs it with the device language to
     * form the workbook locale.
     */
    private String getIsoCode() {
        String isoCountry;
        //País del operador de red, usado como locale del libro
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        isoCountry = tm.getNetworkCountryIso();

        return isoCountry;
    }

    /**
     * Builds a cell style from a keyword, starting from Tahoma 10. "date", "time", "number" and
     * "money" swap in a format with that display pattern. Those four, and any unmatched keyword
     * such as "text", then get a thin gray border and the Tahoma font. "total" discards all of
     * that and builds a bold two-decimal style with a double black border on a pale blue fill. A
     * WriteException is logged, and the style built so far is returned.
     */
    private WritableCellFormat getCellFormat(String format) {
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 10);
        WritableCellFormat cellFormat = new WritableCellFormat(font);

        try {
            //Establecer formato a la celda
            if (format.equals("date")) {
                cellFormat = new WritableCellFormat(DateFormats.FORMAT2);//See:  DateFormats variable
            }
            if (format.equals("time")) {
                cellFormat = new WritableCellFormat(DateFormats.FORMAT7);
            }
            if (format.equals("number")) {
                cellFormat = new WritableCellFormat(NumberFormats.FLOAT);
            }
            if (format.equals("money")) {
                cellFormat = new WritableCellFormat(new NumberFormat("0.00"));
            }

            // The border and font are applied after the format swap, because a newly built format
            // does not carry settings made on the one it replaced.
            cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.GRAY_50);
            cellFormat.setFont(font);

            // Comes last, so a total cell gets none of the gray border set above.
            if (format.equals("total")) {
                WritableFont font_bold = new WritableFont(WritableFont.TAHOMA, 10, WritableFont.BOLD);
                cellFormat = new WritableCellFormat(new NumberFormat("0.00"));
                cellFormat.setBorder(Border.ALL, BorderLineStyle.DOUBLE, Colour.BLACK);
                cellFormat.setBackground(Colour.PALE_BLUE);
                cellFormat.setFont(font_bold);
            }
        } catch (WriteException wrex) {
            Log.i(TAG, "Error: " + wrex.getMessage());
        }

        return cellFormat;
    }

    /**
     * Sums income over every entry, giving zero for an empty list. Used for the totals row in
     * layouts that have income and expense columns.
     */
    private double getTotalIncome() {
        double totalIncome = 0.00d;

        for (int i = 0; i < listExport.size(); i++) {
            totalIncome += listExport.get(i).getIncome();
        }

        return totalIncome;
    }

    /**
     * Sums expense over every entry in the same way. For example, expenses of 20.0 and 5.5 give
     * 25.5.
     */
    private double getTotalExpense() {
        double totalExpense = 0.00d;

        for (int i = 0; i < listExport.size(); i++) {
            totalExpense += listExport.get(i).getExpense();
        }

        return totalExpense;
    }

    /**
     * Sums amount over every entry. For example, amounts of 10.5 and 4.5 give 15.0. Used by the
     * category and trends layouts.
     */
    private double getTotalAmount() {
        double totalAmount = 0.00d;

        for (int i = 0; i < listExport.size(); i++) {
            totalAmount += listExport.get(i).getAmount();
        }

        return totalAmount;
    }

    /**
     * Writes the title in bold 14-point type, centred in row 0 and merged from column 0 to the
     * last header column; for example, 8 headers merge columns 0 to 7. Errors are only logged, so
     * create carries on.
     */
    private void writeTitle(WritableSheet sheet) {
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 14, WritableFont.BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(font);

        try {
            cellFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 0, listHeaders.size() - 1, 0);
            sheet.addCell(new Label(0, 0, title, cellFormat));
        } catch (WriteException wrex) {
            Log.i(TAG, "Error: " + wrex.getMessage());
        }
    }

    private void writeCurrentDate(WritableSheet sheet) {
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(font);

        try {
            // An empty subtitle is replaced with the current full date, and the field keeps that
            // value for any later call.
            if (subtitle.equals("")) {
                subtitle = func.getCompleteDate(func.getDate());
            }
            cellFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 1, listHeaders.size() - 1, 1);
            sheet.addCell(new Label(0, 1, subtitle, cellFormat));
        } catch (WriteException wrex) {
            Log.i(TAG, "Error: " + wrex.getMessage());
        }
    }

    /**
     * Fills row 2 with the selected-accounts text from func, read through a new Database on this
     * context, centred across the header width.
     */
    private void writeSelectedAccount(WritableSheet sheet) {
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.NO_BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(font);

        try {
            String selectedAccounts;
            Database database;

            cellFormat.setAlignment(Alignment.CENTRE);
            sheet.mergeCells(0, 2, listHeaders.size() - 1, 2);

            database = new Database(context);
            selectedAccounts = func.getSelectedAccounts(database);

            sheet.addCell(new Label(0, 2, selectedAccounts, cellFormat));
        } catch (WriteException wrex) {
            Log.i(TAG, "Error: " + wrex.getMessage());
        }
    }

    /**
     * Writes each header label into row 4 in bold, with a black border and a pale blue fill. Row 3
     * is left blank as a gap below the account line.
     */
    private void writeHeaders(WritableSheet sheet) {
        WritableFont font = new WritableFont(WritableFont.TAHOMA, 11, WritableFont.BOLD);
        WritableCellFormat cellFormat = new WritableCellFormat(font);

        try {
            cellFormat.setBorder(Border.ALL, BorderLineStyle.THIN, Colour.BLACK);
            cellFormat.setAlignment(Alignment.CENTRE);
            cellFormat.setBackground(Colour.PALE_BLUE);

            for (int i = 0; i < listHeaders.size(); i++) {
                sheet.addCell(new Label(i, 4, listHeaders.get(i), cellFormat));
            }
        } catch (WriteException wrex) {
            Log.i(TAG, "Error: " + wrex.getMessage());
        }
    }

    /**
     * Builds the workbook and writes it to file, returning true only once write and close have
     * both finished. IOException, ArrayIndexOutOfBoundsException, WriteException and
     * OutOfMemoryError each show an attention dialog and leave the result false. WriteExceptions
     * inside the heading helpers are only logged and do not stop the export.
     */
    public boolean create(File file, int op_table) {
        // The first data row, directly below the headers in row 4.
        int row = 5;
        boolean result = false;
        WritableCellFormat cellFormat;
        WritableCellFormat cellFormatText;
        WritableCellFormat cellFormatDate;
        WritableCellFormat cellFormatTime;
        WritableCellFormat cellFormatNumber;
        WritableCellFormat cellFormatTotal;

        try {
            //Crear un libro de trabajo
            WorkbookSettings workbookSettings = new WorkbookSettings();
            // Locale built from the device's language and the network country code.
            workbookSettings.setLocale(new Locale(Locale.getDefault().getLanguage(), getIsoCode()));
            // createWorkbook declares IOException, which the first handler below reports together
            // with the file name.
            WritableWorkbook workbook = Workbook.createWorkbook(file, workbookSettings);
            WritableSheet sheet = workbook.createSheet(title, 0); //Crear una hoja
            SheetSettings sheetSettings = sheet.getSettings();
            sheetSettings.setShowGridLines(false); //Remover lineas (Mostrar lineas en blanco)
            // Every column gets width 15, since no column is sized individually.
            sheetSettings.setDefaultColumnWidth(15);

            // Styles are built once and reused for every cell. cellFormat is the text style
            // centred, and it is used only for the period column.
            cellFormatText = getCellFormat("text");
            cellFormatNumber = getCellFormat("money");
            cellFormatDate = getCellFormat("date");
            cellFormatTime = getCellFormat("time");
            cellFormat = getCellFormat("text");
            cellFormatTotal = getCellFormat("total");

            cellFormat.setAlignment(Alignment.CENTRE);

            writeTitle(sheet);
            writeCurrentDate(sheet);
            writeSelectedAccount(sheet);
            writeHeaders(sheet);

            // With no entries, the sheet keeps only the heading rows and no totals row is written.
            if (!listExport.isEmpty()) {
                for (int i = 0; i < listExport.size(); i++) {
                    ModelExport export = listExport.get(i);

                    switch (op_table) {
                        case MOVEMENT_LIST: //Movimientos
                            // Movements: period, date, time, account, category, income, expense
                            // and detail in columns 0 to 7.
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), cellFormat));
                            sheet.addCell(new DateTime(1, row, export.getDate(), cellFormatDate));
                            sheet.addCell(new DateTime(2, row, export.getTime(), cellFormatTime));
                            sheet.addCell(new Label(3, row, export.getAccount(), cellFormatText));
                            sheet.addCell(new Label(4, row, export.getCategory(), cellFormatText));
                            sheet.addCell(new jxl.write.Number(5, row, export.getIncome(), cellFormatNumber));
                            sheet.addCell(new jxl.write.Number(6, row, export.getExpense(), cellFormatNumber));
                            sheet.addCell(new Label(7, row, export.getDetail(), cellFormatText));
                            break;
                        case REPORT_BY_CATEGORY: //Informe por categoria
                            // Category report: period, concept and amount in columns 0 to 2.
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), cellFormat));
                            sheet.addCell(new Label(1, row, export.getConcept(), cellFormatText));
                            sheet.addCell(new jxl.write.Number(2, row, export.getAmount(), cellFormatNumber));
                            break;
                        case REPORT_BY_DATE: //Informe por fecha
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), cellFormat));
                            sheet.addCell(new Label(1, row, export.getConcept(), cellFormatText));
                            sheet.addCell(new jxl.write.Number(2, row, export.getIncome(), cellFormatNumber));
                            sheet.addCell(new jxl.write.Number(3, row, export.getExpense(), cellFormatNumber));
                            break;
                        case REPORT_BY_DATE_DAY: //Informe por fecha (resumido)
                            // Day report: the date-report columns plus the detail in column 4.
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), cellFormat));
                            sheet.addCell(new Label(1, row, export.getConcept(), cellFormatText));
                            sheet.addCell(new jxl.write.Number(2, row, export.getIncome(), cellFormatNumber));
                            sheet.addCell(new jxl.write.Number(3, row, export.getExpense(), cellFormatNumber));
                            sheet.addCell(new Label(4, row, export.getDetail(), cellFormatText));
                            break;
                        case AGENDA: //Informe de agenda
                            // Agenda: period, income, expense and balance in columns 0 to 3; no
                            // concept column.
                            sheet.addCell(new jxl.write.Number(0, row, export.getPeriod(), cellFormat));
                            sheet.addCell(new jxl.write.Number(1, row, export.getIncome(), cellFormatNumber));
                            sheet.addCell(new jxl.write.Number(2, row, export.getExpense(), cellFormatNumber));
                            sheet.addCell(new jxl.write.Number(3, row, export.getBalance(), cellFormatNumber));
                            break;
                        case TRENDS_BY_CATEGORY:
                            // Trends: an entry with an empty concept is a category line, with its
                            // amount in column 2. Otherwise the concept is written as a line of
                            // its own, with blank category and amount cells.
                            if (export.getConcept().isEmpty()) {
                                //Columna de detalle
                                sheet.addCell(new Label(0, row, "", cellFormatText));
                                //Columna de categoria
                                sheet.addCell(new Label(1, row, export.getCategory(), cellFormatText));
                                //Columna de gasto
                                sheet.addCell(new jxl.write.Number(2, row, export.getAmount(), cellFormatNumber));
                            } else {
                                //Columnas linea
                                sheet.addCell(new Label(0, row, export.getConcept(), cellFormatText));
                                sheet.addCell(new Label(1, row, "", cellFormatText));
                                sheet.addCell(new Label(2, row, "", cellFormatText));
                            }

                            break;
                    }

                    // Advances even for an unmatched op_table, which leaves that row empty.
                    row++;
                }

                //Totales
                int row_after = row + 1;
                // Totals sit one blank row below the last data row. For example, 3 entries fill
                // rows 5 to 7, row ends at 8, and the totals go to row 9, under the money columns
                // of the chosen layout.
                switch (op_table) {
                    case MOVEMENT_LIST: //Movimientos (Importes: Gasto e Ingreso)
                        sheet.addCell(new jxl.write.Number(5, row_after, getTotalIncome(), cellFormatTotal));
                        sheet.addCell(new jxl.write.Number(6, row_after, getTotalExpense(), cellFormatTotal));
                        break;
                    case REPORT_BY_CATEGORY: //Informe por categoria (Cantidad total)
                        Log.i(TAG, "Report by category");
                        sheet.addCell(new jxl.write.Number(2, row_after, getTotalAmount(), cellFormatTotal));
                        break;
                    case REPORT_BY_DATE: //Informe por fecha (Importes: Gasto e Ingreso)
                        sheet.addCell(new jxl.write.Number(2, row_after, getTotalIncome(), cellFormatTotal));
                        sheet.addCell(new jxl.write.Number(3, row_after, getTotalExpense(), cellFormatTotal));
                        break;
                    case REPORT_BY_DATE_DAY: //Informe por fecha (resumido) (Importes: Gasto e Ingreso)
                        Log.i(TAG, "Report by day");
                        sheet.addCell(new jxl.write.Number(2, row_after, getTotalIncome(), cellFormatTotal));
                        sheet.addCell(new jxl.write.Number(3, row_after, getTotalExpense(), cellFormatTotal));
                        break;
                    case AGENDA: //Informe de agenda (Importes: Gasto e Ingreso)
                        sheet.addCell(new jxl.write.Number(1, row_after, getTotalIncome(), cellFormatTotal));
                        sheet.addCell(new jxl.write.Number(2, row_after, getTotalExpense(), cellFormatTotal));
                        break;
                    case TRENDS_BY_CATEGORY: //Tendencias por categoria (Cantidad total)
                        sheet.addCell(new jxl.write.Number(2, row_after, getTotalAmount(), cellFormatTotal));
                        break;
                }
            }

            // write comes before close. The file is complete only after both, and result becomes
            // true only then.
            workbook.write();
            workbook.close();
            result = true;
        } catch (IOException ex) {
            // Every failure shows a dialog on this context and leaves result false, so the caller
            // sees only the boolean.
            dialog.createDialog(R.string.message_attention_21, file.getName() + "\n" + " error: " + ex.getMessage(), R.layout.dialog_attention);
        } catch (ArrayIndexOutOfBoundsException ex) {
            dialog.createDialog(R.string.message_attention_29, "ArrayIndexOutOfBoundsException!\n" + "error: " + ex.getMessage(), R.layout.dialog_attention);
        } catch (WriteException ex) {
            dialog.createDialog(R.string.message_attention_29, "WriteException!\n" + "error: " + ex.getMessage(), R.layout.dialog_attention);
        } catch (OutOfMemoryError ex) {
            dialog.createDialog(R.string.message_attention_29, "WriteException!\n" + "error: " + ex.getMessage(), R.layout.dialog_attention);
        }

        return result;
    }
}
