/*
 * Medium layout with a translucent black background and white texts, drawn by WidgetProvider.
 */
package mic.app.gastosdiarios_clasico.widgets;

import mic.app.gastosdiarios_clasico.R;

public class WidgetProviderMediumBlack extends WidgetProvider {

    public WidgetProviderMediumBlack() {
        super(R.layout.widget_medium, true);
    }
}
