/*
 * Built from five values, or from eight through the longer constructor, which chains to the first
 * and then sets detail, account and isoCode. With the short constructor those three stay "". Date
 * and amount can be changed after construction; the other fields cannot.
 */
package mic.app.gastosdiarios_clasico.models;

/**
 * One line of a single-sign report. The concept is also the search index of the line; label is
 * the short graph label and date the sort key.
 */
public class ModelReportSimple {

    private String concept;
    private String label;
    private String date;
    private String sign;
    private double amount;
    /**
     * Empty defaults mean callers of the five-value constructor get "" rather than null from these
     * getters.
     */
    private String detail = "";
    private String account = "";
    private String isoCode = "";

    public ModelReportSimple(String concept, String label, String date, String sign, double amount) {
        this.concept = concept;
        this.label = label;
        this.date = date;
        this.sign = sign;
        this.amount = amount;
    }

    public ModelReportSimple(String concept, String label, String date, String sign, double amount, String detail, String account, String isoCode) {
        // Chaining keeps the five shared fields set in one place.
        this(concept, label, date, sign, amount);
        this.detail = detail;
        this.account = account;
        this.isoCode = isoCode;
    }

    /**
     * Returns the concept, so a lookup by index matches on the concept text.
     */
    public String getIndex() {
        return concept;
    }

    public String getConcept() {
        return concept;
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

    public String getSign() {
        return sign;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getDetail() {
        return detail;
    }

    public String getAccount() {
        return account;
    }

    public String getIsoCode() {
        return isoCode;
    }
}
