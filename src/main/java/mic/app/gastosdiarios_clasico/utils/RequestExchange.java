/*
 * Fetches a live exchange rate for a pair of currencies on a background thread, then uses it on
 * the main thread in up to two ways. It fills a target amount field with the source amount times
 * the rate, and stores the rate on an account row in table_accounts. Callers configure it with
 * setEditText, setAccount or both before executing. Both of these supply the Function used for
 * preferences and number parsing, so if neither is called doInBackground fails and returns false.
 * The last fetched pair and rate are also saved in preferences. An optional loading image animates
 * until onPostExecute clears it.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import mic.app.gastosdiarios_clasico.files.Database;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestExchange extends AsyncTask<String, Void, Boolean> {

    private static final String TAG = "REQUEST_EXCHANGE";

    /**
     * These stay null unless the matching setter is called; onPostExecute checks them before use.
     */
    private EditText editSourceAmount;
    private EditText editTargetAmount;
    private ImageView imageLoading;

    private String account;
    private String fromCurrency;
    private String toCurrency;
    /**
     * The raw rate string from the response. It stays null when the response cannot be parsed.
     */
    private String rate;
    /**
     * The parsed rate, or 0 when the response lacks the expected fields.
     */
    private double currencyExchange;
    private Database database;
    private Function func;

    private String message;

    public RequestExchange(String from, String to) {
        message = "ok";
        fromCurrency = from;
        toCurrency = to;
        Log.i(TAG, "RequestExchange()");
    }

    public void setEditText(EditText source, EditText target, Function function) {
        editSourceAmount = source;
        editTargetAmount = target;
        func = function;
    }

    /**
     * The animation starts as soon as this is called, not when the task executes.
     */
    public void setImageLoading(ImageView imageView, Animation animation) {
        imageLoading = imageView;
        imageLoading.startAnimation(animation);
    }

    public void setAccount(Database db, String acc, Function function) {
        database = db;
        account = acc;
        func = function;
    }

    /**
     * Expects the rate under "Realtime Currency Exchange Rate", in the field "5. Exchange Rate".
     * If either is missing, a JSONException is logged, 0 is returned and nothing is saved. The
     * pair is stored joined: "USD" and "EUR" are stored as "USDEUR".
     */
    private double getCurrencyExchange(String response) {

        if (response != null) {
            try {
                JSONObject objectTotal = new JSONObject(response);
                JSONObject object = objectTotal.getJSONObject("Realtime Currency Exchange Rate");

                Log.i(TAG, "rate: " + object.get("5. Exchange Rate"));
                rate = object.getString("5. Exchange Rate");

                SharedPreferences preferences = func.getSharedPreferences();
                preferences.edit().putString("yahoo_currencies",
                        fromCurrency + toCurrency).apply();
                preferences.edit().putString("yahoo_rate", rate).apply();

                return func.strToDouble(rate);

            } catch (JSONException e) {
                Log.e(TAG, "Json parsing error: " + e.getMessage());
            }
        }
        return 0;
    }

    /**
     * Joins all lines of the body with newlines and closes the stream in every case. A read error
     * returns the text read so far.
     */
    private String readStream(InputStream is) {

        Log.i(TAG, "Reading answer from the server");
        Log.i(TAG, is.toString());

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;

        try {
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

    @Override
    protected Boolean doInBackground(String... strings) {

        HttpURLConnection urlConnection = null;

        try {
            // The query parameters are appended directly to the stored base, so a base taken from
            // "url_exchange" must end where parameters can follow, as the default does with "?".
            String strURL = func.getSharedPreferences().getString("url_exchange", "https://www.alphavantage.co/query?") +
                    "function=CURRENCY_EXCHANGE_RATE&from_currency=" + fromCurrency +
                    "&to_currency=" + toCurrency + "&apikey=YOUR_API_KEY";
            URL url = new URL(strURL);

            Log.i(TAG, strURL);

            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoInput(true);

            int responseCode = urlConnection.getResponseCode();

            // A non-200 code leaves message unchanged, so the error log in onPostExecute prints
            // its earlier value.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                String response = readStream(urlConnection.getInputStream());
                currencyExchange = getCurrencyExchange(response);
                message = response;
                return true;
            }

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

        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // For a cancelled task none of the steps below run, including clearing the loading
        // animation.
        if (this.isCancelled())
            return;

        if (imageLoading != null)
            imageLoading.clearAnimation();

        if (result) {

            Log.i(TAG, message);

            if ((editSourceAmount != null) && (editTargetAmount != null)) {
                double sourceAmount = func.strToDouble(editSourceAmount.getText().toString());
                // For example, a source of 100 at a rate of 0.9 gives 90, which is then rounded by
                // roundDouble. A 200 response that could not be parsed gives a rate of 0 and so a
                // target of 0.
                double targetAmount = sourceAmount * currencyExchange;
                editTargetAmount.setText(func.roundDouble(targetAmount));
            }

            if ((database != null) && (account != null)) {

                Log.i(TAG, "Updating rate from: " + account + " = " + rate);

                // A missing or empty rate is stored as "1.0".
                if (rate == null)
                    rate = "1.0";
                else if (rate.isEmpty())
                    rate = "1.0";

                // Single quotes in the account name are doubled so that it fits inside the quoted
                // SQL literal; for example, O'Hara becomes O''Hara.
                database.update("table_accounts", "rate", rate,
                        "account='" + account.replace("'", "''") + "'");
            }
        } else {
            Log.e(TAG, message);
        }
    }

}
