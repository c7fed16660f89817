/*
 * Medium layout with a translucent white background and black texts, drawn by WidgetProvider.
 */
package mic.app.gastosdiarios_clasico.widgets;

import mic.app.gastosdiarios_clasico.R;

public class WidgetProviderMediumWhite extends WidgetProvider {

    public WidgetProviderMediumWhite() {
        super(R.layout.widget_medium, false);
    }
}
