/*
 * Holds one theme's default colors and two bubble flags, as loaded by ThemeParser, and checks each
 * value against per-theme overrides kept by ThemePreferences. getThemeFromId finds a parsed theme
 * by its id. Each color getter looks in the "theme_colors_<id>" preference file first and falls
 * back to the parsed field. activateTheme writes every resolved value into the store that has no
 * theme id, records the theme's id, name and parent, and then sends a broadcast. The id field
 * drives every override lookup, so set it before any getter or activateTheme reads overrides.
 */
package com.zenmevia.android.theme;

import android.content.Context;
import android.content.Intent;

import com.zenmevia.android.theme.util.ThemeParser;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.util.List;

public class MysmsTheme {
    /**
     * Key of this theme. getThemeFromId matches on it, the getters use it to pick the per-theme
     * preference file, and activateTheme stores it as the active theme. When it is null, the
     * getters read the shared "theme_colors" file, because ThemePreferences.getPreferences treats
     * a null theme that way.
     */
    private String id;
    private String parentTheme;
    private String name;
    
    /**
     * Parsed default for each color. They are boxed, so an unset color is null, and its getter
     * returns null when no stored override exists either.
     */
    private Integer actionBarBackgroundColor;
    private Integer actionBarTitleColor;
    private Integer windowBackgroundColor;
    private Integer secondaryColor;
    private Integer primaryTextColor;
    private Integer secondaryTextColor;
    private Integer tertiaryTextColor;
    private Integer alertDialogTitleColor;
    private Integer messageListBackgroundColor;
    private Integer messageIncomingTextColor;
    private Integer messageOutgoingTextColor;
    private Integer messageBubbleIncomingColor;
    private Integer messageBubbleOutgoingColor;
    private Integer messageBubbleIncomingTextColor;
    private Integer messageBubbleOutgoingTextColor;
    private Integer categoryTextColor;
    
    /**
     * Parsed defaults for the bubble flags. Unlike the colors they are primitives, so they read
     * false until set.
     */
    private boolean messageListBubble;
    private boolean messageListBubbleOutline;
    
    /**
     * Parses the full theme list through ThemeParser on every call and returns the first theme
     * whose id equals the argument. It returns null when none matches, including when the argument
     * is null.
     */
    public static MysmsTheme getThemeFromId(Context context, String id) {
        List<MysmsTheme> themes = ThemeParser.loadThemesFromXml(context);
        
        for (MysmsTheme theme : themes) {
            if (theme.getId().equals(id)) {
                return theme;
            }
        }
        
        return null;
    }
    
    /**
     * Each getter is called with the context, so a stored per-theme override beats the parsed
     * default. Each result goes to ThemeUtil.overrideThemeColor with a null theme under the
     * matching color resource id. The ThemePreferences writes below use commit, so they are
     * finished before the broadcast at the end.
     */
    public void activateTheme(Context context) {
        // set current theme on base color parts
        ThemeUtil.overrideThemeColor(context, null, R.color.actionbar_background_color, this.getActionBarBackgroundColor(context));
        // Same resolve-then-override step as the line above, repeated for each color resource in
        // turn.
        ThemeUtil.overrideThemeColor(context, null, R.color.actionbar_title_color, this.getActionBarTitleColor(context));
        ThemeUtil.overrideThemeColor(context, null, R.color.window_background_color, this.getWindowBackgroundColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.secondary_color, this.getSecondaryColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.primary_text_color, this.getPrimaryTextColor(context));
        ThemeUtil.overrideThemeColor(context, null, R.color.secondary_text_color, this.getSecondaryTextColor(context));
        ThemeUtil.overrideThemeColor(context, null, R.color.tertiary_text_color, this.getTertiaryTextColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.alert_dialog_title_color, this.getAlertDialogTitleColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_background_color, this.getMessageListBackgroundColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_incoming_text_color, this.getMessageIncomingTextColor(context));
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_outgoing_text_color, this.getMessageOutgoingTextColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_bubble_incoming_color, this.getMessageBubbleIncomingColor(context));
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_bubble_outgoing_color, this.getMessageBubbleOutgoingColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_bubble_incoming_text_color, this.getMessageBubbleIncomingTextColor(context));
        ThemeUtil.overrideThemeColor(context, null, R.color.message_list_bubble_outgoing_text_color, this.getMessageBubbleOutgoingTextColor(context));
        
        ThemeUtil.overrideThemeColor(context, null, R.color.category_text_color, this.getCategoryTextColor(context));
        
        // A null theme makes ThemePreferences.getPreferences return the shared "theme_colors" file
        // rather than this theme's own file. So the flags land in the store that is not tied to
        // any theme id.
        ThemePreferences.setBoolean(context, null, "message_list_bubble", this.getMessageListBubble(context));
        ThemePreferences.setBoolean(context, null, "message_list_bubble_outline", this.getMessageListBubbleOutline(context));
        
        // These go to the default shared preferences under "theme_parent", "name" and
        // "theme_active". ThemePreferences.getParentTheme, getName and getActiveTheme read them
        // back from there.
        ThemePreferences.setParentTheme(context, this.getParentTheme());
        ThemePreferences.setName(context, this.getName());
        ThemePreferences.setActiveTheme(context, this.id);
        
        // Sent last, after the preference writes above, so receivers of this action can read the
        // new theme state.
        context.sendBroadcast(new Intent("com.zenmevia.android.lib.INTENT_THEME_UPDATED"));
    }
    
    /**
     * Lookup used by every color getter. With a context, a color stored for this theme's id under
     * the resource's color name wins. Otherwise, or with a null context, the parsed field is
     * returned. Example: a parsed 0xFF000000 with a stored 0xFFFFFFFF yields 0xFFFFFFFF, and with
     * nothing stored it yields 0xFF000000.
     */
    public Integer getActionBarBackgroundColor(Context context) {
        if (context != null) {
            // ThemePreferences.getColor may also move a value saved under the old numeric key to
            // the new name as a side effect.
            Integer customColor = ThemePreferences.getColor(context, id, R.color.actionbar_background_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        // Reached with no context or no stored override. It is null if this color was never set.
        return this.actionBarBackgroundColor;
    }
    
    /**
     * Same override-then-default lookup, keyed by the action bar title color resource.
     */
    public Integer getActionBarTitleColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.actionbar_title_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.actionBarTitleColor;
    }
    
    /**
     * Same override-then-default lookup for the alert dialog title color.
     */
    public Integer getAlertDialogTitleColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.alert_dialog_title_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.alertDialogTitleColor;
    }
    
    /**
     * Same override-then-default lookup for the category text color.
     */
    public Integer getCategoryTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.category_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.categoryTextColor;
    }
    
    public String getId() {
        return this.id;
    }
    
    /**
     * Same override-then-default lookup for the incoming bubble fill color.
     */
    public Integer getMessageBubbleIncomingColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_bubble_incoming_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageBubbleIncomingColor;
    }
    
    /**
     * Same override-then-default lookup for text inside incoming bubbles.
     */
    public Integer getMessageBubbleIncomingTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_bubble_incoming_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageBubbleIncomingTextColor;
    }
    
    /**
     * Same override-then-default lookup for the outgoing bubble fill color.
     */
    public Integer getMessageBubbleOutgoingColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_bubble_outgoing_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageBubbleOutgoingColor;
    }
    
    /**
     * Same override-then-default lookup for text inside outgoing bubbles.
     */
    public Integer getMessageBubbleOutgoingTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_bubble_outgoing_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageBubbleOutgoingTextColor;
    }
    
    /**
     * Same override-then-default lookup for incoming message text.
     */
    public Integer getMessageIncomingTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_incoming_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageIncomingTextColor;
    }
    
    /**
     * Same override-then-default lookup for the message list background.
     */
    public Integer getMessageListBackgroundColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_background_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageListBackgroundColor;
    }
    
    /**
     * The parsed flag is passed as getBoolean's default. So the preference file returns the stored
     * flag when present and messageListBubble otherwise. A null context skips the file entirely.
     */
    public boolean getMessageListBubble(Context context) {
        if (context != null) {
            return ThemePreferences.getBoolean(context, id, "message_list_bubble", this.messageListBubble);
        }
        
        return this.messageListBubble;
    }
    
    /**
     * Same stored-flag-or-default lookup for the bubble outline flag.
     */
    public boolean getMessageListBubbleOutline(Context context) {
        if (context != null) {
            return ThemePreferences.getBoolean(context, id, "message_list_bubble_outline", this.messageListBubbleOutline);
        }
        
        return this.messageListBubbleOutline;
    }
    
    /**
     * Same override-then-default lookup for outgoing message text.
     */
    public Integer getMessageOutgoingTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.message_list_outgoing_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.messageOutgoingTextColor;
    }
    
    public String getName() {
        return this.name;
    }
    
    public String getParentTheme() {
        return this.parentTheme;
    }

    /**
     * Same override-then-default lookup for the primary text color.
     */
    public Integer getPrimaryTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.primary_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.primaryTextColor;
    }
    
    /**
     * Same override-then-default lookup for the secondary color.
     */
    public Integer getSecondaryColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.secondary_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.secondaryColor;
    }
    
    /**
     * Same override-then-default lookup for the secondary text color.
     */
    public Integer getSecondaryTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.secondary_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.secondaryTextColor;
    }
    
    /**
     * Same override-then-default lookup for the tertiary text color.
     */
    public Integer getTertiaryTextColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.tertiary_text_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.tertiaryTextColor;
    }

    /**
     * Same override-then-default lookup for the window background.
     */
    public Integer getWindowBackgroundColor(Context context) {
        if (context != null) {
            Integer customColor = ThemePreferences.getColor(context, id, R.color.window_background_color);
            
            if (customColor != null) {
                return customColor;
            }
        }
        
        return this.windowBackgroundColor;
    }
    
    /**
     * The color setters replace only the parsed defaults. A stored override for the same color
     * still wins in its getter.
     */
    public void setActionBarBackgroundColor(Integer actionBarBackgroundColor) {
        this.actionBarBackgroundColor = actionBarBackgroundColor;
    }

    public void setActionBarTitleColor(Integer actionBarTitleColor) {
        this.actionBarTitleColor = actionBarTitleColor;
    }

    public void setAlertDialogTitleColor(Integer alertDialogTitleColor) {
        this.alertDialogTitleColor = alertDialogTitleColor;
    }

    public void setCategoryTextColor(Integer categoryTextColor) {
        this.categoryTextColor = categoryTextColor;
    }

    /**
     * Changing the id switches which per-theme preference file the getters consult. Overrides
     * stored under the old id then no longer apply.
     */
    public void setId(String id) {
        this.id = id;
    }
    
    public void setMessageBubbleIncomingColor(Integer messageBubbleIncomingColor) {
        this.messageBubbleIncomingColor = messageBubbleIncomingColor;
    }

    public void setMessageBubbleIncomingTextColor(Integer messageBubbleIncomingTextColor) {
        this.messageBubbleIncomingTextColor = messageBubbleIncomingTextColor;
    }
    
    public void setMessageBubbleOutgoingColor(Integer messageBubbleOutgoingColor) {
        this.messageBubbleOutgoingColor = messageBubbleOutgoingColor;
    }
    
    public void setMessageBubbleOutgoingTextColor(Integer messageBubbleOutgoingTextColor) {
        this.messageBubbleOutgoingTextColor = messageBubbleOutgoingTextColor;
    }
    
    public void setMessageIncomingTextColor(Integer messageIncomingTextColor) {
        this.messageIncomingTextColor = messageIncomingTextColor;
    }
    
    public void setMessageListBackgroundColor(Integer messageListBackgroundColor) {
        this.messageListBackgroundColor = messageListBackgroundColor;
    }
    
    /**
     * Sets the parsed default only. A flag stored under this theme's id still takes precedence in
     * getMessageListBubble.
     */
    public void setMessageListBubble(boolean messageListBubble) {
        this.messageListBubble = messageListBubble;
    }
    
    public void setMessageListBubbleOutline(boolean messageListBubbleOutline) {
        this.messageListBubbleOutline = messageListBubbleOutline;
    }
    
    public void setMessageOutgoingTextColor(Integer messageOutgoingTextColor) {
        this.messageOutgoingTextColor = messageOutgoingTextColor;
    }
    
    public void setName(String name){
        this.name = name;
    }
    
    public void setParentTheme(String parentTheme) {
        this.parentTheme = parentTheme;
    }

    public void setPrimaryTextColor(Integer primaryTextColor) {
        this.primaryTextColor = primaryTextColor;
    }

    public void setSecondaryColor(Integer secondaryColor) {
        this.secondaryColor = secondaryColor;
    }
    
    public void setSecondaryTextColor(Integer secondaryTextColor) {
        this.secondaryTextColor = secondaryTextColor;
    }
    
    public void setTertiaryTextColor(Integer tertiaryTextColor) {
        this.tertiaryTextColor = tertiaryTextColor;
    }
    
    public void setWindowBackgroundColor(Integer windowBackgroundColor) {
        this.windowBackgroundColor = windowBackgroundColor;
    }
}
