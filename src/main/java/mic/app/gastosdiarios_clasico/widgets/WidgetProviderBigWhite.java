/*
 * Big layout with a translucent white background and black texts, drawn by WidgetProvider.
 */
package mic.app.gastosdiarios_clasico.widgets;

import mic.app.gastosdiarios_clasico.R;

public class WidgetProviderBigWhite extends WidgetProvider {

    public WidgetProviderBigWhite() {
        super(R.layout.widget_big, false);
    }
}
