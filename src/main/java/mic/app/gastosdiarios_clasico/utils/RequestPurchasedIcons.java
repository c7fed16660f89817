package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;

import java.util.Collections;

/**
 * Stand-in for the billing query of the purchased icon packs: it answers that nothing is paid, so
 * the constructor saves an empty "purchased_packs" set, which IconFactory reads. No billing service
 * is called.
 */
public class RequestPurchasedIcons {

    public RequestPurchasedIcons(Context context) {
        new Function(context).getSharedPreferences().edit()
                .putStringSet("purchased_packs", Collections.emptySet()).apply();
    }
}
