/*
 * Immutable holder of a single text, set once in the constructor.
 */
package mic.app.gastosdiarios_clasico.models;

public class ModelContribution {

    private String text;

    public ModelContribution(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
