package mic.app.gastosdiarios_clasico.models;

/**
 * One currency of a pick list; selected marks the currency the list was read for.
 */
public class ModelCurrency {

    private String isoCode;
    private String symbol;
    private boolean selected;

    public ModelCurrency(String isoCode, String symbol, boolean selected) {
        this.isoCode = isoCode;
        this.symbol = symbol;
        this.selected = selected;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getSymbol() {
        return symbol;
    }

    public boolean isSelected() {
        return selected;
    }
}
