package mic.app.gastosdiarios_clasico.models;

import java.util.List;

/**
 * One icon pack of the gallery: its title and its icons.
 */
public class Section {

    private String title;
    private List<ModelIcon> icons;

    public Section(String title, List<ModelIcon> icons) {
        this.title = title;
        this.icons = icons;
    }

    public String getTitle() {
        return title;
    }

    public List<ModelIcon> getIcons() {
        return icons;
    }
}
