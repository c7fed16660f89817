package mic.app.gastosdiarios_clasico.models;

/**
 * One line of an income/expense report. The title is also the search index of the line; label
 * is the short graph label and date the sort key.
 */
public class ModelReportDouble {

    private String title;
    private String label;
    private String date;
    private double income;
    private double expense;

    public ModelReportDouble(String title, String label, String date, double income, double expense) {
        this.title = title;
        this.label = label;
        this.date = date;
        this.income = income;
        this.expense = expense;
    }

    public String getIndex() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public String getLabel() {
        return label;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public double getIncome() {
        return income;
    }

    public void setIncome(double income) {
        this.income = income;
    }

    public double getExpense() {
        return expense;
    }

    public void setExpense(double expense) {
        this.expense = expense;
    }
}
