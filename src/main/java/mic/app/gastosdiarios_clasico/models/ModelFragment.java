package mic.app.gastosdiarios_clasico.models;

/**
 * Toolbar title (string resource) and fragment tag of one screen.
 */
public class ModelFragment {

    private int title;
    private String tag;

    public ModelFragment(int title, String tag) {
        this.title = title;
        this.tag = tag;
    }

    public int getTitle() {
        return title;
    }

    public String getTag() {
        return tag;
    }
}
