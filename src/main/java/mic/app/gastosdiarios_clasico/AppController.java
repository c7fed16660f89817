/*
 * Keeps a static reference to the running Application, set in onCreate, and a Volley queue built
 * on first use. Every request passed to addToRequestQueue is tagged and then added to that one
 * queue.
 */
package mic.app.gastosdiarios_clasico;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The application: keeps the single instance and the Volley queue of the server requests.
 */
public class AppController extends Application {

    private static AppController instance;

    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    /**
     * Returns null until onCreate has run for the application.
     */
    public static synchronized AppController getInstance() {
        return instance;
    }

    public <T> void addToRequestQueue(Request<T> request, String tag) {
        request.setTag(tag);
        // The queue is built lazily from the application context, so it outlives any single
        // activity and is created once.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
