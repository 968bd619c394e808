/*
 * Static helpers that recolor views, drawables and bitmaps for the active theme, and that map
 * color resource ids to the preference keys theme colors are saved under. Most view helpers end in
 * getTintDrawable(Drawable, int), which mutates a drawable and puts a SRC_ATOP color filter on it.
 * The Context overload first asks ThemePreferences for a user color and falls back to the resource
 * color only when holoDefault is true. overrideThemeColor saves a chosen color and also derives
 * and saves one companion color through darkenColor or the fixed-alpha getAlphaColor. The class
 * keeps no state of its own, so its methods can be called in any order.
 */
package com.zenmevia.android.theme.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.activity.ToolbarActivity;

import java.lang.reflect.Field;

public class ThemeUtil {

    /**
     * Scales only the HSV value by 0.8, so a color with value 1.0 comes back at 0.8 with hue and
     * saturation unchanged. Color.HSVToColor(float[]) returns an opaque color, so any input alpha
     * is dropped.
     */
    public static int darkenColor(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Tints the search view's child icons and plate with the actionbar_title_color resource, read
     * straight from resources and not from ThemePreferences. Each child is looked up by id and may
     * be missing, so each is null-checked on its own and a missing one is skipped.
     */
    public static void themeSearchView(final Context context, final View view) {

        if (view == null) {
            return;
        }

        final ImageView searchButton = (ImageView) view.findViewById(R.id.search_button);
        final ImageView goButton = (ImageView) view.findViewById(R.id.search_go_btn);
        final ImageView closeButton = (ImageView) view.findViewById(R.id.search_close_btn);
        final ImageView voiceButton = (ImageView) view.findViewById(R.id.search_voice_btn);
        final ImageView magIcon = (ImageView) view.findViewById(R.id.search_mag_icon);
        final LinearLayout searchPlateView = (LinearLayout) view.findViewById(R.id.search_plate);
        // Text
        final SearchView.SearchAutoComplete searchEditText = ((SearchView.SearchAutoComplete) view.findViewById(R.id.search_src_text));

        if (searchButton != null) {
            searchButton.setImageDrawable(getTintDrawable(searchButton.getDrawable(), context.getResources().getColor(
                R.color.actionbar_title_color)));
        }
        if (goButton != null) {
            goButton.setImageDrawable(getTintDrawable(goButton.getDrawable(), context.getResources().getColor(
                R.color.actionbar_title_color)));
        }
        if (closeButton != null) {
            closeButton.setImageDrawable(getTintDrawable(closeButton.getDrawable(), context.getResources().getColor(
                R.color.actionbar_title_color)));
        }
        if (voiceButton != null) {
            voiceButton.setImageDrawable(getTintDrawable(voiceButton.getDrawable(), context.getResources().getColor(
                R.color.actionbar_title_color)));
        }
        if (magIcon != null) {
            magIcon.setImageDrawable(getTintDrawable(magIcon.getDrawable(), context.getResources().getColor(
                R.color.actionbar_title_color)));
        }

        if (searchPlateView != null) {
            // The plate background is replaced first, so the tint below is applied to the
            // abc_textfield_search_material drawable rather than to whatever background the plate
            // had before.
            searchPlateView.setBackgroundResource(R.drawable.abc_textfield_search_material);

            searchPlateView.setBackgroundDrawable(getTintDrawable(searchPlateView.getBackground(), context.getResources().getColor(
                R.color.actionbar_title_color)));
        }

        // All reflective steps share one catch: the first one that fails skips the rest and prints
        // the stack trace, while the tinting done above stays in place.
        try {
            // Search Hint Icon
            final Class<?> clazz = Class.forName("android.widget.SearchView$SearchAutoComplete");
            // Three spaces give the span a middle character to replace, so the icon sits between
            // two blank characters in the hint.
            final SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
            Drawable searchHintIcon = context.getResources().getDrawable(R.drawable.ab_action_search);

            searchHintIcon = getTintDrawable(searchHintIcon, context.getResources().getColor(R.color.actionbar_title_color));

            final float textSize = (Float) clazz.getMethod("getTextSize").invoke(searchEditText);
            // The hint icon is 1.5 times the field's text size, e.g. 16 px text gives a 24 by 24
            // px icon.
            final int size = (int) (1.5 * textSize);
            searchHintIcon.setBounds(0, 0, size, size);
            ssb.setSpan(new ImageSpan(searchHintIcon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            clazz.getMethod("setHint", CharSequence.class).invoke(searchEditText, ssb);

            // Cursor
            final Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
            f.setAccessible(true);
            f.set(searchEditText, R.drawable.text_cursor_material);
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same result as themeToolBar, but it resolves colors through LibApp.getContext() instead of
     * the activity's resources. When colored is false the status bar becomes transparent.
     */
    public static void themeToolBarDefault(ToolbarActivity activity, boolean colored) {
        View toolbar = activity.getToolbar();
        if (toolbar != null) {
            toolbar.setBackgroundColor(LibApp.getContext().getResources().getColor(R.color.actionbar_background_color));
        }

        Window window = activity.getWindow();
        window.setStatusBarColor(colored ? LibApp.getContext().getResources().getColor(R.color.status_bar_color) : LibApp.getContext().getResources().getColor(android.R.color.transparent));
    }

    /**
     * A missing theme id or the id "6" falls back to theme "0" before the theme is looked up.
     */
    public static void resetActiveTheme(Context context) {
        String themeId = ThemePreferences.getActiveTheme(context);
        if (themeId == null || themeId.equals("6")) {
            themeId = "0";
        }
        MysmsTheme theme = MysmsTheme.getThemeFromId(context, themeId);
        // reset preferences but don't alter bubbles
        boolean bubble = ThemePreferences.getBoolean(context, "message_list_bubble", theme.getMessageListBubble(context));
        ThemePreferences.resetThemePreferences(context, null);
        theme.setMessageListBubble(bubble);
        theme.activateTheme(context);
        // Written last, after activateTheme, and under the theme id, so the preserved bubble
        // setting is the last value stored.
        ThemePreferences.setBoolean(context, themeId, "message_list_bubble", bubble);
    }

    /**
     * Failures are only logged at debug level, so a menu that can't be tinted still shows with its
     * original icons.
     */
    public static void themeMenuItems(Activity activity, Menu menu) {
        if (menu != null) {
            try {
                tintMenuIcons(activity, menu, R.color.actionbar_title_color);
            } catch (Exception e) {
                Log.d("mysms", "theme menu items failed", e);
            }
        }
    }

    /**
     * Passes holoDefault false, so an icon is tinted only when ThemePreferences holds a user color
     * for resId; otherwise it keeps its own colors. Items without an icon are skipped.
     */
    public static void tintMenuIcons(Context context, Menu menu, int resId) {
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                Drawable drawable = menuItem.getIcon();
                if (drawable != null) {
                    menuItem.setIcon(getTintDrawable(context, drawable, resId, false));
                }
            }
        }
    }

    /**
     * Toolbar background always takes actionbar_background_color. The status bar takes
     * status_bar_color when colored is true and transparent otherwise.
     */
    public static void themeToolBar(ToolbarActivity activity, boolean colored) {
        View toolbar = activity.getToolbar();
        if (toolbar != null) {
            toolbar.setBackgroundColor(activity.getResources().getColor(R.color.actionbar_background_color));
        }

        Window window = activity.getWindow();
        window.setStatusBarColor(colored ? activity.getResources().getColor(R.color.status_bar_color) : activity.getResources().getColor(android.R.color.transparent));
    }

    /*
     * Theme toolbar that gets created late
     */
    public static void themeToolBarLate(ToolbarActivity activity) {
        // Reads Toolbar's private mNavButtonView by reflection, which only works once the
        // navigation button exists. getDeclaredField looks only at fields declared on the exact
        // runtime class. A missing field, a null button or any other exception is caught and
        // logged.
        Toolbar toolbar = activity.getToolbar();

        if (toolbar != null) {
            try {
                Class<?> clazz = toolbar.getClass();
                Field navButtonField = clazz.getDeclaredField("mNavButtonView");
                navButtonField.setAccessible(true);
                ImageButton navButton = (ImageButton) navButtonField.get(toolbar);
                if (navButton.getDrawable() != null) {
                    // holoDefault is true here, so the button is tinted with the resource color
                    // even when the user set no override.
                    navButton.setImageDrawable(getTintDrawable(activity, navButton.getDrawable(), R.color.actionbar_title_color, true));
                    navButtonField.set(toolbar, navButton);
                }
            } catch (Exception e) {
                Log.d("mysms", "theming nav button failed", e);
            }
        }
    }

    public static Drawable createPressedDrawable(final Context context) {
        // mutate() is called before tinting so the color filter stays on this copy and does not
        // show on other uses of the same drawable resource.
        Drawable drawable = context.getResources().getDrawable(R.drawable.list_selected_holo_light).mutate();
        drawable = getTintDrawable(context, drawable, R.color.secondary_color, true);

        // StateListDrawable uses the first state that matches. The pressed state must come first,
        // because the empty state list after it matches every state.
        final StateListDrawable list = new StateListDrawable();
        list.addState(new int[] { android.R.attr.state_pressed }, drawable);
        list.addState(new int[] {}, new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        return list;
    }

    /**
     * Returns the same drawable untinted when there is no stored color and holoDefault is false.
     * Otherwise the stored color wins over the resource color.
     */
    public static Drawable getTintDrawable(Context context, Drawable drawable, final int resId,
            boolean holoDefault) {
        Integer color = ThemePreferences.getColor(context, resId);
        if (color == null && holoDefault) {
            color = context.getResources().getColor(resId);
        }
        if (color != null) {
            drawable = ThemeUtil.getTintDrawable(drawable, color);
        }

        return drawable;
    }

    /**
     * Draws an opaque disc, then draws the bitmap with SRC_IN so its pixels are kept only where
     * the disc is. Only the disc's alpha matters, not its 0xff424242 color. Center and radius use
     * integer halves of the width, so a 100 by 60 bitmap gets radius 50 around (50, 30) and the
     * circle is cut off at the top and bottom edges.
     */
    public static Bitmap createRoundBitmap(final Bitmap bitmap) {

        if (bitmap == null) {
            return null;
        }

        final Bitmap outputBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(outputBitmap);

        final Paint paint = new Paint();
        final Rect usedRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, usedRect, usedRect, paint);

        return outputBitmap;
    }

    /**
     * Gives the preference key a color id is stored under, or null for an id not listed here.
     */
    public static String getColorNameForId(int resId) {
        String colorName = null;
        if (resId == R.color.actionbar_background_color) {
            colorName = "actionbar_background_color";
        } else if (resId == R.color.actionbar_title_color) {
            colorName = "actionbar_title_color";
        } else if (resId == R.color.window_background_color) {
            colorName = "window_background_color";
        } else if (resId == R.color.secondary_color) {
            colorName = "secondary_color";
        } else if (resId == R.color.primary_text_color) {
            colorName = "primary_text_color";
        } else if (resId == R.color.secondary_text_color) {
            colorName = "secondary_text_color";
        } else if (resId == R.color.tertiary_text_color) {
            colorName = "tertiary_text_color";
        } else if (resId == R.color.alert_dialog_title_color) {
            colorName = "alert_dialog_title_color";
        } else if (resId == R.color.message_list_background_color) {
            colorName = "message_list_background_color";
        } else if (resId == R.color.message_list_incoming_text_color) {
            colorName = "message_list_incoming_text_color";
        } else if (resId == R.color.message_list_outgoing_text_color) {
            colorName = "message_list_outgoing_text_color";
        } else if (resId == R.color.message_list_bubble_incoming_color) {
            colorName = "message_list_bubble_incoming_color";
        } else if (resId == R.color.message_list_bubble_outgoing_color) {
            colorName = "message_list_bubble_outgoing_color";
        } else if (resId == R.color.message_list_bubble_incoming_text_color) {
            colorName = "message_list_bubble_incoming_text_color";
        } else if (resId == R.color.message_list_bubble_outgoing_text_color) {
            colorName = "message_list_bubble_outgoing_text_color";
        } else if (resId == R.color.category_text_color) {
            colorName = "category_text_color";
        } else if (resId == R.color.primary_text_disabled_color) {
            colorName = "primary_text_disabled_color";
        } else if (resId == R.color.secondary_text_disabled_color) {
            colorName = "secondary_text_disabled_color";
        } else if (resId == R.color.tertiary_text_disabled_color) {
            colorName = "tertiary_text_disabled_color";
        } else if (resId == R.color.actionbar_subtitle_color) {
            colorName = "actionbar_subtitle_color";
        } else if (resId == R.color.status_bar_color) {
            colorName = "status_bar_color";
        }
        return colorName;
    }

    /**
     * Looks up the integer stored in the matching legacy R.integer resource. Ids without a legacy
     * entry, such as status_bar_color, return 0 without touching resources.
     */
    public static int mapNewIdWithDeprecatedColorId(final int resId) {
        int deprecatedId = 0;
        if (resId == R.color.actionbar_background_color) {
            deprecatedId = R.integer.actionbar_background_color_id;
        } else if (resId == R.color.actionbar_title_color) {
            deprecatedId = R.integer.actionbar_title_color_id;
        } else if (resId == R.color.window_background_color) {
            deprecatedId = R.integer.window_background_color_id;
        } else if (resId == R.color.secondary_color) {
            deprecatedId = R.integer.secondary_color_id;
        } else if (resId == R.color.primary_text_color) {
            deprecatedId = R.integer.primary_text_color_id;
        } else if (resId == R.color.secondary_text_color) {
            deprecatedId = R.integer.secondary_text_color_id;
        } else if (resId == R.color.tertiary_text_color) {
            deprecatedId = R.integer.tertiary_text_color_id;
        } else if (resId == R.color.alert_dialog_title_color) {
            deprecatedId = R.integer.alert_dialog_title_color_id;
        } else if (resId == R.color.message_list_bubble_incoming_text_color) {
            deprecatedId = R.integer.message_list_bubble_incoming_text_color_id;
        } else if (resId == R.color.message_list_bubble_outgoing_text_color) {
            deprecatedId = R.integer.message_list_bubble_outgoing_text_color_id;
        } else if (resId == R.color.category_text_color) {
            deprecatedId = R.integer.category_text_color_id;
        }
        if (deprecatedId != 0) {
            return LibApp.getContext().getResources().getInteger(deprecatedId);
        } else {
            return 0;
        }
    }

    /**
     * Multiplying by 0x01000000 moves alpha into the top byte, e.g. rgb 0xFF123456 with alpha 0x80
     * gives 0x80123456. Alpha must stay within 0 to 255, because the product wraps in int
     * arithmetic, so 256 ends up as alpha 0.
     */
    public static int getAlphaColor(final int rgb, final int alpha) {
        return (alpha * 0x01000000) + (rgb & 0x00ffffff);
    }

    /**
     * Keeps the RGB bits and forces alpha 0x90 (144 of 255), e.g. 0xFF000000 becomes 0x90000000.
     */
    public static int getAlphaColor(final int rgb) {
        return (rgb & 0x00ffffff) | 0x90000000;
    }

    /**
     * fontSize 2 keeps the given theme, 1 picks the Small variant and any other value picks Large.
     * Base and MessageList themes both map to the base Small or Large style, and a theme not
     * listed is returned unchanged.
     */
    public static int getFontThemeResId(final int fontSize, final int themeResId) {
        if (fontSize == 2) {
            return themeResId;
        }
        if (themeResId == R.style.Mysms || themeResId == R.style.Mysms_MessageList) {
            return fontSize == 1 ? R.style.Mysms_Small : R.style.Mysms_Large;
        } else if (themeResId == R.style.Mysms_NotifyPopup) {
            return fontSize == 1 ? R.style.Mysms_NotifyPopup_Small : R.style.Mysms_NotifyPopup_Large;
        } else if (themeResId == R.style.Mysms_ComposeMessage) {
            return fontSize == 1 ? R.style.Mysms_ComposeMessage_Small : R.style.Mysms_ComposeMessage_Large;
        } else if (themeResId == R.style.Mysms_ConversationList) {
            return fontSize == 1 ? R.style.Mysms_ConversationList_Small : R.style.Mysms_ConversationList_Large;
        } else if (themeResId == R.style.Mysms_Dialog) {
            return fontSize == 1 ? R.style.Mysms_Dialog_Small : R.style.Mysms_Dialog_Large;
        } else if (themeResId == R.style.MysmsDark || themeResId == R.style.MysmsDark_MessageList) {
            return fontSize == 1 ? R.style.MysmsDark_Small : R.style.MysmsDark_Large;
        } else if (themeResId == R.style.MysmsDark_NotifyPopup) {
            return fontSize == 1 ? R.style.MysmsDark_NotifyPopup_Small : R.style.MysmsDark_NotifyPopup_Large;
        } else if (themeResId == R.style.MysmsDark_ComposeMessage) {
            return fontSize == 1 ? R.style.MysmsDark_ComposeMessage_Small : R.style.MysmsDark_ComposeMessage_Large;
        } else if (themeResId == R.style.MysmsDark_ConversationList) {
            return fontSize == 1 ? R.style.MysmsDark_ConversationList_Small : R.style.MysmsDark_ConversationList_Large;
        } else if (themeResId == R.style.MysmsDark_Dialog) {
            return fontSize == 1 ? R.style.MysmsDark_Dialog_Small : R.style.MysmsDark_Dialog_Large;
        }
        return themeResId;
    }

    /**
     * Changes and returns the same instance, so the drawable must not be null. SRC_ATOP keeps the
     * drawable's alpha and replaces its color, so an opaque color recolors every visible pixel.
     */
    public static Drawable getTintDrawable(final Drawable drawable, final int color) {
        drawable.mutate();
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        return drawable;
    }

    /**
     * A null color stores nothing. Besides the color itself, four ids also store a derived
     * companion: each text color stores its disabled variant at alpha 0x90, the title color does
     * the same for the subtitle, and the toolbar background stores a status bar color darkened by
     * 0.8.
     */
    public static void overrideThemeColor(Context context, String themeId, int resId, Integer color) {
        if (color != null) {
            if (resId == R.color.primary_text_color) {
                ThemePreferences.setColor(context, themeId, "primary_text_disabled_color", ThemeUtil.getAlphaColor(color));
            } else if (resId == R.color.secondary_text_color) {
                ThemePreferences.setColor(context, themeId, "secondary_text_disabled_color", ThemeUtil.getAlphaColor(color));
            } else if (resId == R.color.tertiary_text_color) {
                ThemePreferences.setColor(context, themeId, "tertiary_text_disabled_color", ThemeUtil.getAlphaColor(color));
            } else if (resId == R.color.actionbar_title_color) {
                ThemePreferences.setColor(context, themeId, "actionbar_subtitle_color", ThemeUtil.getAlphaColor(color));
            } else if (resId == R.color.actionbar_background_color) {
                ThemePreferences.setColor(context, themeId, "status_bar_color", ThemeUtil.darkenColor(color));
            }
            // The key comes from getColorNameForId, so an id that method does not list is passed
            // on with a null key.
            ThemePreferences.setColor(context, themeId, ThemeUtil.getColorNameForId(resId), color);
        }
    }
}
