package mic.app.gastosdiarios_clasico.models;

/**
 * One category of the report by category: its total, the number of records summed and the
 * total of the whole period (for the share). Title is the shown text, e.g. "Food (4)".
 */
public class ModelReportCategory {

    private String category;
    private String sign;
    private String account;
    private double amount;
    private double sumTotal;
    private int counter;
    private boolean transfer;
    private String title;

    public ModelReportCategory(String category, String sign, String account, double amount, double sumTotal, int counter, boolean transfer) {
        this.category = category;
        this.sign = sign;
        this.account = account;
        this.amount = amount;
        this.sumTotal = sumTotal;
        this.counter = counter;
        this.transfer = transfer;
        this.title = category;
    }

    public String getCategory() {
        return category;
    }

    public String getSign() {
        return sign;
    }

    public String getAccount() {
        return account;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getSumTotal() {
        return sumTotal;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public boolean isTransfer() {
        return transfer;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
