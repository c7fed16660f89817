/*
 * Big layout with a translucent black background and white texts, drawn by WidgetProvider.
 */
package mic.app.gastosdiarios_clasico.widgets;

import mic.app.gastosdiarios_clasico.R;

public class WidgetProviderBigBlack extends WidgetProvider {

    public WidgetProviderBigBlack() {
        super(R.layout.widget_big, true);
    }
}
