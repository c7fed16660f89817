package mic.app.gastosdiarios_clasico.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import mic.app.gastosdiarios_clasico.R;
import mic.app.gastosdiarios_clasico.models.ModelIcon;
import mic.app.gastosdiarios_clasico.models.Section;

/**
 * Icons of accounts and categories. An icon name (the "icon" column) is the name of its drawable:
 * the free account icons are "cash" and the drawables "acc_*", the free category icons
 * "symbol_10" and "cat_*", and a purchased pack P (see RequestPurchasedIcons) the drawables
 * "pack_P_*". A name without a drawable shows acc_cards for an account and category_empty for a
 * category.
 */
public class IconFactory {

    private static final String TAG = "ICON_FACTORY";
    private static final Map<String, Integer> DRAWABLES = getDrawables();

    private SharedPreferences preferences;

    public IconFactory(Context context) {
        preferences = new Function(context).getSharedPreferences();
    }

    public int getAccountResource(String iconName) {
        Integer resource = DRAWABLES.get(iconName);
        return resource == null ? R.drawable.acc_cards : resource;
    }

    public int getCategoryResource(String iconName) {
        Integer resource = DRAWABLES.get(iconName);
        return resource == null ? R.drawable.category_empty : resource;
    }

    // Primero el icono que reciben por defecto: "cash" las cuentas, "symbol_10" las categorías
    public List<ModelIcon> getListAccountModel() {
        return getIcons("acc_", "cash");
    }

    public List<ModelIcon> getListCategoryModel() {
        return getIcons("cat_", "symbol_10");
    }

    // Una sección por cada paquete comprado
    public List<Section> getSectionsFromPurchasedPacks() {
        List<Section> sections = new ArrayList<>();
        for (String pack : new TreeSet<>(preferences.getStringSet("purchased_packs", Collections.emptySet()))) {
            sections.add(new Section(pack, getIcons("pack_" + pack + "_")));
        }
        return sections;
    }

    private List<ModelIcon> getIcons(String prefix, String... defaults) {
        List<ModelIcon> list = new ArrayList<>();
        for (String name : defaults) {
            list.add(new ModelIcon(name, DRAWABLES.get(name)));
        }
        for (Map.Entry<String, Integer> entry : DRAWABLES.entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                list.add(new ModelIcon(entry.getKey(), entry.getValue()));
            }
        }
        return list;
    }

    private static Map<String, Integer> getDrawables() {
        Map<String, Integer> drawables = new TreeMap<>();
        for (Field field : R.drawable.class.getFields()) {
            try {
                drawables.put(field.getName(), field.getInt(null));
            } catch (IllegalAccessException e) {
                Log.i(TAG, "Error: " + e.getMessage());
            }
        }
        return drawables;
    }
}
