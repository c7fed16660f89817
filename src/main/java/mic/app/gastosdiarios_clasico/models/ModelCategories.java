package mic.app.gastosdiarios_clasico.models;

/**
 * One category row of a pick list. Sign and account only tell which list the row was read for;
 * the row shows name, icon and the mark of the current category.
 */
public class ModelCategories {

    private String category;
    private int resource;
    private boolean selected;

    public ModelCategories(String category, String sign, String account, int resource, boolean selected) {
        this.category = category;
        this.resource = resource;
        this.selected = selected;
    }

    public String getCategory() {
        return category;
    }

    public int getResource() {
        return resource;
    }

    public boolean isSelected() {
        return selected;
    }
}
