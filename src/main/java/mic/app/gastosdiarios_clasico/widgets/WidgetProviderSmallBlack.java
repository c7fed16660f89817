/*
 * Small layout with a translucent black background and white texts, drawn by WidgetProvider.
 */
package mic.app.gastosdiarios_clasico.widgets;

import mic.app.gastosdiarios_clasico.R;

public class WidgetProviderSmallBlack extends WidgetProvider {

    public WidgetProviderSmallBlack() {
        super(R.layout.widget_small, true);
    }
}
