/*
 * Reads and writes theme state in two kinds of SharedPreferences. The app's default preferences
 * hold the active theme id, name, parent and font size. Per-theme "theme_colors_<theme>" files and
 * one shared "theme_colors" file hold color and flag overrides, and a null theme selects the
 * shared file. getColor maps a color resource id to a stored name through ThemeUtil, migrates
 * values saved under old numeric keys, and computes a few callback colors on the fly. Every write
 * uses commit, so it finishes before the method returns.
 */
package com.zenmevia.android.theme;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.zenmevia.android.theme.util.ThemeUtil;

public class ThemePreferences {
    
    /**
     * Cache for the shared "theme_colors" file, filled on the first null-theme lookup.
     */
    private static SharedPreferences preferenceThemeColors;
    
    public static String getActiveTheme(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("theme_active", null);
    }
    
    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getBoolean(context, null, key, defaultValue);
    }
    
    /**
     * Passes a null theme, so it reads the shared "theme_colors" file.
     */
    public static Integer getColor(Context context, int id) {
        return getColor(context, null, id);
    }
    
    /**
     * Stored as text. Returns -1 when nothing is stored, and Integer.parseInt throws
     * NumberFormatException if the stored text is not a whole number.
     */
    public static int getFontSize(Context context) {
        String fontSize = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "font_size", "-1");
        return Integer.parseInt(fontSize);
    }
    
    /**
     * Scans the values array and returns the entry at the same index, so the two resource arrays
     * must stay aligned. A size that matches no value falls back to entries[1]. Example: if values
     * were "1","2","3" and fontSize 3, the loop returns entries[2].
     */
    public static String getFontSizeSummaryText(Context context, int fontSize) {
        String[] entries = context.getResources().getStringArray(R.array.preference_font_size_entries);
        String[] values = context.getResources().getStringArray(R.array.preference_font_size_values);
        int index = 0;
        
        for (String value : values) {
            if (Integer.valueOf(value) == Integer.valueOf(fontSize)) {
                return entries[index];
            }
            
            index++;
        }
        
        return entries[1];
    }
    
    public static String getName(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("name", null);
    }
    
    public static String getParentTheme(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getString("theme_parent", null);
    }
    
    /**
     * A named theme opens its own private file on each call. A null theme returns the cached
     * shared file, opened once from the first context passed in.
     */
    public static SharedPreferences getPreferences(Context context, String theme) {
        if (theme != null) {
            return context.getSharedPreferences("theme_colors_" + theme, 
                    Context.MODE_PRIVATE);
        } else {
            if (preferenceThemeColors == null) {
                preferenceThemeColors = context.getSharedPreferences(
                        "theme_colors", Context.MODE_PRIVATE);
            }
            
            return preferenceThemeColors;
        }
    }
    
    /**
     * Listeners attach to the default preferences only. They see changes to the active theme,
     * name, parent and font size, but not writes to the theme_colors files.
     */
    public static void registerOnSharedPreferenceChangeListener(Context context,
            OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(
                onSharedPreferenceChangeListener);
    }
    
    /**
     * Removes every key in the selected file. With a null theme, this wipes all overrides and
     * flags in the shared file.
     */
    public static void resetThemePreferences(Context context, String theme) {
        Editor themeEditor = ThemePreferences.getPreferences(context, theme).edit();
        themeEditor.clear();
        themeEditor.commit();
    }
    
    public static void setActiveTheme(Context context, String theme) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("theme_active", theme);
        editor.commit();
    }
    
    public static void setBoolean(Context context, String theme, String key, boolean value) {
        Editor themeEditor = ThemePreferences.getPreferences(context, theme).edit();
        themeEditor.putBoolean(key, value);
        themeEditor.commit();
    }
    
    /**
     * getColor looks up names from ThemeUtil.getColorNameForId, so callers must pass that same
     * name here for the value to be read back.
     */
    public static void setColor(Context context, String theme, String key, int value) {
        Editor themeEditor = ThemePreferences.getPreferences(context, theme).edit();
        themeEditor.putInt(key, value);
        themeEditor.commit();
    }

    public static void setFontSize(Context context, int fontSize) {
        Editor mainEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        mainEditor.putString("font_size", Integer.toString(fontSize));
        mainEditor.commit();
    }
    
    public static void setName(Context context, String name) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("name", name);
        editor.commit();
    }
    
    public static void setParentTheme(Context context, String theme) {
        Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("theme_parent", theme);
        editor.commit();
    }
    
    /**
     * The item index is the font size minus one. A stored 2 checks the second item, and tapping
     * the third item (index 2) stores 3 and closes the dialog. The cancel-labeled button has no
     * listener, so it just dismisses and leaves the size unchanged.
     */
    public static void showFontSizeDialog(final Context context) {
        CharSequence[] items = { context.getString(R.string.preference_font_size_small),
                context.getString(R.string.preference_font_size_medium),
                context.getString(R.string.preference_font_size_large)
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.preference_font_size_title);
        builder.setSingleChoiceItems(items, getFontSize(context) - 1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                ThemePreferences.setFontSize(context, item + 1);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.cancel, null);
        builder.create().show();
    }
    
    public static void unregisterOnSharedPreferenceChangeListener(Context context,
            OnSharedPreferenceChangeListener onSharedPreferenceChangeListener) {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(
                onSharedPreferenceChangeListener);
    }
    
    public static boolean getBoolean(Context context, String theme, String key, boolean defaultValue) {
        return getPreferences(context, theme).getBoolean(key, defaultValue);
    }
    
    /**
     * Three outcomes: a value stored under the color's name, a value migrated from its old numeric
     * key, or a computed color for ids that have no stored name.
     */
    public static Integer getColor(Context context, String theme, int id) {
        String key = ThemeUtil.getColorNameForId(id);
        
        if (key != null) {
            SharedPreferences sharedPreferences = getPreferences(context, theme);
            
            // contains is checked first because getInt's fallback of 0 could not be told apart
            // from a stored 0.
            if (sharedPreferences.contains(key)) {
                return sharedPreferences.getInt(key, 0);
            }
            
            // old versions of the preferences use the R.color.X id as keys, new version uses theme color names as keys
            // so look also for the old key and migrate to the new key if it exists
            int deprecatedColorId = ThemeUtil.mapNewIdWithDeprecatedColorId(id);
            
            // A deprecated id of 0 means there is no old key. The old value is copied under the
            // new name and committed, so later calls hit the first branch. The old key is left in
            // place.
            if (deprecatedColorId != 0 && sharedPreferences.contains(String.valueOf(deprecatedColorId))) {
                int value = sharedPreferences.getInt(String.valueOf(deprecatedColorId), 0);
                
                Editor editor = sharedPreferences.edit();
                editor.putInt(key, value);
                editor.commit();
                
                return value;
            }
        } else {
            // callback color ids are computed dynamically and not stored in shared preferences
            if (id == R.color.separator_color_callback) {
                // Chosen only by whether the active theme id is "1". No stored override is
                // consulted.
                if ("1".equals(ThemePreferences.getActiveTheme(context))) {
                    return Color.parseColor("#c03e3e3e");
                } else {
                    return Color.parseColor("#80e6e6e6");
                }
            } else if (id == R.color.secondary_color_focused_callback) {
                // Brightens the secondary color resource by scaling its HSV value by 1.1, e.g. 0.5
                // becomes 0.55, and forces full opacity. Stored overrides are not consulted.
                int secondaryColor = context.getResources().getColor(R.color.secondary_color);
                float [] hsv = new float[3];
                Color.colorToHSV(secondaryColor, hsv);
                hsv[2] = (float) (hsv[2] * 1.1);
                
                return Color.HSVToColor(255, hsv);
            } else if (id == R.color.secondary_color_pressed_callback) {
                // Darkens the same way with a factor of 0.9, e.g. 0.5 becomes 0.45.
                int secondaryColor = context.getResources().getColor(R.color.secondary_color);
                float [] hsv = new float[3];
                Color.colorToHSV(secondaryColor, hsv);
                hsv[2] = (float) (hsv[2] * 0.9);
                
                return Color.HSVToColor(255, hsv);
            }
        }
        
        // Reached for a known name with no stored or migrated value, or for any other id without a
        // name.
        return null;
    }
}
