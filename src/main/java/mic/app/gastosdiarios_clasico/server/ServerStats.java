/*
 * Sends usage statistics to a remote stats endpoint as Volley JSON POST requests. The constructor
 * loads the stat id from preferences. createStat posts only while no id is held; on a successful
 * reply it stores the returned id in the field and in preferences, so later instances skip
 * creation. cancel() and click() post that id to their own endpoints and do nothing until an id
 * exists, so one of the insert methods must have succeeded first, possibly in an earlier run,
 * since the id persists. Requests are asynchronous and their replies are only logged, apart from
 * saving the id.
 */
package mic.app.gastosdiarios_clasico.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;

import mic.app.gastosdiarios_clasico.AppController;
import mic.app.gastosdiarios_clasico.utils.Function;

import org.json.JSONException;
import org.json.JSONObject;

// Background Task for insert a Stat and insert a Cancel
public class ServerStats {

    private static final String TAG = "SERVER_STATS";

    private Function func;
    private SharedPreferences preferences;

    /**
     * Id of the server-side stat record; empty means none has been created yet, and it is only
     * replaced from a successful create reply.
     */
    private String idStat;


    public ServerStats(Context context) // Constructor
    {
        func = new Function(context);

        preferences = func.getSharedPreferences();

        // Get from preferences this id (String) or empty: NOT RESET THIS PREFRENCE !!
        idStat = preferences.getString("id_stat", "");

        Log.i(TAG, "idStat: " + idStat);
    }


    /**
     * Posts country code, a fixed version, and the current month and year as strings. With
     * isCancel true it adds disable=1 and calls add_stat_and_cancel; otherwise it adds screen=1
     * and calls add_stat. When an id is already held nothing is sent.
     */
    private void createStat(boolean isCancel) // isCancel = true (Cancel and statistic)
    {
        if(idStat.isEmpty())
        {
            String country_code = preferences.getString("user_country_code", "");

            String date = func.getDate();
            String month = String.valueOf(func.getMonthNumber(date));
            String year = String.valueOf(func.getYearNumber(date));

            JSONObject jsonParams = new JSONObject();

            insert("country_code", country_code, jsonParams);
            insert("version", "V2", jsonParams);
            insert("month", month, jsonParams);
            insert("year", year, jsonParams);

            // Default endpoint, replaced below only in the cancel branch.
            String url = getUrlServer("add_stat");

            // Capture this statistic from screen?
            if(isCancel) // Cancel and statistic
            {
                insert("disable", "1", jsonParams);

                url = getUrlServer("add_stat_and_cancel");
            }
            else // From screen: statistic
            {
                insert("screen", "1", jsonParams);
            }

            Log.i(TAG, "params: " + jsonParams);

            // The listeners run after the request completes, not inside createStat, so idStat is
            // still empty when this method returns.
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                response ->
                {
                    Log.d(TAG, "createStat(): " + response.toString());

                    if(isSuccess(response)) // API - 1 = success
                    {
                        // Get from id_stat to save in preferences
                        idStat = getString("id_stat", response);

                        // The field was already updated above, so this instance can use the id
                        // before apply() finishes writing to disk.
                        preferences.edit().putString("id_stat", idStat).apply();

                        Log.i(TAG, "idStat: " + idStat);
                    }
                    else
                    {
                        // API - 0 = Error
                        String message = getString("message", response);

                        Log.i(TAG, message);
                    }
                },
                error ->
                {
                    VolleyLog.d(TAG, "createStat(): " + error.getMessage());

                    Log.e(TAG, "createStat(): " + error.getMessage());
                });

            // Queued under the tag add_stat; the request is sent later by the shared queue.
            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "add_stat");
        }
    }


    /**
     * Returns the value for key, or an empty string when the key is missing or unreadable; callers
     * treat empty as absent.
     */
    private String getString(String key, JSONObject jsonObject)
    {
        String value = "";

        try
        {
            value = jsonObject.getString(key);
        }
        catch(JSONException ex)
        {
            Log.e(TAG, "getString() : " + ex.getMessage());
        }

        return value;
    }


    /**
     * The call name is appended directly to the base from the url_server_stats preference. The
     * base must therefore end where the name belongs, as the built-in default does with its call=
     * parameter. For example, "add_click" is added after that base.
     */
    private String getUrlServer(String name)
    {
        return preferences.getString("url_server_stats", "https://www.stats-server.example/api-stats/dbFunctions.php?call=") + name;
    }


    /**
     * A failed put is only logged and the key is left out; the request is still sent without it.
     */
    private void insert(String key, String value, JSONObject jsonParams)
    {
        try
        {
            jsonParams.put(key, value);
        }
        catch(JSONException ex)
        {
            Log.e(TAG, "Failed to insert: " + value + " in key: " + key + "\n" + ex.getMessage());
        }
    }


    /**
     * A missing or non-boolean success field counts as failure, the same as false.
     */
    private boolean isSuccess(JSONObject response)
    {
        boolean success = false;

        try
        {
            if(response.getBoolean("success"))
            {
                success = true;
            }
        }
        catch(JSONException ex)
        {
            Log.e(TAG, "isSuccess(): " + ex.getMessage());
        }

        return success;
    }


    /**
     * Records a cancel against the stored stat; with no id yet it silently does nothing.
     */
    public void cancel()
    {
        if(!idStat.isEmpty()) // Exist this statistic?
        {
            JSONObject jsonParams = new JSONObject();

            insert("id_stat", idStat, jsonParams);

            String url = getUrlServer("add_cancel");

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                response ->
                {
                    Log.d(TAG, "cancel(): " + response.toString());

                    if(isSuccess(response)) // API - 1 = success
                    {
                        Log.i(TAG, "Cancel was saved!");
                    }
                    else
                    {
                        // API - 0 = Error
                        String message = getString("message", response);

                        Log.i(TAG, message);
                    }
                },
                error ->
                {
                    VolleyLog.d(TAG, "cancel(): " + error.getMessage());

                    Log.e(TAG, "cancel(): " + error.getMessage());
                });

            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "add_cancel");
        }
    }


    /**
     * Same flow as cancel() but posts to add_click.
     */
    public void click()
    {
        if(!idStat.isEmpty()) // Exist this statistic?
        {
            JSONObject jsonParams = new JSONObject();
            insert("id_stat", idStat, jsonParams);

            String url = getUrlServer("add_click");

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, jsonParams,
                response ->
                {
                    Log.d(TAG, "click(): " + response.toString());

                    if(isSuccess(response)) // API - 1 = success
                    {
                        Log.i(TAG, "Click was saved!");
                    }
                    else
                    {
                        // API - 0 = Error
                        String message = getString("message", response);

                        Log.i(TAG, message);
                    }
                },
                error ->
                {
                    VolleyLog.d(TAG, "click(): " + error.getMessage());

                    Log.e(TAG, "click(): " + error.getMessage());
                });

            AppController.getInstance().addToRequestQueue(jsonObjectRequest, "add_click");
        }
    }


    /**
     * Creates the stat as a screen statistic.
     */
    public void insertStat()
    {
        createStat(false); // false = Statistic from screen
    }


    /**
     * Creates the stat and marks it cancelled in one request.
     */
    public void insertStatAndCancel()
    {
        createStat(true); // true = Cancel and statistic
    }
}
