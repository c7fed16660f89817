package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;

import java.util.Collection;

/**
 * Stand-in for google-api-client-android's credential (not on the class path). The Play-services
 * token service is not here either: it sends as "Authorization: Bearer" the token a run or test
 * gave it with setToken (e.g. one the Drive stand-in issued).
 */
public class GoogleAccountCredential implements HttpRequestInitializer {

    private static String token;

    public static void setToken(String accessToken) {
        token = accessToken;
    }

    public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        return new GoogleAccountCredential();
    }

    public GoogleAccountCredential setSelectedAccount(Account account) {
        return this;
    }

    @Override
    public void initialize(HttpRequest request) {
        request.getHeaders().setAuthorization("Bearer " + token);
    }
}
