/*
 * Wraps the app's assets in a Resources subclass that lets per-resource color preferences override
 * stored colors. Each getColor and getColorStateList variant asks ThemePreferences for the
 * resource id first and falls back to the stored value. Each getDrawable variant checks a fixed
 * set of drawable ids and builds a recolored replacement for them. obtainAttributes patches a
 * reflected color into certain two-attribute lookups.
 */
package com.zenmevia.android.theme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.android.theme.view.NonColorableDrawable;
import com.zenmevia.android.theme.view.TintingDrawable;

import java.lang.reflect.Field;

public class CustomResources extends Resources {

    /**
     * Used for ThemePreferences lookups and for resolving the theme's disabledAlpha.
     */
    private final Context context;

    public CustomResources(Context context, DisplayMetrics metrics, Configuration config) {
        super(context.getAssets(), metrics, config);
        this.context = context;
    }

    /**
     * Called only after shouldInterceptDrawable has matched, so the final else handles
     * ic_menu_more_overflow alone.
     */
    @SuppressWarnings("boxing")
    @SuppressLint("NewApi")
    private Drawable getInterceptedDrawable(int id) {
        Log.d("mysms:Themes", "getInterceptedDrawable() = " + getResourceEntryName(id));

        if (id == R.drawable.contextual_actionbar_background) {
            // getColor here is this class's override, so a saved preference for
            // actionbar_background_color takes effect.
            return new ColorDrawable(getColor(R.color.actionbar_background_color));
        } else if (id == R.drawable.dummy_separator_line_callback) {
            return new ColorDrawable(ThemePreferences.getColor(context, null, R.color.separator_color_callback));
        } else if (id == R.drawable.edittext_activated_mtrl_alpha || id == R.drawable.edittext_default_mtrl_alpha) {
            Drawable d = super.getDrawable(id, null);
            // The drawable is colored with the primary text color using SRC_ATOP, then wrapped in
            // NonColorableDrawable.
            d.setColorFilter(new PorterDuffColorFilter(getColor(R.color.primary_text_color), PorterDuff.Mode.SRC_ATOP));
            return new NonColorableDrawable(d);
        } else if (id == R.drawable.abc_btn_check_to_on_mtrl_000 || id == R.drawable.abc_btn_check_to_on_mtrl_015) {
            return retrieveCheckboxDrawable(super.getDrawable(id, null));
        } else {
            return ThemeUtil.getTintDrawable(super.getDrawable(id, null), getColor(R.color.actionbar_title_color));
        }
    }

    /**
     * Tints the checkbox animation frames through a state list built from the theme's text colors.
     */
    private Drawable retrieveCheckboxDrawable(Drawable checkbox) {
        final int color = getColor(R.color.primary_text_color);
        final int colorControlActivated = getColor(R.color.tertiary_text_color);
        final int colorControlNormal = getColor(R.color.secondary_text_color);

        // Retrieve the theme's disabled alpha.
        final TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true);
        final float disabledAlpha = value.getFloat();
        // Keeps the RGB of the primary text color and scales its alpha by disabledAlpha. For
        // example, 0xFF202020 with a disabledAlpha of 0.5 gives round(255 × 0.5) = 128, so the
        // result is 0x80202020.
        final int colorEnabled = (Math.round(Color.alpha(color) * disabledAlpha) << 24) | (color & 0x00ffffff);

        // mutate() is needed so the tint does not reach other users of the same drawable's shared
        // state.
        checkbox.mutate();
        // Rows are tried in order and the first match wins, so a disabled checked box gets the
        // disabled color. Any of the five active states gets the tertiary color, and the last row
        // supplies the secondary color.
        ColorStateList stateList = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_focused},
                new int[]{android.R.attr.state_activated},
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_selected},
                new int[]{0}
        }, new int[]{
                colorEnabled,
                colorControlActivated,
                colorControlActivated,
                colorControlActivated,
                colorControlActivated,
                colorControlActivated,
                colorControlNormal
        });

        return new TintingDrawable(checkbox, stateList);
    }

    /**
     * Lists the only ids that the four getDrawable variants replace. Any id added here also needs
     * a branch in getInterceptedDrawable.
     */
    private boolean shouldInterceptDrawable(int id) {
        return id == R.drawable.contextual_actionbar_background || id == R.drawable.ic_menu_more_overflow
                || id == R.drawable.dummy_separator_line_callback || id == R.drawable.edittext_activated_mtrl_alpha
                || id == R.drawable.edittext_default_mtrl_alpha || id == R.drawable.abc_btn_check_to_on_mtrl_000
                || id == R.drawable.abc_btn_check_to_on_mtrl_015;
    }

    @SuppressWarnings("boxing")
    @Override
    public int getColor(int id, Theme theme) {
        // The theme argument is not used, and the stored color is read with a null theme.
        Integer color = ThemePreferences.getColor(context, null, id);
        if (color != null) {
            return color;
        }

        return super.getColor(id, null);
    }

    @SuppressWarnings("boxing")
    @Override
    public ColorStateList getColorStateList(int id, Theme theme) {
        Integer color = ThemePreferences.getColor(context, null, id);
        if (color != null) {
            // A preference becomes one color for all states, in place of the stored list's
            // per-state colors.
            return ColorStateList.valueOf(color);
        }

        return super.getColorStateList(id, null);
    }

    @Override
    public Drawable getDrawable(int id, Theme theme) {
        if (shouldInterceptDrawable(id)) {
            return getInterceptedDrawable(id);
        }
        // Ids that are not intercepted keep the caller's theme, unlike the color overrides.
        return super.getDrawable(id, theme);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density) {
        if (shouldInterceptDrawable(id)) {
            return getInterceptedDrawable(id);
        }
        return super.getDrawableForDensity(id, density);
    }

    @Override
    public TypedArray obtainAttributes(AttributeSet set, int[] attrs) {
        TypedArray ta = super.obtainAttributes(set, attrs);
        // Applies only to an attribute array of exactly two entries that starts with
        // android:color. Every other call returns the array unchanged.
        if ((attrs.length == 2) && (attrs[0] == android.R.attr.color)) {
            int resId = ta.getResourceId(0, 0);
            if (resId != 0) {
                Integer color = ThemePreferences.getColor(context, null, resId);
                if (color != null) {
                    try {
                        // Writes the preferred color into slot 1 of the array's private data. If
                        // reflection fails, the original value stays.
                        Field f = TypedArray.class.getDeclaredField("mData");
                        f.setAccessible(true);
                        int[] data = (int[]) f.get(ta);
                        // set values
                        data[1] = color;
                    } catch (Exception e) {
                        // cannot do anything..
                    }
                }
            }

            return ta;
        } else {
            return ta;
        }
    }

    @SuppressWarnings("boxing")
    @Override
    public int getColor(int id) {
        Integer color = ThemePreferences.getColor(context, null, id);
        if (color != null) {
            return color;
        }

        return super.getColor(id);
    }

    @SuppressWarnings("boxing")
    @Override
    public ColorStateList getColorStateList(int id) {
        Integer color = ThemePreferences.getColor(context, null, id);
        if (color != null) {
            return ColorStateList.valueOf(color);
        }

        return super.getColorStateList(id);
    }

    @Override
    public Drawable getDrawable(int id) {
        if (shouldInterceptDrawable(id)) {
            return getInterceptedDrawable(id);
        }
        return super.getDrawable(id);
    }

    @Override
    public Drawable getDrawableForDensity(int id, int density, Theme theme) {
        if (shouldInterceptDrawable(id)) {
            return getInterceptedDrawable(id);
        }
        return super.getDrawableForDensity(id, density, theme);
    }
}
