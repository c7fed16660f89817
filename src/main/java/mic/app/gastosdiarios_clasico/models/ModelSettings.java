package mic.app.gastosdiarios_clasico.models;

/**
 * One row of the settings list. A header row shows only its title; image and subtitle are
 * resource ids, 0 when absent.
 */
public class ModelSettings {

    private int image;
    private int title;
    private int subtitle;
    private boolean header;

    public ModelSettings(int image, int title, int subtitle, boolean header) {
        this.image = image;
        this.title = title;
        this.subtitle = subtitle;
        this.header = header;
    }

    public int getImage() {
        return image;
    }

    public int getTitle() {
        return title;
    }

    public int getSubtitle() {
        return subtitle;
    }

    public boolean isHeader() {
        return header;
    }
}
