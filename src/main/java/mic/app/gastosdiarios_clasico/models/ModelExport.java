package mic.app.gastosdiarios_clasico.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One numbered line of an export. Movements carry date, time, account, category, income,
 * expense and detail; report lines carry a concept with income/expense or a single amount.
 */
public class ModelExport {

    private int period;
    private String date = "";
    private String time = "";
    private String account = "";
    private String category = "";
    private String concept = "";
    private String detail = "";
    private double income;
    private double expense;
    private double amount;

    public ModelExport(int period, String date, String time, String account, String category, String detail, double income, double expense) {
        this.period = period;
        this.date = date;
        this.time = time;
        this.account = account;
        this.category = category;
        this.detail = detail;
        this.income = income;
        this.expense = expense;
    }

    public ModelExport(int period, String concept, double income, double expense, String detail) {
        this.period = period;
        this.concept = concept;
        this.income = income;
        this.expense = expense;
        this.detail = detail;
    }

    public ModelExport(int period, String concept, double amount) {
        this.period = period;
        this.concept = concept;
        this.amount = amount;
    }

    public int getPeriod() {
        return period;
    }

    /** The stored "dd/MM/yyyy" date, as the Date a spreadsheet date cell needs. */
    public Date getDate() {
        return parse(date, "dd/MM/yyyy");
    }

    /** The stored time (hours and minutes), as the Date a spreadsheet time cell needs. */
    public Date getTime() {
        return parse(time, "HH:mm");
    }

    public String getAccount() {
        return account;
    }

    public String getCategory() {
        return category;
    }

    public String getConcept() {
        return concept;
    }

    public String getDetail() {
        return detail;
    }

    public double getIncome() {
        return income;
    }

    public double getExpense() {
        return expense;
    }

    public double getAmount() {
        return amount;
    }

    public double getBalance() {
        return income - expense;
    }

    // Un texto sin formato válido (p. ej. vacío) da la fecha 0, así la celda se escribe igual
    private Date parse(String text, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(text);
        } catch (ParseException e) {
            return new Date(0);
        }
    }
}
