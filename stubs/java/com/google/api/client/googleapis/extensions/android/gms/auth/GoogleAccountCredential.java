package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * Stand-in for google-api-client-android's credential (not on the class path). Without the
 * Play-services token service it adds no token to the Drive requests.
 */
public class GoogleAccountCredential implements HttpRequestInitializer {

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
    }
}
