/*
 * Finds the launcher activity by asking the package manager, then builds it and hands it to show,
 * which dumps its visible texts and renders it to a PNG. Whether the intro steps run depends only
 * on whether the first screen has a buttonNext view. Both screenshots go through the same show
 * method, so they share one size and one output folder.
 */
package mic.app.gastosdiarios_clasico;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mic.app.gastosdiarios_clasico.activities.ActivityMain;

/**
 * Starts the manifest's launcher activity under Robolectric, prints the texts of its first screen
 * and saves a screenshot in target/launch/first-screen.png. On a first open that is the intro: it
 * then taps through it, as a user would, and shows Home the same way (target/launch/home.png).
 * Run: mvn -q test -Dtest=LaunchApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // setPackage limits the query to this app, so only its own launcher activities match.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        List<ResolveInfo> list = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        // The first match is taken; with no launcher activity in the manifest, get(0) throws.
        Class<? extends Activity> cls = Class.forName(list.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        System.out.println("Launcher: " + cls.getName());
        show(activity, "first-screen");
        // Only the intro layout has buttonNext, so on any other first screen the test ends after
        // the first screenshot.
        View next = activity.findViewById(R.id.buttonNext);
        if (next != null) {
            // Intro: Next, then the start button, that opens ActivityMain after 1 s
            next.performClick();
            ShadowLooper.idleMainLooper();
            activity.findViewById(R.id.imageButton).performClick();
            // Idling 2 s of looper time covers the 1 s delay with a margin, so the start of
            // ActivityMain has been recorded.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            // This is null when nothing was started, and then the next line throws.
            Intent main = Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("Then: " + main.getComponent().getClassName());
            show(Robolectric.buildActivity(ActivityMain.class, main).setup().get(), "home");
        }
    }

    private void show(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        printTexts(root, "");
        // 720x1280 px is the 360x640 dp screen of the @Config qualifiers at xhdpi, where one dp is
        // 2 px.
        int w = 720, h = 1280;
        // EXACTLY specs force the decor view to that size, whatever window size Robolectric
        // reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, which under Maven is the module root.
        new File("target/launch").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/launch/" + name + ".png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void printTexts(View view, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of the tree adds two spaces to the indent.
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i), indent + "  ");
        }
    }
}
