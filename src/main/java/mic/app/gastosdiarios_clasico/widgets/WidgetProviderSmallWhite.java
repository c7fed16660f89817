/*
 * Small layout with a translucent white background and black texts, drawn by WidgetProvider.
 */
package mic.app.gastosdiarios_clasico.widgets;

import mic.app.gastosdiarios_clasico.R;

public class WidgetProviderSmallWhite extends WidgetProvider {

    public WidgetProviderSmallWhite() {
        super(R.layout.widget_small, false);
    }
}
