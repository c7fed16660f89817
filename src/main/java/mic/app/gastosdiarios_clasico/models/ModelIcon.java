package mic.app.gastosdiarios_clasico.models;

/**
 * One icon of a gallery: the name stored in the "icon" column and its drawable.
 */
public class ModelIcon {

    private String name;
    private int resource;

    public ModelIcon(String name, int resource) {
        this.name = name;
        this.resource = resource;
    }

    public String getName() {
        return name;
    }

    public int getResource() {
        return resource;
    }
}
