/*
 * Asks a public IP geolocation service on a background thread for the device's city, country and
 * country code, and saves them in the "store_values" shared preferences. The constructor chooses
 * the endpoint and the JSON key names by Android version. A "url_country" preference can replace
 * the endpoint, but the key names stay the ones chosen for the version. doInBackground sends the
 * GET, reads the body and saves the values; onPostExecute only logs the outcome. Like any
 * AsyncTask, an instance can be executed only once.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCountry extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "REQUEST_COUNTRY";

    private Context context;

    /**
     * The JSON field names differ between the two services, so they are chosen together with the
     * URL.
     */
    private String key_city;
    private String key_country;
    private String key_code;
    private String strURL;
    /**
     * Holds the outcome logged in onPostExecute: the response body on success, otherwise the error
     * text.
     */
    private String message;

    public RequestCountry(Context context) {

        message = "ok";
        strURL = "http://ip-api.com/json";
        key_city = "city";
        key_country = "country";
        key_code = "countryCode";

        // Cleartext HTTP is blocked by default from Android 9, so use an HTTPS service
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            strURL = "https://freegeoip.app/json/";
            key_city = "city";
            key_country = "country_name";
            key_code = "country_code";
        }

        this.context = context;
    }

    /**
     * Reads the whole body line by line and adds a newline after each line. A read error is logged
     * and whatever text was read so far is returned. The stream is closed in every case.
     */
    private String readStream(InputStream is) {

        Log.i(TAG, "Reading answer from the server");
        Log.i(TAG, is.toString());

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        try {
            String line;

            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }

        } catch (IOException e) {
            Log.e(TAG, "readStream(): " + e.getMessage());
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "readStream(): " + e.getMessage());
            }
        }

        return sb.toString();
    }

    /**
     * All three keys are read before anything is written. If any key is missing, getString throws
     * JSONException and none of the values are saved.
     */
    private void saveCountry(String json) {

        if (json != null) {
            try {
                JSONObject object = new JSONObject(json);
                String city = object.getString(key_city);
                String country = object.getString(key_country);
                String code = object.getString(key_code);

                Log.i(TAG, "city: " + city + ", country: " + country + ", code: " + code);

                SharedPreferences preferences =
                        context.getSharedPreferences("store_values", Context.MODE_PRIVATE);
                preferences.edit().putString("user_city", city).apply();
                preferences.edit().putString("user_country", country).apply();
                preferences.edit().putString("user_country_code", code).apply();

            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
        }
    }

    @Override
    protected Boolean doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;

        try {
            // A stored "url_country" value takes priority over the default chosen in the
            // constructor.
            URL url = new URL(context.getSharedPreferences("store_values", Context.MODE_PRIVATE).getString("url_country", strURL));
            urlConnection = (HttpURLConnection) url.openConnection();
            // The read timeout is 10 s and the connect timeout is 15 s; hitting either ends in the
            // IOException branch.
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            int responseCode = urlConnection.getResponseCode();

            // Non-200 codes only record the code in message and fall through to the failure
            // return.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(urlConnection.getInputStream());
                Log.i(TAG, response);
                saveCountry(response);
                message = response;
                return true;
            } else
                message = "responseCode: " + responseCode;

        } catch (MalformedURLException e) {
            message = "MalformedURLException: " + e.getMessage();
        } catch (ProtocolException e) {
            message = "ProtocolException: " + e.getMessage();
        } catch (IOException e) {
            message = "IOException: " + e.getMessage();
        } catch (Exception e) {
            message = "Exception: " + e.getMessage();
        } finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }

        // Every failure path ends here. The result goes only to onPostExecute, which does not read
        // it.
        return null;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Runs on the main thread after the request and logs either the body or the error text.
        Log.i(TAG, message);
        Log.i(TAG, "Request finished!");
    }

}
