/*
 * Holds one of two shapes, chosen by the constructor. The account form leaves total at 0 and
 * isoCode and symbol null; the currency form leaves account null, resource 0 and selected false.
 * Only selected and total can change after construction.
 */
package mic.app.gastosdiarios_clasico.models;

/**
 * One account row of a pick list (name, icon, selected mark), or one currency total of the
 * accounts screen (total, ISO code, symbol).
 */
public class ModelAccounts {

    private String account;
    /**
     * Drawable id of the account icon; 0 in the currency form.
     */
    private int resource;
    private boolean selected;
    private double total;
    private String isoCode;
    private String symbol;

    public ModelAccounts(String account, int resource, boolean selected) {
        this.account = account;
        this.resource = resource;
        this.selected = selected;
    }

    public ModelAccounts(double total, String isoCode, String symbol) {
        this.total = total;
        this.isoCode = isoCode;
        this.symbol = symbol;
    }

    public String getAccount() {
        return account;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public double getTotal() {
        return total;
    }

    /**
     * Replaces the total after construction; the other currency fields stay as built.
     */
    public void setTotal(double total) {
        this.total = total;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }
}
