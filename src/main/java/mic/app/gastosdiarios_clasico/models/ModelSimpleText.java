/*
 * Holds one text row of a choice list and whether that row is shown as selected, both fixed at
 * construction.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelSimpleText {

    private String text;
    private boolean selected;

    public ModelSimpleText(String text, boolean selected) {
        this.text = text;
        this.selected = selected;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }
}
