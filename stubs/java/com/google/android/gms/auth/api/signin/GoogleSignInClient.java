package com.google.android.gms.auth.api.signin;

import android.content.Intent;

/**
 * Stand-in for Google Sign-In's client (play-services-auth is not on the class path). Its intent
 * opens no Google screen: whoever answers it (a test) returns RESULT_OK once it has set the account
 * with GoogleSignIn.setSignedInAccount.
 */
public class GoogleSignInClient {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }
}
