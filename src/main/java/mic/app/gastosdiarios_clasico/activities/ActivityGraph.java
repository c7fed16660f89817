package mic.app.gastosdiarios_clasico.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.graphics.ViewGraphics;

public class ActivityGraph extends Activity {

    public void onBackPressed(View view) {
        super.onBackPressed();
        // Start custom animation end activity.
        overridePendingTransition(R.anim.right_in, R.anim.right_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Hide the title of Activity.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Make a new image view showing the zoom hint.
        ImageView view = new ImageView(this);
        view.setImageResource(R.drawable.zoom_drag_pinch);
        view.setImageAlpha(127);

        // Make a new toast and give it the ImageView as its view
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();

        ViewGraphics mViewGraphics = new ViewGraphics(this);
        setContentView(mViewGraphics);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK)
            onBackPressed(getWindow().getDecorView().findViewById(android.R.id.content));
        return false;
    }
}
