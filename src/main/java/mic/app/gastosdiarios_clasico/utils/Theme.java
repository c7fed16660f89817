/*
 * Turns a theme key, stored as "color_app" in the "store_values" shared preferences, into the
 * drawable and color resources that style the app's screens, and applies them to views under one
 * root view. The constructor loads the key into the color field, and each getter compares that
 * field against keys such as gradient_blue or solid_white. A getter returns either an R.drawable
 * or R.color resource ID, or an ARGB color already resolved through getColor(int), and falls back
 * to a default when no key matches. The set methods find a view by ID under the stored root, apply
 * one or two getter results, and hand the view back. setNewTheme and update change the key, but
 * views only change once the set methods run again. setProgressBudget works apart from the theme
 * and colors a budget bar and its label by the share of the budget spent.
 */
package mic.app.gastosdiarios_clasico.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mic.app.gastosdiarios_clasico.R;

/**
 * Each instance is bound to one context and one root view. The key is copied into a field when the
 * instance is built, so a change saved elsewhere is not seen until update is called on this
 * instance.
 */
public class Theme {

    /**
     * Opaque dark grey with red, green and blue all 40. It is the text color for the white themes
     * in the row, spinner, total and Sunday-cell text getters, in place of pure black or white.
     */
    private int darkBlack = Color.rgb(40, 40, 40);


    private Context context;

    /**
     * Current theme key. Every getter calls equals on it, so it must not be null. It is public, so
     * callers may read or overwrite it directly, which skips the preference file. The default here
     * applies when the preference read fails.
     */
    public String color = "gradient_black";


    /**
     * Root searched by every set method that finds a view by ID, except the two setSelector
     * overloads, which search the dialog or view passed to them. It is also the view invalidated
     * after a theme change.
     */
    private View view;

    /**
     * Backing store for the key. It stays null when the constructor's read fails, and setNewTheme
     * and update both dereference it.
     */
    private SharedPreferences preferences;


    /**
     * Builds the theme from the saved key. The root view is only stored here and is not touched
     * until a set method runs.
     */
    public Theme(Context context, View view) {

        this.view = view;

        this.context = context;

        try {

            // MODE_PRIVATE limits the file to this app. update and setNewTheme use the same file
            // name and entry name, so all three places must change together.
            preferences = context.getSharedPreferences("store_values", Context.MODE_PRIVATE);

            // getString returns the default when the entry is absent. A key saved by setNewTheme
            // comes back as written even if no getter lists it, and then each getter falls back to
            // its own default, which is not the same resource in every getter.
            color = this.preferences.getString("color_app", "gradient_black");

        } catch (NullPointerException e) {

            // A null context surfaces here as a NullPointerException. In that case color keeps its
            // default and preferences stays null.
            Log.e("ERROR", e.getMessage());
        }

        if (color.equals("gradient_black")) color = "gradient_black";

        if (color.equals("gradient_blue")) color = "gradient_blue";

        if (color.equals("gradient_green")) color = "gradient_green";

        if (color.equals("gradient_pink")) color = "gradient_pink";

        if (color.equals("gradient_purple")) color = "gradient_purple";

        if (color.equals("gradient_red")) color = "gradient_red";

        if (color.equals("gradient_white")) color = "gradient_white";

        if (color.equals("gradient_yellow")) color = "gradient_yellow";

    }


    /**
     * Loads a drawable resource through the context's resources. getDialogBackgroundDrawable needs
     * this because its callers want a Drawable object rather than an ID.
     */
    private Drawable getDrawable(int drawable) {

        // Resources.getDrawable throws Resources.NotFoundException for an ID that does not
        // resolve.
        return context.getResources().getDrawable(drawable);
    }

    /**
     * Maps the level names chosen in setProgressBudget to progress drawables. The parameter
     * shadows the theme field, so these names are unrelated to theme keys.
     */
    private int getProgressBarResource(String color) {

        // The default and the green entry are the same drawable, so any name other than yellow,
        // orange or red draws as the green level.
        int resource = R.drawable.progressbar_green;

        if (color.equals("green")) resource = R.drawable.progressbar_green;

        if (color.equals("yellow")) resource = R.drawable.progressbar_yellow;

        if (color.equals("orange")) resource = R.drawable.progressbar_orange;

        if (color.equals("red")) resource = R.drawable.progressbar_red;

        return resource;

    }

    // Method that Change Drawable Color

    public void changeDrawableColor(ImageView imageView, int color) {

        // Tints the drawable already shown by the image view. With SRC_ATOP the given ARGB color
        // replaces the opaque pixels and leaves the transparent ones clear, so icon shapes
        // survive. The view must already hold a drawable, because the filter is set on whatever
        // getDrawable returns.
        Drawable drawable = imageView.getDrawable();

        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));

        imageView.setImageDrawable(drawable);

    }

    /**
     * Returns a resolved ARGB value rather than an ID, and it is the same for every theme.
     */
    public int getAccentColor() {

        return context.getResources().getColor(R.color.middle_orange);

    }

    /**
     * Returns a drawable ID: the black icon for gradient_white and solid_white, and the white icon
     * for any other key, unknown ones included. getAgendaList applies the same rule to the list
     * icon.
     */
    public int getAgenda() {

        if (color.equals("gradient_white")) {

            return R.drawable.simple_agenda_black;

        } else if (color.equals("solid_white")) {

            return R.drawable.simple_agenda_black;

        } else return R.drawable.simple_agenda_white;

    }

    public int getAgendaList() {

        if (color.equals("gradient_white")) {

            return R.drawable.simple_agenda_list_black;

        } else if (color.equals("solid_white")) {

            return R.drawable.simple_agenda_list_black;

        } else return R.drawable.simple_agenda_list_white;

    }

    /**
     * Returns an R.color resource ID, not a color value, so it must go to setBackgroundResource or
     * through getColor(int) before use. setImageDialog and setTitleDialog pass it to
     * setBackgroundResource. For example, solid_white gives R.color.grey while gradient_white
     * gives R.color.end_white.
     */
    public int getBackgroundColor() {

        // Default for unlisted keys. The ifs below are independent rather than else-chained, but
        // the keys differ, so at most one matches and their order has no effect. The same pattern
        // is used by the other key-mapping getters.
        int resource = R.color.black;

        if (color.equals("gradient_black")) resource = R.color.black;

        if (color.equals("gradient_blue")) resource = R.color.navyBlue;

        if (color.equals("gradient_green")) resource = R.color.green;

        if (color.equals("gradient_pink")) resource = R.color.pink;

        if (color.equals("gradient_purple")) resource = R.color.purple;

        if (color.equals("gradient_red")) resource = R.color.red;

        if (color.equals("gradient_white")) resource = R.color.end_white;

        if (color.equals("gradient_yellow")) resource = R.color.end_yellow;

        if (color.equals("solid_black")) resource = R.color.black;

        if (color.equals("solid_blue")) resource = R.color.navyBlue;

        if (color.equals("solid_green")) resource = R.color.green;

        if (color.equals("solid_pink")) resource = R.color.pink;

        if (color.equals("solid_purple")) resource = R.color.purple;

        if (color.equals("solid_red")) resource = R.color.red;

        if (color.equals("solid_white")) resource = R.color.grey;

        if (color.equals("solid_yellow")) resource = R.color.middle_yellow;

        return resource;
    }

    /**
     * Drawable ID for full-screen backgrounds. Gradient keys pick texture drawables, solid keys
     * pick background_solid drawables, and unknown keys get texture_black, the same as
     * gradient_black.
     */
    public int getBackgroundResource() {

        int background = R.drawable.texture_black;

        if (color.equals("gradient_black")) background = R.drawable.texture_black;

        if (color.equals("gradient_blue")) background = R.drawable.texture_blue;

        if (color.equals("gradient_green")) background = R.drawable.texture_green;

        if (color.equals("gradient_pink")) background = R.drawable.texture_pink;

        if (color.equals("gradient_purple")) background = R.drawable.texture_purple;

        if (color.equals("gradient_red")) background = R.drawable.texture_red;

        if (color.equals("gradient_white")) background = R.drawable.texture_white;

        if (color.equals("gradient_yellow")) background = R.drawable.texture_yellow;

        if (color.equals("solid_black")) background = R.drawable.background_solid_black;

        if (color.equals("solid_blue")) background = R.drawable.background_solid_blue;

        if (color.equals("solid_green")) background = R.drawable.background_solid_green;

        if (color.equals("solid_pink")) background = R.drawable.background_solid_pink;

        if (color.equals("solid_purple")) background = R.drawable.background_solid_purple;

        if (color.equals("solid_red")) background = R.drawable.background_solid_red;

        if (color.equals("solid_white")) background = R.drawable.background_solid_white;

        if (color.equals("solid_yellow")) background = R.drawable.background_solid_yellow;

        return background;
    }

    /**
     * Unlike getBackgroundColor, this resolves the chosen R.color ID and returns an ARGB value.
     * gradient_white, solid_white and solid_yellow give dark grey_900. Every other listed key and
     * any unknown key gives white.
     */
    public int getBalanceTextColor() {

        int resource = R.color.white;

        if (color.equals("gradient_black")) resource = R.color.white;

        if (color.equals("gradient_blue")) resource = R.color.white;

        if (color.equals("gradient_green")) resource = R.color.white;

        if (color.equals("gradient_pink")) resource = R.color.white;

        if (color.equals("gradient_purple")) resource = R.color.white;

        if (color.equals("gradient_red")) resource = R.color.white;

        if (color.equals("gradient_white")) resource = R.color.grey_900;

        if (color.equals("gradient_yellow")) resource = R.color.white;

        if (color.equals("solid_black")) resource = R.color.white;

        if (color.equals("solid_blue")) resource = R.color.white;

        if (color.equals("solid_green")) resource = R.color.white;

        if (color.equals("solid_pink")) resource = R.color.white;

        if (color.equals("solid_purple")) resource = R.color.white;

        if (color.equals("solid_red")) resource = R.color.white;

        if (color.equals("solid_white")) resource = R.color.grey_900;

        if (color.equals("solid_yellow")) resource = R.color.grey_900;


        return getColor(resource);

    }

    /**
     * Drawable ID for standard buttons. Each key has its own gradient or solid button drawable,
     * and unknown keys get the gradient black one. setButton, setButtonDialog and setImageButton2
     * use it.
     */
    public int getButtonBackground() {

        int drawable = R.drawable.button_gradient_black;

        if (color.equals("gradient_black")) drawable = R.drawable.button_gradient_black;

        if (color.equals("gradient_blue")) drawable = R.drawable.button_gradient_blue;

        if (color.equals("gradient_green")) drawable = R.drawable.button_gradient_green;

        if (color.equals("gradient_pink")) drawable = R.drawable.button_gradient_pink;

        if (color.equals("gradient_purple")) drawable = R.drawable.button_gradient_purple;

        if (color.equals("gradient_red")) drawable = R.drawable.button_gradient_red;

        if (color.equals("gradient_white")) drawable = R.drawable.button_gradient_white;

        if (color.equals("gradient_yellow")) drawable = R.drawable.button_gradient_yellow;

        if (color.equals("solid_black")) drawable = R.drawable.button_solid_black;

        if (color.equals("solid_blue")) drawable = R.drawable.button_solid_blue;

        if (color.equals("solid_green")) drawable = R.drawable.button_solid_green;

        if (color.equals("solid_pink")) drawable = R.drawable.button_solid_pink;

        if (color.equals("solid_purple")) drawable = R.drawable.button_solid_purple;

        if (color.equals("solid_red")) drawable = R.drawable.button_solid_red;

        if (color.equals("solid_white")) drawable = R.drawable.button_solid_white;

        if (color.equals("solid_yellow")) drawable = R.drawable.button_solid_yellow;


        return drawable;
    }

    /**
     * Returns a Color constant directly, with no resource lookup: black on the two white themes
     * and white for every other key.
     */
    public int getButtonTextColor() {

        int intColor = Color.WHITE;

        if (color.equals("gradient_white")) intColor = Color.BLACK;

        if (color.equals("solid_white")) intColor = Color.BLACK;

        return intColor;

    }

    /**
     * Drawable ID for a focused cell. Each gradient key has its own colored variant, while all
     * eight solid keys share cell_focused. Unknown keys get cell_focused_black.
     */
    public int getCellFocusedResource() {

        int resource = R.drawable.cell_focused_black;

        if (color.equals("gradient_black")) resource = R.drawable.cell_focused_black;

        if (color.equals("gradient_blue")) resource = R.drawable.cell_focused_blue;

        if (color.equals("gradient_green")) resource = R.drawable.cell_focused_green;

        if (color.equals("gradient_pink")) resource = R.drawable.cell_focused_pink;

        if (color.equals("gradient_purple")) resource = R.drawable.cell_focused_purple;

        if (color.equals("gradient_red")) resource = R.drawable.cell_focused_red;

        if (color.equals("gradient_white")) resource = R.drawable.cell_focused_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.cell_focused_yellow;

        if (color.equals("solid_black")) resource = R.drawable.cell_focused;

        if (color.equals("solid_blue")) resource = R.drawable.cell_focused;

        if (color.equals("solid_green")) resource = R.drawable.cell_focused;

        if (color.equals("solid_pink")) resource = R.drawable.cell_focused;

        if (color.equals("solid_purple")) resource = R.drawable.cell_focused;

        if (color.equals("solid_red")) resource = R.drawable.cell_focused;

        if (color.equals("solid_white")) resource = R.drawable.cell_focused;

        if (color.equals("solid_yellow")) resource = R.drawable.cell_focused;


        return resource;
    }

    /**
     * Drawable ID for an ordinary cell, used by setCellNormal and setCalculatorButtonNumber.
     * Unknown keys fall back to cell_gradient_grey, the same as gradient_black.
     */
    public int getCellNormalResource() {

        int resource = R.drawable.cell_gradient_grey;

        if (color.equals("gradient_black")) resource = R.drawable.cell_gradient_grey;

        if (color.equals("gradient_blue")) resource = R.drawable.cell_gradient_light_blue;

        if (color.equals("gradient_green")) resource = R.drawable.cell_gradient_light_green;

        if (color.equals("gradient_pink")) resource = R.drawable.cell_gradient_light_pink;

        if (color.equals("gradient_purple")) resource = R.drawable.cell_gradient_light_purple;

        if (color.equals("gradient_red")) resource = R.drawable.cell_gradient_light_red;

        if (color.equals("gradient_white")) resource = R.drawable.cell_gradient_light_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.cell_gradient_light_yellow;

        if (color.equals("solid_black")) resource = R.drawable.cell_solid_grey;

        if (color.equals("solid_blue")) resource = R.drawable.cell_solid_light_blue;

        if (color.equals("solid_green")) resource = R.drawable.cell_solid_light_green;

        if (color.equals("solid_pink")) resource = R.drawable.cell_solid_purple;

        if (color.equals("solid_purple")) resource = R.drawable.cell_solid_pink;

        if (color.equals("solid_red")) resource = R.drawable.cell_solid_light_red;

        if (color.equals("solid_white")) resource = R.drawable.cell_solid_light_white;

        if (color.equals("solid_yellow")) resource = R.drawable.cell_solid_light_yellow;

        return resource;
    }

    /**
     * Drawable ID for emphasized cells. Besides setCellSunday, it backs
     * setCalculatorButtonOperator, setHeaderImageButton, setImageButton and
     * setImageButtonOperator, so changing it restyles all of them.
     */
    public int getCellSundayResource() {

        int resource = R.drawable.cell_gradient_black;

        if (color.equals("gradient_black")) resource = R.drawable.cell_gradient_black;

        if (color.equals("gradient_blue")) resource = R.drawable.cell_gradient_blue;

        if (color.equals("gradient_green")) resource = R.drawable.cell_gradient_green;

        if (color.equals("gradient_pink")) resource = R.drawable.cell_gradient_pink;

        if (color.equals("gradient_purple")) resource = R.drawable.cell_gradient_purple;

        if (color.equals("gradient_red")) resource = R.drawable.cell_gradient_red;

        if (color.equals("gradient_white")) resource = R.drawable.cell_gradient_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.cell_gradient_yellow;

        if (color.equals("solid_black")) resource = R.drawable.cell_solid_black;

        if (color.equals("solid_blue")) resource = R.drawable.cell_solid_blue;

        if (color.equals("solid_green")) resource = R.drawable.cell_solid_green;

        if (color.equals("solid_pink")) resource = R.drawable.cell_solid_pink;

        if (color.equals("solid_purple")) resource = R.drawable.cell_solid_purple;

        if (color.equals("solid_red")) resource = R.drawable.cell_solid_red;

        if (color.equals("solid_white")) resource = R.drawable.cell_solid_white;

        if (color.equals("solid_yellow")) resource = R.drawable.cell_solid_yellow;

        return resource;

    }

    /**
     * The local variable shadows the theme field, so the key is read through this.color. The
     * result is darkBlack on the white themes, magenta on the two purple themes, and white for
     * every other key.
     */
    public int getCellSundayTextColor() {

        int color = Color.WHITE;

        if (this.color.equals("gradient_white")) {

            color = darkBlack;

        } else if (this.color.equals("gradient_purple")) {

            color = Color.MAGENTA;

        } else if (this.color.equals("solid_white")) {

            color = darkBlack;

        } else if (this.color.equals("solid_purple")) {

            color = Color.MAGENTA;

        }

        return color;
    }

    /**
     * Resolves an R.color ID to an ARGB int. Getters that end with this call return colors, while
     * the rest return IDs, and mixing the two up gives wrong colors without any error.
     */
    public int getColor(int resColor) {

        // Throws Resources.NotFoundException when the ID does not resolve to a color.
        return context.getResources().getColor(resColor);

    }

    /**
     * Returns the key itself, such as gradient_blue, not a color value.
     */
    public String getColor() {

        return color;
    }

    /**
     * R.color ID used as the main background by setLayoutMain, setRelativeLayoutMain and
     * setScrollMain. The gradient and solid keys of a hue share one color, except yellow:
     * gradient_yellow gives start_yellow and solid_yellow gives end_yellow.
     */
    public int getColorBackground() {

        int resource = R.color.end_black;

        if (color.equals("gradient_black")) resource = R.color.end_black;

        if (color.equals("gradient_blue")) resource = R.color.end_blue;

        if (color.equals("gradient_green")) resource = R.color.light_green;

        if (color.equals("gradient_pink")) resource = R.color.start_pink;

        if (color.equals("gradient_purple")) resource = R.color.end_purple;

        if (color.equals("gradient_red")) resource = R.color.end_red;

        if (color.equals("gradient_white")) resource = R.color.end_white;

        if (color.equals("gradient_yellow")) resource = R.color.start_yellow;

        if (color.equals("solid_black")) resource = R.color.end_black;

        if (color.equals("solid_blue")) resource = R.color.end_blue;

        if (color.equals("solid_green")) resource = R.color.light_green;

        if (color.equals("solid_pink")) resource = R.color.start_pink;

        if (color.equals("solid_purple")) resource = R.color.end_purple;

        if (color.equals("solid_red")) resource = R.color.end_red;

        if (color.equals("solid_white")) resource = R.color.end_white;

        if (color.equals("solid_yellow")) resource = R.color.end_yellow;

        return resource;
    }

    /**
     * Returns an unresolved R.color ID, so a caller that needs a color value must pass it through
     * getColor(int).
     */
    public int getColorLine() {

        int resource = R.color.lightGrey;

        if (color.equals("gradient_black")) resource = R.color.lightGrey;

        if (color.equals("gradient_blue")) resource = R.color.navyBlue;

        if (color.equals("gradient_green")) resource = R.color.green;

        if (color.equals("gradient_pink")) resource = R.color.pink;

        if (color.equals("gradient_purple")) resource = R.color.purple;

        if (color.equals("gradient_red")) resource = R.color.red;

        if (color.equals("gradient_white")) resource = R.color.white;

        if (color.equals("gradient_yellow")) resource = R.color.brown;

        if (color.equals("solid_black")) resource = R.color.black;

        if (color.equals("solid_blue")) resource = R.color.light_blue;

        if (color.equals("solid_green")) resource = R.color.light_green;

        if (color.equals("solid_pink")) resource = R.color.light_pink;

        if (color.equals("solid_purple")) resource = R.color.light_purple;

        if (color.equals("solid_red")) resource = R.color.light_red;

        if (color.equals("solid_white")) resource = R.color.light_white;

        if (color.equals("solid_yellow")) resource = R.color.light_yellow;

        return resource;
    }

    /**
     * Converts density-independent pixels to pixels by multiplying by the display density and
     * truncating toward zero. For example, 5 dp at density 2.75 is 13.75 and becomes 13, and 20 dp
     * at density 1.5 becomes 30.
     */
    public int getDP(int dp) {

        float scale = context.getResources().getDisplayMetrics().density;

        int margin = (int) (dp * scale);

        return margin;
    }

    /**
     * Drawable ID for date and time controls, taken from the light button drawables. Several keys
     * use another hue: gradient_black gives button_gradient_light_blue, gradient_blue gives the
     * light black one, and gradient_red gives the light yellow one.
     */
    public int getDateTime() {

        int drawable = R.drawable.button_gradient_light_blue;

        if (color.equals("gradient_black")) drawable = R.drawable.button_gradient_light_blue;

        if (color.equals("gradient_blue")) drawable = R.drawable.button_gradient_light_black;

        if (color.equals("gradient_green")) drawable = R.drawable.button_gradient_light_green;

        if (color.equals("gradient_pink")) drawable = R.drawable.button_gradient_light_pink;

        if (color.equals("gradient_purple")) drawable = R.drawable.button_gradient_light_purple;

        if (color.equals("gradient_red")) drawable = R.drawable.button_gradient_light_yellow;

        if (color.equals("gradient_white")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_yellow")) drawable = R.drawable.button_gradient_light_yellow;

        if (color.equals("solid_black")) drawable = R.drawable.button_solid_light_blue;

        if (color.equals("solid_blue")) drawable = R.drawable.button_solid_light_black;

        if (color.equals("solid_green")) drawable = R.drawable.button_solid_light_green;

        if (color.equals("solid_pink")) drawable = R.drawable.button_solid_light_pink;

        if (color.equals("solid_purple")) drawable = R.drawable.button_solid_light_purple;

        if (color.equals("solid_red")) drawable = R.drawable.button_solid_light_yellow;

        if (color.equals("solid_white")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_yellow")) drawable = R.drawable.button_solid_light_yellow;

        return drawable;
    }

    /**
     * Chooses a dialog drawable from the key the same way the ID getters do, then loads it.
     * setDialogLayout and setDialogRelativeLayout call setBackground, which takes a Drawable
     * object rather than an ID.
     */
    public Drawable getDialogBackgroundDrawable() {

        int drawable = R.drawable.dialog_gradient_black;

        if (color.equals("gradient_black")) drawable = R.drawable.dialog_gradient_black;

        if (color.equals("gradient_blue")) drawable = R.drawable.dialog_gradient_blue;

        if (color.equals("gradient_green")) drawable = R.drawable.dialog_gradient_green;

        if (color.equals("gradient_pink")) drawable = R.drawable.dialog_gradient_pink;

        if (color.equals("gradient_purple")) drawable = R.drawable.dialog_gradient_purple;

        if (color.equals("gradient_red")) drawable = R.drawable.dialog_gradient_red;

        if (color.equals("gradient_white")) drawable = R.drawable.dialog_gradient_white;

        if (color.equals("gradient_yellow")) drawable = R.drawable.dialog_gradient_yellow;

        if (color.equals("solid_black")) drawable = R.drawable.dialog_solid_black;

        if (color.equals("solid_blue")) drawable = R.drawable.dialog_solid_blue;

        if (color.equals("solid_green")) drawable = R.drawable.dialog_solid_green;

        if (color.equals("solid_pink")) drawable = R.drawable.dialog_solid_pink;

        if (color.equals("solid_purple")) drawable = R.drawable.dialog_solid_purple;

        if (color.equals("solid_red")) drawable = R.drawable.dialog_solid_red;

        if (color.equals("solid_white")) drawable = R.drawable.dialog_solid_white;

        if (color.equals("solid_yellow")) drawable = R.drawable.dialog_solid_yellow;

        return getDrawable(drawable);
    }

    /**
     * The local variable shadows the field. Both purple branches assign white, the same as the
     * default, so the result is black only for gradient_white and solid_white.
     */
    public int getDialogTextColor() {

        int color = Color.WHITE;

        if (this.color.equals("gradient_white")) {

            color = Color.BLACK;

        } else if (this.color.equals("gradient_purple")) {

            color = Color.WHITE;

        } else if (this.color.equals("solid_white")) {

            color = Color.BLACK;

        } else if (this.color.equals("solid_purple")) {

            color = Color.WHITE;
        }

        return color;

    }

    /**
     * Drawable ID for the unselected expense icon: a black icon on the white themes and the shared
     * disabled icon otherwise. The enabled icon returned below does not depend on the theme.
     */
    public int getExpenseDisabled() {

        if (color.equals("gradient_white") || color.equals("solid_white")) {

            return R.drawable.simple_expense_black;

        } else return R.drawable.simple_expense_disabled;

    }

    public int getExpenseEnabled() {

        return R.drawable.simple_expense_enabled;

    }

    /**
     * Resolved ARGB color for expense amounts. The red keys give darkRed, the white and yellow
     * keys give red_900, and the other keys, unknown ones included, give lightRed.
     */
    public int getExpenseTextColor() {

        int resource = R.color.lightRed;

        if (color.equals("gradient_black")) resource = R.color.lightRed;

        if (color.equals("gradient_blue")) resource = R.color.lightRed;

        if (color.equals("gradient_green")) resource = R.color.lightRed;

        if (color.equals("gradient_pink")) resource = R.color.lightRed;

        if (color.equals("gradient_purple")) resource = R.color.lightRed;

        if (color.equals("gradient_red")) resource = R.color.darkRed;

        if (color.equals("gradient_white")) resource = R.color.red_900;

        if (color.equals("gradient_yellow")) resource = R.color.red_900;

        if (color.equals("solid_black")) resource = R.color.lightRed;

        if (color.equals("solid_blue")) resource = R.color.lightRed;

        if (color.equals("solid_green")) resource = R.color.lightRed;

        if (color.equals("solid_pink")) resource = R.color.lightRed;

        if (color.equals("solid_purple")) resource = R.color.lightRed;

        if (color.equals("solid_red")) resource = R.color.darkRed;

        if (color.equals("solid_white")) resource = R.color.red_900;

        if (color.equals("solid_yellow")) resource = R.color.red_900;


        return getColor(resource);
    }

    /**
     * Drawable ID for header bands, used by setHeaderImage, setHeaderRelativeLayout and
     * setHeaderText.
     */
    public int getHeaderBackgroundResource() {

        int resource = R.drawable.header_gradient_black;

        if (color.equals("gradient_black")) resource = R.drawable.header_gradient_black;

        if (color.equals("gradient_blue")) resource = R.drawable.header_gradient_blue;

        if (color.equals("gradient_green")) resource = R.drawable.header_gradient_green;

        if (color.equals("gradient_pink")) resource = R.drawable.header_gradient_pink;

        if (color.equals("gradient_purple")) resource = R.drawable.header_gradient_purple;

        if (color.equals("gradient_red")) resource = R.drawable.header_gradient_red;

        if (color.equals("gradient_white")) resource = R.drawable.header_gradient_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.header_gradient_yellow;

        if (color.equals("solid_black")) resource = R.drawable.header_solid_black;

        if (color.equals("solid_blue")) resource = R.drawable.header_solid_blue;

        if (color.equals("solid_green")) resource = R.drawable.header_solid_green;

        if (color.equals("solid_pink")) resource = R.drawable.header_solid_pink;

        if (color.equals("solid_purple")) resource = R.drawable.header_solid_purple;

        if (color.equals("solid_red")) resource = R.drawable.header_solid_red;

        if (color.equals("solid_white")) resource = R.drawable.header_solid_white;

        if (color.equals("solid_yellow")) resource = R.drawable.header_solid_yellow;

        return resource;
    }

    /**
     * As in getDialogTextColor, the purple branches repeat the white default, so only the two
     * white themes give black. setHeaderText, setTitleDialog and setToolbarTitle use this color.
     */
    public int getHeaderTextColor() {

        int color = Color.WHITE;

        if (this.color.equals("gradient_white")) {

            color = Color.BLACK;

        } else if (this.color.equals("gradient_purple")) {

            color = Color.WHITE;

        } else if (this.color.equals("solid_white")) {

            color = Color.BLACK;

        } else if (this.color.equals("solid_purple")) {

            color = Color.WHITE;

        }

        return color;
    }

    /**
     * Drawable ID of the image placed by setToolbarImage: the black variant for the two white
     * themes and the white variant for any other key.
     */
    public int getImageToolBar() {

        if (color.equals("gradient_white")) {

            return R.drawable.image_black_back;

        } else if (color.equals("solid_white")) {

            return R.drawable.image_black_back;
        }

        return R.drawable.image_white_back;

    }

    /**
     * Follows the same rule as getExpenseDisabled, for the income icon.
     */
    public int getIncomeDisabled() {

        if (color.equals("gradient_white") || color.equals("solid_white")) {

            return R.drawable.simple_income_black;

        } else return R.drawable.simple_income_disabled;

    }

    public int getIncomeEnabled() {

        return R.drawable.simple_income_enabled;

    }

    /**
     * Resolved ARGB color for income amounts. gradient_pink gives darkGreen while solid_pink keeps
     * lightGreen, the white and yellow keys give green_900, and all others give lightGreen.
     */
    public int getIncomeTextColor() {

        int resource = R.color.lightGreen;

        if (color.equals("gradient_black")) resource = R.color.lightGreen;

        if (color.equals("gradient_blue")) resource = R.color.lightGreen;

        if (color.equals("gradient_green")) resource = R.color.lightGreen;

        if (color.equals("gradient_pink")) resource = R.color.darkGreen;

        if (color.equals("gradient_purple")) resource = R.color.lightGreen;

        if (color.equals("gradient_red")) resource = R.color.lightGreen;

        if (color.equals("gradient_white")) resource = R.color.green_900;

        if (color.equals("gradient_yellow")) resource = R.color.green_900;

        if (color.equals("solid_black")) resource = R.color.lightGreen;

        if (color.equals("solid_blue")) resource = R.color.lightGreen;

        if (color.equals("solid_green")) resource = R.color.lightGreen;

        if (color.equals("solid_pink")) resource = R.color.lightGreen;

        if (color.equals("solid_purple")) resource = R.color.lightGreen;

        if (color.equals("solid_red")) resource = R.color.lightGreen;

        if (color.equals("solid_white")) resource = R.color.green_900;

        if (color.equals("solid_yellow")) resource = R.color.green_900;


        return getColor(resource);
    }

    /**
     * getOrder1 and getOrder2 follow the white-theme rule: black variants for gradient_white and
     * solid_white, and white variants otherwise.
     */
    public int getOrder1() {

        if (color.equals("gradient_white") || color.equals("solid_white")) {

            return R.drawable.simple_order_black_1;

        } else return R.drawable.simple_order_white_1;

    }

    public int getOrder2() {

        if (color.equals("gradient_white") || color.equals("solid_white")) {

            return R.drawable.simple_order_black_2;

        } else return R.drawable.simple_order_white_2;
    }

    /**
     * Resolved ARGB row color. The gradient and solid keys of a hue share a shade, so both blue
     * keys give blue_600. Only unknown keys reach the black default.
     */
    public int getRowBackgroundColor() {

        int resource = R.color.black;

        if (color.equals("gradient_black")) resource = R.color.grey_600;

        if (color.equals("gradient_blue")) resource = R.color.blue_600;

        if (color.equals("gradient_green")) resource = R.color.green_600;

        if (color.equals("gradient_pink")) resource = R.color.pink_600;

        if (color.equals("gradient_purple")) resource = R.color.purple_600;

        if (color.equals("gradient_red")) resource = R.color.red_600;

        if (color.equals("gradient_white")) resource = R.color.grey_300;

        if (color.equals("gradient_yellow")) resource = R.color.orange_600;

        if (color.equals("solid_black")) resource = R.color.grey_600;

        if (color.equals("solid_blue")) resource = R.color.blue_600;

        if (color.equals("solid_green")) resource = R.color.green_600;

        if (color.equals("solid_pink")) resource = R.color.pink_600;

        if (color.equals("solid_purple")) resource = R.color.purple_600;

        if (color.equals("solid_red")) resource = R.color.red_600;

        if (color.equals("solid_white")) resource = R.color.grey_300;

        if (color.equals("solid_yellow")) resource = R.color.orange_600;

        return getColor(resource);

    }

    /**
     * Drawable ID for row backgrounds, used by setRowFrameLayout, setRowLayout,
     * setRowRelativeLayout and setRowText. Several keys use another hue, for example
     * gradient_green gives row_gradient_yellow and solid_yellow gives row_solid_white.
     */
    public int getRowBackgroundResource() {

        int resource = R.drawable.row_gradient_blue;

        if (color.equals("gradient_black")) resource = R.drawable.row_gradient_blue;

        if (color.equals("gradient_blue")) resource = R.drawable.row_gradient_blue;

        if (color.equals("gradient_green")) resource = R.drawable.row_gradient_yellow;

        if (color.equals("gradient_pink")) resource = R.drawable.row_gradient_purple;

        if (color.equals("gradient_purple")) resource = R.drawable.row_gradient_pink;

        if (color.equals("gradient_red")) resource = R.drawable.row_gradient_yellow;

        if (color.equals("gradient_white")) resource = R.drawable.row_gradient_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.row_gradient_yellow;

        if (color.equals("solid_black")) resource = R.drawable.row_solid_blue;

        if (color.equals("solid_blue")) resource = R.drawable.row_solid_blue;

        if (color.equals("solid_green")) resource = R.drawable.row_solid_yellow;

        if (color.equals("solid_pink")) resource = R.drawable.row_solid_purple;

        if (color.equals("solid_purple")) resource = R.drawable.row_solid_pink;

        if (color.equals("solid_red")) resource = R.drawable.row_solid_yellow;

        if (color.equals("solid_white")) resource = R.drawable.row_solid_white;

        if (color.equals("solid_yellow")) resource = R.drawable.row_solid_white;

        return resource;
    }

    /**
     * Returns a color value directly: darkBlack on the white themes and pure black otherwise, so
     * row text is dark under every key.
     */
    public int getRowTextColor() {

        int intColor = Color.BLACK;

        if (color.equals("gradient_white")) {

            intColor = darkBlack;

        } else if (color.equals("solid_white")) {

            intColor = darkBlack;

        }

        return intColor;
    }

    /**
     * The same grey_800 for every theme, resolved to ARGB. setRowTextDiscrete applies it.
     */
    public int getRowTextDiscreteColor() {

        return getColor(R.color.grey_800);
    }

    public int getSearch() {

        if (color.equals("gradient_white") || color.equals("solid_white")) {

            return R.drawable.simple_search_black;

        } else return R.drawable.simple_search_white;

    }

    /**
     * The local variable shadows the field and holds an R.color ID until getColor resolves it at
     * the end. Unknown keys give black, and solid_yellow uses yellow_400 where gradient_yellow
     * uses yellow_900.
     */
    public int getSettingsCommentTextColor() {

        int color = R.color.black;

        if (this.color.equals("gradient_black")) color = R.color.grey_300;

        if (this.color.equals("gradient_blue")) color = R.color.blue_300;

        if (this.color.equals("gradient_green")) color = R.color.green_700;

        if (this.color.equals("gradient_pink")) color = R.color.pink_700;

        if (this.color.equals("gradient_purple")) color = R.color.purple_300;

        if (this.color.equals("gradient_red")) color = R.color.red_700;

        if (this.color.equals("gradient_white")) color = R.color.grey_900;

        if (this.color.equals("gradient_yellow")) color = R.color.yellow_900;

        if (this.color.equals("solid_black")) color = R.color.grey_300;

        if (this.color.equals("solid_blue")) color = R.color.blue_300;

        if (this.color.equals("solid_green")) color = R.color.green_700;

        if (this.color.equals("solid_pink")) color = R.color.pink_700;

        if (this.color.equals("solid_purple")) color = R.color.purple_300;

        if (this.color.equals("solid_red")) color = R.color.red_700;

        if (this.color.equals("solid_white")) color = R.color.grey_900;

        if (this.color.equals("solid_yellow")) color = R.color.yellow_400;


        return getColor(color);
    }

    /**
     * Returns a drawable ID for gradient keys but an R.color ID for solid keys and unknown keys.
     * The result therefore fits setBackgroundResource, which accepts either kind of resource.
     */
    public int getSettingsHeaderBackground() {

        int resource = R.color.end_black;

        if (color.equals("gradient_black")) resource = R.drawable.header_gradient_black;

        if (color.equals("gradient_blue")) resource = R.drawable.header_gradient_blue;

        if (color.equals("gradient_green")) resource = R.drawable.header_gradient_green;

        if (color.equals("gradient_pink")) resource = R.drawable.header_gradient_pink;

        if (color.equals("gradient_purple")) resource = R.drawable.header_gradient_purple;

        if (color.equals("gradient_red")) resource = R.drawable.header_gradient_red;

        if (color.equals("gradient_white")) resource = R.drawable.header_gradient_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.header_gradient_yellow;

        if (color.equals("solid_black")) resource = R.color.grey_900;

        if (color.equals("solid_blue")) resource = R.color.blue_900;

        if (color.equals("solid_green")) resource = R.color.green_900;

        if (color.equals("solid_pink")) resource = R.color.pink_900;

        if (color.equals("solid_purple")) resource = R.color.purple_900;

        if (color.equals("solid_red")) resource = R.color.red_900;

        if (color.equals("solid_white")) resource = R.color.grey_400;

        if (color.equals("solid_yellow")) resource = R.color.yellow_900;


        return resource;
    }

    /**
     * Same shape as getSettingsCommentTextColor, with mostly _300 shades. gradient_pink uses
     * pink_600 while solid_pink uses pink_300, and unknown keys give black.
     */
    public int getSettingsHeaderTextColor() {

        int color = R.color.black;

        if (this.color.equals("gradient_black")) color = R.color.grey_300;

        if (this.color.equals("gradient_blue")) color = R.color.blue_300;

        if (this.color.equals("gradient_green")) color = R.color.green_300;

        if (this.color.equals("gradient_pink")) color = R.color.pink_600;

        if (this.color.equals("gradient_purple")) color = R.color.purple_300;

        if (this.color.equals("gradient_red")) color = R.color.red_300;

        if (this.color.equals("gradient_white")) color = R.color.grey_900;

        if (this.color.equals("gradient_yellow")) color = R.color.yellow_300;

        if (this.color.equals("solid_black")) color = R.color.grey_300;

        if (this.color.equals("solid_blue")) color = R.color.blue_300;

        if (this.color.equals("solid_green")) color = R.color.green_300;

        if (this.color.equals("solid_pink")) color = R.color.pink_300;

        if (this.color.equals("solid_purple")) color = R.color.purple_300;

        if (this.color.equals("solid_red")) color = R.color.red_300;

        if (this.color.equals("solid_white")) color = R.color.grey_900;

        if (this.color.equals("solid_yellow")) color = R.color.yellow_300;

        return getColor(color);
    }

    /**
     * Resolved ARGB color. The result is dark on the green, pink and white keys and on
     * gradient_yellow, while solid_yellow gets white, as do the black, blue, purple and red keys.
     */
    public int getSettingsTitleTextColor() {

        int resId = R.color.white;

        if (this.color.equals("gradient_black")) resId = R.color.white;

        if (this.color.equals("gradient_blue")) resId = R.color.white;

        if (this.color.equals("gradient_green")) resId = R.color.green_900;

        if (this.color.equals("gradient_pink")) resId = R.color.pink_900;

        if (this.color.equals("gradient_purple")) resId = R.color.white;

        if (this.color.equals("gradient_red")) resId = R.color.white;

        if (this.color.equals("gradient_white")) resId = R.color.black;

        if (this.color.equals("gradient_yellow")) resId = R.color.grey_900;

        if (this.color.equals("solid_black")) resId = R.color.white;

        if (this.color.equals("solid_blue")) resId = R.color.white;

        if (this.color.equals("solid_green")) resId = R.color.green_900;

        if (this.color.equals("solid_pink")) resId = R.color.pink_900;

        if (this.color.equals("solid_purple")) resId = R.color.white;

        if (this.color.equals("solid_red")) resId = R.color.white;

        if (this.color.equals("solid_white")) resId = R.color.black;

        if (this.color.equals("solid_yellow")) resId = R.color.white;

        return getColor(resId);

    }

    /**
     * Follows the same white-theme rule as getSearch, written with an explicit else block.
     */
    public int getShare() {

        if (color.equals("gradient_white") || color.equals("solid_white")) {

            return R.drawable.simple_share_black;

        } else {

            return R.drawable.simple_share_white;

        }

    }

    /**
     * Drawable ID for spinner buttons from the light button drawables. Most keys, unknown ones
     * included, get the light white variant, and setSpinner pairs it with getSpinnerTextColor.
     */
    public int getSpinnerBackground() {

        int drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_black")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_blue")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_green")) drawable = R.drawable.button_gradient_light_yellow;

        if (color.equals("gradient_pink")) drawable = R.drawable.button_gradient_light_purple;

        if (color.equals("gradient_purple")) drawable = R.drawable.button_gradient_light_pink;

        if (color.equals("gradient_red")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_white")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_yellow")) drawable = R.drawable.button_gradient_light_green;

        if (color.equals("solid_black")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_blue")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_green")) drawable = R.drawable.button_solid_light_yellow;

        if (color.equals("solid_pink")) drawable = R.drawable.button_solid_light_purple;

        if (color.equals("solid_purple")) drawable = R.drawable.button_solid_light_pink;

        if (color.equals("solid_red")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_white")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_yellow")) drawable = R.drawable.button_solid_light_white;

        return drawable;
    }

    /**
     * Dark text for every key: darkBlack on the white themes and black otherwise.
     */
    public int getSpinnerTextColor() {

        int intColor = Color.BLACK;

        if (color.equals("gradient_white")) {

            intColor = darkBlack;

        } else if (color.equals("solid_white")) {

            intColor = darkBlack;

        }

        return intColor;
    }

    /**
     * General text color resolved to ARGB, used by setTextView, setCheckBoxNormal and
     * setCalculatorButtonNumber. gradient_white gives grey_700 but solid_white gives grey_800.
     */
    public int getTextColor() {

        int resId = R.color.white;

        if (this.color.equals("gradient_black")) resId = R.color.white;

        if (this.color.equals("gradient_blue")) resId = R.color.blue_200;

        if (this.color.equals("gradient_green")) resId = R.color.green_900;

        if (this.color.equals("gradient_pink")) resId = R.color.purple_600;

        if (this.color.equals("gradient_purple")) resId = R.color.pink_200;

        if (this.color.equals("gradient_red")) resId = R.color.red_200;

        if (this.color.equals("gradient_white")) resId = R.color.grey_700;

        if (this.color.equals("gradient_yellow")) resId = R.color.yellow_900;

        if (this.color.equals("solid_black")) resId = R.color.white;

        if (this.color.equals("solid_blue")) resId = R.color.blue_200;

        if (this.color.equals("solid_green")) resId = R.color.green_900;

        if (this.color.equals("solid_pink")) resId = R.color.purple_600;

        if (this.color.equals("solid_purple")) resId = R.color.pink_200;

        if (this.color.equals("solid_red")) resId = R.color.red_200;

        if (this.color.equals("solid_white")) resId = R.color.grey_800;

        if (this.color.equals("solid_yellow")) resId = R.color.yellow_900;

        return getColor(resId);
    }

    /**
     * Resolved ARGB title color. Black keys give grey_500, white keys grey_900, the other hues
     * their _500 shade, and unknown keys black.
     */
    public int getTitleTextColor() {

        int resId = R.color.black;

        if (this.color.equals("gradient_black")) resId = R.color.grey_500;

        if (this.color.equals("gradient_blue")) resId = R.color.blue_500;

        if (this.color.equals("gradient_green")) resId = R.color.green_500;

        if (this.color.equals("gradient_pink")) resId = R.color.pink_500;

        if (this.color.equals("gradient_purple")) resId = R.color.purple_500;

        if (this.color.equals("gradient_red")) resId = R.color.red_500;

        if (this.color.equals("gradient_white")) resId = R.color.grey_900;

        if (this.color.equals("gradient_yellow")) resId = R.color.yellow_500;

        if (this.color.equals("solid_black")) resId = R.color.grey_500;

        if (this.color.equals("solid_blue")) resId = R.color.blue_500;

        if (this.color.equals("solid_green")) resId = R.color.green_500;

        if (this.color.equals("solid_pink")) resId = R.color.pink_500;

        if (this.color.equals("solid_purple")) resId = R.color.purple_500;

        if (this.color.equals("solid_red")) resId = R.color.red_500;

        if (this.color.equals("solid_white")) resId = R.color.grey_900;

        if (this.color.equals("solid_yellow")) resId = R.color.yellow_500;

        return getColor(resId);

    }

    /**
     * Drawable ID for toolbar image and title backgrounds. Unknown keys fall back to
     * header_gradient_black, a header drawable rather than a toolbar one.
     */
    public int getToolBarBackground() {

        int resource = R.drawable.header_gradient_black;

        if (color.equals("gradient_black")) resource = R.drawable.toolbar_gradient_black;

        if (color.equals("gradient_blue")) resource = R.drawable.toolbar_gradient_blue;

        if (color.equals("gradient_green")) resource = R.drawable.toolbar_gradient_green;

        if (color.equals("gradient_pink")) resource = R.drawable.toolbar_gradient_pink;

        if (color.equals("gradient_purple")) resource = R.drawable.toolbar_gradient_purple;

        if (color.equals("gradient_red")) resource = R.drawable.toolbar_gradient_red;

        if (color.equals("gradient_white")) resource = R.drawable.toolbar_gradient_white;

        if (color.equals("gradient_yellow")) resource = R.drawable.toolbar_gradient_yellow;

        if (color.equals("solid_black")) resource = R.drawable.toolbar_solid_black;

        if (color.equals("solid_blue")) resource = R.drawable.toolbar_solid_blue;

        if (color.equals("solid_green")) resource = R.drawable.toolbar_solid_green;

        if (color.equals("solid_pink")) resource = R.drawable.toolbar_solid_pink;

        if (color.equals("solid_purple")) resource = R.drawable.toolbar_solid_purple;

        if (color.equals("solid_red")) resource = R.drawable.toolbar_solid_red;

        if (color.equals("solid_white")) resource = R.drawable.toolbar_solid_white;

        if (color.equals("solid_yellow")) resource = R.drawable.toolbar_solid_yellow;

        return resource;
    }

    /**
     * Follows getSpinnerBackground except for gradient_white and solid_white, which get the light
     * blue variant, and solid_yellow, which gets the light green one.
     */
    public int getTotalBackground() {

        int drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_black")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_blue")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_green")) drawable = R.drawable.button_gradient_light_yellow;

        if (color.equals("gradient_pink")) drawable = R.drawable.button_gradient_light_purple;

        if (color.equals("gradient_purple")) drawable = R.drawable.button_gradient_light_pink;

        if (color.equals("gradient_red")) drawable = R.drawable.button_gradient_light_white;

        if (color.equals("gradient_white")) drawable = R.drawable.button_gradient_light_blue;

        if (color.equals("gradient_yellow")) drawable = R.drawable.button_gradient_light_green;

        if (color.equals("solid_black")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_blue")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_green")) drawable = R.drawable.button_solid_light_yellow;

        if (color.equals("solid_pink")) drawable = R.drawable.button_solid_light_purple;

        if (color.equals("solid_purple")) drawable = R.drawable.button_solid_light_pink;

        if (color.equals("solid_red")) drawable = R.drawable.button_solid_light_white;

        if (color.equals("solid_white")) drawable = R.drawable.button_solid_light_blue;

        if (color.equals("solid_yellow")) drawable = R.drawable.button_solid_light_green;

        return drawable;
    }

    /**
     * Uses the same dark-text rule as getRowTextColor and getSpinnerTextColor.
     */
    public int getTotalTextColor() {

        int intColor = Color.BLACK;

        if (this.color.equals("gradient_white")) {

            intColor = darkBlack;

        } else if (this.color.equals("solid_white")) {

            intColor = darkBlack;
        }

        return intColor;
    }


    /**
     * Finds a button under the root and styles it as a standard button. The ID must exist under
     * the root, because the result is used without a null check.
     */
    public Button setButton(int id) {

        Button button = view.findViewById(id);

        button.setTextColor(getButtonTextColor());

        button.setBackgroundResource(getButtonBackground());

        // Padding is set after the background because setting a background resource can replace
        // the view's padding with the drawable's own padding. Here it is 5 dp on each side,
        // converted through getDP.
        button.setPadding(getDP(5), getDP(5), getDP(5), getDP(5));

        return button;

    }

    /**
     * Same as setButton but with wider sides: 20 dp left and right and 5 dp top and bottom, again
     * set after the background.
     */
    public Button setButtonDialog(int id) {

        Button button = view.findViewById(id);

        button.setTextColor(getButtonTextColor());

        button.setBackgroundResource(getButtonBackground());

        button.setPadding(getDP(20), getDP(5), getDP(20), getDP(5));

        return button;

    }

    /**
     * Number keys get the general text color over the normal cell drawable, while
     * setCalculatorButtonOperator gives operator keys the emphasized cell look.
     */
    public Button setCalculatorButtonNumber(int id) {

        Button button = view.findViewById(id);

        button.setTextColor(getTextColor());

        button.setBackgroundResource(getCellNormalResource());

        return button;

    }

    public Button setCalculatorButtonOperator(int id) {

        Button button = view.findViewById(id);

        button.setTextColor(getCellSundayTextColor());

        button.setBackgroundResource(getCellSundayResource());

        return button;

    }

    /**
     * Normal cell: row text color over the normal cell drawable. setCellSunday is its emphasized
     * counterpart.
     */
    public TextView setCellNormal(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getRowTextColor());

        textView.setBackgroundResource(getCellNormalResource());

        return textView;

    }

    public TextView setCellSunday(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getCellSundayTextColor());

        textView.setBackgroundResource(getCellSundayResource());

        return textView;

    }

    /**
     * Changes only the text color. Dialog checkboxes follow the dialog text rule, and
     * setCheckBoxNormal uses getTextColor.
     */
    public CheckBox setCheckBoxDialog(int id) {

        CheckBox checkBox = view.findViewById(id);

        checkBox.setTextColor(getDialogTextColor());

        return checkBox;

    }

    public CheckBox setCheckBoxNormal(int id) {

        CheckBox checkBox = view.findViewById(id);

        checkBox.setTextColor(getTextColor());

        return checkBox;

    }

    /**
     * Looks the ID up twice. When it is absent nothing happens, so this is safe to call on layouts
     * without the container. A view found under the ID must be a LinearLayout, or the assignment
     * throws ClassCastException.
     */
    public void setDialogLayout(int id) {

        if (view.findViewById(id) != null) {

            LinearLayout background = view.findViewById(id);

            background.setBackground(getDialogBackgroundDrawable());

        }

    }

    /**
     * RelativeLayout counterpart of setDialogLayout, with the same handling of an absent ID.
     */
    public void setDialogRelativeLayout(int id) {

        if (view.findViewById(id) != null) {

            RelativeLayout background = view.findViewById(id);

            background.setBackground(getDialogBackgroundDrawable());
        }

    }


    /**
     * Clears the scroll view's background so whatever lies behind it shows through. An absent ID
     * is ignored.
     */
    public void setDialogScrollView(int id) {

        if (view.findViewById(id) != null) {

            ScrollView background = view.findViewById(id);

            background.setBackgroundColor(Color.TRANSPARENT);

        }

    }

    /**
     * setEditText, setGridView and setListView apply no styling. The generic findViewById casts to
     * the declared return type and returns null when the ID is absent.
     */
    public EditText setEditText(int id) {

        return view.findViewById(id);

    }

    public GridView setGridView(int id) {

        return view.findViewById(id);
    }

    /**
     * Sets the header drawable as the image view's background and leaves the image content
     * unchanged.
     */
    public ImageView setHeaderImage(int id) {

        ImageView imageView = view.findViewById(id);

        imageView.setBackgroundResource(getHeaderBackgroundResource());

        return imageView;

    }

    /**
     * Uses the emphasized cell drawable as the background, not the header drawable.
     */
    public ImageButton setHeaderImageButton(int id) {

        ImageButton imageButton = view.findViewById(id);

        imageButton.setBackgroundResource(getCellSundayResource());

        return imageButton;

    }

    /**
     * Returns nothing and, unlike the dialog layout methods, does not check for a missing ID.
     */
    public void setHeaderRelativeLayout(int id) {

        RelativeLayout relativeLayout = view.findViewById(id);

        relativeLayout.setBackgroundResource(getHeaderBackgroundResource());

    }

    /**
     * Header text gets the header text color over the header drawable, so the text view paints its
     * own header band.
     */
    public TextView setHeaderText(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getHeaderTextColor());

        textView.setBackgroundResource(getHeaderBackgroundResource());

        return textView;

    }

    /**
     * Returns null when the ID is absent, so callers must check the result before using it.
     */
    public ImageButton setImageButton(int id) {

        ImageButton imageButton = null;

        if (view.findViewById(id) != null) {

            imageButton = view.findViewById(id);

            imageButton.setBackgroundResource(getCellSundayResource());

        }

        return imageButton;
    }

    /**
     * Same null-on-absent contract as setImageButton, but styled like a standard button, with 5 dp
     * padding applied after the background.
     */
    public ImageButton setImageButton2(int id) {

        ImageButton imageButton = null;

        if (view.findViewById(id) != null) {

            imageButton = view.findViewById(id);

            imageButton.setBackgroundResource(getButtonBackground());

            imageButton.setPadding(getDP(5), getDP(5), getDP(5), getDP(5));

        }

        return imageButton;
    }

    /**
     * Same styling as setImageButton, but without the presence check.
     */
    public ImageButton setImageButtonOperator(int id) {

        ImageButton imageButton = view.findViewById(id);

        imageButton.setBackgroundResource(getCellSundayResource());

        return imageButton;

    }

    /**
     * The background comes from getBackgroundColor, an R.color ID that setBackgroundResource
     * accepts. Returns null when the ID is absent.
     */
    public ImageView setImageDialog(int id) {

        ImageView image = null;

        if (view.findViewById(id) != null) {

            image = view.findViewById(id);

            image.setBackgroundResource(getBackgroundColor());
        }

        return image;
    }

    /**
     * Returns null when the ID is absent. Otherwise the theme's main background color fills the
     * layout.
     */
    public LinearLayout setLayoutMain(int id) {

        LinearLayout linearLayout = null;

        if (view.findViewById(id) != null) {

            linearLayout = view.findViewById(id);

            linearLayout.setBackgroundResource(getColorBackground());

        }

        return linearLayout;
    }

    public ListView setListView(int id) {

        return view.findViewById(id);

    }

    /**
     * Saves the key with apply, which updates the in-memory preferences at once and writes to disk
     * in the background, then switches this instance. Invalidating only schedules a redraw, so
     * colors and backgrounds already set stay until the set methods run again. Other instances
     * keep their old key until their update is called.
     */
    public void setNewTheme(String color) {

        preferences.edit().putString("color_app", color).apply();

        this.color = color;

        view.invalidate();

    }

    /**
     * Colors the label and the bar by the share of the budget spent. Below 70 percent is green, 70
     * to 90 is yellow, above 90 is orange, and at or over budget is red. For example, 75 of 100 is
     * yellow, 90 of 100 is yellow, 95 of 100 is orange, and 100 of 100 is red.
     */
    public void setProgressBudget(TextView budgetSpent, ProgressBar budgetProgressBar, double spent, double budget) {

        // Truncated toward zero because the progress bar counts whole units, so 99.9 spent becomes
        // 99.
        int spentTrunc = (int) spent;

        int budgetTrunc = (int) budget;

        // With a zero budget this division gives infinity or NaN. However, spent < budget is then
        // false for any spent of zero or more, so the red branch runs.
        double percentageDisplayVal = spent / budget * 100;

        String color = "green";

        int textColor;

        if (spent < budget) {

            // The 90 percent boundary is yellow because this test runs before the orange one. A
            // value such as 69.9 skips both tests and stays green.
            if (percentageDisplayVal >= 70 && percentageDisplayVal <= 90) {

                color = "yellow";

                textColor = R.color.yellow_700;

            } else if (percentageDisplayVal >= 90 && percentageDisplayVal <= 100) {

                color = "orange";

                textColor = R.color.orange_700;

            } else {

                color = "green";

                textColor = R.color.green_700;

            }

        } else {

            // Reached when spent equals or exceeds the budget, or when either value is NaN.
            color = "red";

            textColor = R.color.red_700;

        }

        // textColor holds an R.color ID and is resolved here. Each branch above assigns it, so it
        // is always set at this point.
        budgetSpent.setTextColor(context.getResources().getColor(textColor));

        // The level name chosen above selects one of four progress drawables through
        // getProgressBarResource.
        Drawable progressBarDrawable = context.getResources().getDrawable(getProgressBarResource(color));

        // Captures the current drawable's bounds before the swap so the new drawable is given the
        // same drawing area.
        Rect bounds = budgetProgressBar.getProgressDrawable().getBounds();

        budgetProgressBar.setProgressDrawable(progressBarDrawable);

        budgetProgressBar.getProgressDrawable().setBounds(bounds);

        // Max is set before progress because setProgress clamps to the current max. When spent
        // exceeds the budget, the bar is clamped to full, and a negative spent clamps to zero.
        budgetProgressBar.setMax(budgetTrunc);

        budgetProgressBar.setProgress(spentTrunc);

    }

    /**
     * Swaps a progress bar's drawable for any resource while keeping its bounds, as
     * setProgressBudget does. The ID must exist under the root.
     */
    public ProgressBar setProgressDrawable(int idProgressBar, int resourceBackground) {

        ProgressBar budgetProgressBar = view.findViewById(idProgressBar);

        Drawable progressBarDrawable = context.getResources().getDrawable(resourceBackground);

        Rect bounds = budgetProgressBar.getProgressDrawable().getBounds();

        budgetProgressBar.setProgressDrawable(progressBarDrawable);

        budgetProgressBar.getProgressDrawable().setBounds(bounds);

        return budgetProgressBar;

    }

    /**
     * Sets only the dialog text color and returns nothing, so callers must look the button up
     * themselves if they need it.
     */
    public void setRadioButtonDialog(int id) {

        RadioButton radioButton = view.findViewById(id);

        radioButton.setTextColor(getDialogTextColor());

    }

    /**
     * Attaches a new vertical LinearLayoutManager built from the stored context on each call,
     * replacing any manager set before.
     */
    public RecyclerView setRecyclerView(int id) {

        RecyclerView recyclerView = view.findViewById(id);

        LinearLayoutManager linearLayout = new LinearLayoutManager(context);

        recyclerView.setLayoutManager(linearLayout);

        return recyclerView;

    }

    /**
     * RelativeLayout counterpart of setLayoutMain, but it returns nothing.
     */
    public void setRelativeLayoutMain(int id) {

        if (view.findViewById(id) != null) {

            RelativeLayout relativeLayout = view.findViewById(id);

            relativeLayout.setBackgroundResource(getColorBackground());

        }

    }

    /**
     * Returns null when the ID is absent. Otherwise the row drawable becomes the background.
     */
    public FrameLayout setRowFrameLayout(int id) {

        FrameLayout frame = null;

        if (view.findViewById(id) != null) {

            frame = view.findViewById(id);

            frame.setBackgroundResource(getRowBackgroundResource());

        }

        return frame;
    }

    /**
     * Unlike setRowFrameLayout, there is no presence check.
     */
    public LinearLayout setRowLayout(int id) {

        LinearLayout linearLayout = view.findViewById(id);

        linearLayout.setBackgroundResource(getRowBackgroundResource());

        return linearLayout;
    }

    public void setRowRelativeLayout(int id) {

        RelativeLayout relativeLayout = view.findViewById(id);

        relativeLayout.setBackgroundResource(getRowBackgroundResource());

    }

    /**
     * Sets both the text color and the row background, so the text view paints its own row band.
     */
    public TextView setRowText(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getRowTextColor());

        textView.setBackgroundResource(getRowBackgroundResource());

        return textView;

    }

    /**
     * Changes only the text color and keeps the background from the layout.
     */
    public TextView setRowTextDiscrete(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getRowTextDiscreteColor());

        return textView;

    }

    /**
     * Applies the main background color to a scroll view, and ignores an absent ID.
     */
    public void setScrollMain(int id) {

        if (view.findViewById(id) != null) {

            ScrollView scrollView = view.findViewById(id);

            scrollView.setBackgroundResource(getColorBackground());

        }

    }

    /**
     * Resource ID 0 removes the background. This overload searches the given dialog instead of the
     * stored root.
     */
    public TextView setSelector(Dialog dialog, int id) {

        TextView item = dialog.findViewById(id);

        item.setBackgroundResource(0);

        return item;

    }

    /**
     * The parameter shadows the field, so this overload searches the view passed in rather than
     * the stored root.
     */
    public TextView setSelector(View view, int id) {

        TextView item = view.findViewById(id);

        item.setBackgroundResource(0);

        return item;

    }

    /**
     * Spinner-style button: dark text over a light button drawable, with no padding change.
     */
    public Button setSpinner(int id) {

        Button button = view.findViewById(id);

        button.setTextColor(getSpinnerTextColor());

        button.setBackgroundResource(getSpinnerBackground());

        return button;

    }

    /**
     * Applies the dialog text color only and leaves the background as it is.
     */
    public TextView setTextDialog(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getDialogTextColor());

        return textView;

    }

    /**
     * Applies the general text color only.
     */
    public TextView setTextView(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getTextColor());

        return textView;

    }


    /**
     * The title gets the header text color over the theme's background R.color. Returns null when
     * the ID is absent.
     */
    public TextView setTitleDialog(int id) {

        TextView title = null;

        if (view.findViewById(id) != null) {

            title = view.findViewById(id);

            title.setTextColor(getHeaderTextColor());

            title.setBackgroundResource(getBackgroundColor());

        }

        return title;

    }

    /**
     * Sets both the image, black or white by theme, and the toolbar drawable as the background.
     */
    public ImageButton setToolbarImage(int id) {

        ImageButton imageButton = view.findViewById(id);

        imageButton.setImageResource(getImageToolBar());

        imageButton.setBackgroundResource(getToolBarBackground());

        return imageButton;
    }

    /**
     * Toolbar title: header text color over the toolbar drawable.
     */
    public TextView setToolbarTitle(int id) {

        TextView title = view.findViewById(id);

        title.setTextColor(getHeaderTextColor());

        title.setBackgroundResource(getToolBarBackground());

        return title;
    }

    /**
     * Total text: dark text over the total drawable.
     */
    public TextView setTotalText(int id) {

        TextView textView = view.findViewById(id);

        textView.setTextColor(getTotalTextColor());

        textView.setBackgroundResource(getTotalBackground());

        return textView;

    }

    /**
     * Rereads the saved key so this instance follows a change made through another instance's
     * setNewTheme. As there, views already styled change only after the set methods run again.
     */
    public void update() {

        // Uses the same default as the constructor, so a removed entry reverts to gradient_black.
        color = preferences.getString("color_app", "gradient_black");

        view.invalidate();

    }

}
