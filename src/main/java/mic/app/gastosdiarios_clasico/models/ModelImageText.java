package mic.app.gastosdiarios_clasico.models;

/**
 * One icon + text entry of a menu list. The text is either a ready String or a string resource
 * id (the two constructors); getText is null for the second form.
 */
public class ModelImageText {

    private String text;
    private int resource;
    private int string;
    private boolean checked;

    public ModelImageText(String text, int resource) {
        this.text = text;
        this.resource = resource;
    }

    public ModelImageText(int resource, int string) {
        this.resource = resource;
        this.string = string;
    }

    public String getText() {
        return text;
    }

    public int getResource() {
        return resource;
    }

    public int getString() {
        return string;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
