/*
 * Wraps a style theme together with the resources and package name it came from, and applies its
 * styled attributes to views, windows, menus and action bars. Instances read attributes through
 * the theme's TypedArray lookups, and two flags are read once in the constructor and cached. The
 * view styling method visits only the attributes the style defines. It gathers padding, margins
 * and shadow values along the way and applies them once after the loop. The static helpers accept
 * a null theme and fall back to a default resource whenever the theme yields nothing, so callers
 * can use them unconditionally.
 */
package com.zenmevia.android.lib.theme;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ics.IcsUtil;

import org.apache.log4j.Logger;

@SuppressLint("NewApi")
public class MysmsTheme
{
	private static Logger logger = Logger.getLogger(MysmsTheme.class);
    
	/**
	 * Attribute list for window styling; getIndex returns positions into this array, and the
	 * switch maps them back to attribute ids.
	 */
	private static final int [] WINDOW_ATTRS = new int[]{android.R.attr.windowBackground};
	
	private Theme theme;
    private String packageName;
	/**
	 * Resources of the theme's package; drawables are loaded from here rather than from the app's
	 * own resources, and packageName is used to look up names in them.
	 */
	private Resources resources;
    /**
     * update and tabBarStyle are read once in the constructor and stay false if the theme is null
     * or does not define the attributes.
     */
    private boolean update;
    private boolean tabBarStyle = false;
    
    /**
     * A null theme is accepted here, but the instance methods that read styles call the theme
     * directly, so they expect it to be set.
     */
    public MysmsTheme(String packageName, Resources resources, Theme theme)
    {
        this.packageName = packageName;
        this.resources = resources;
        this.theme = theme;
        
        if (theme != null)
        {
            update = isUpdate(theme);
            tabBarStyle = hasTabBarStyle(theme);
        }
    }
	
	public Theme getTheme()
	{
    	return theme;
	}

    public String getPackageName()
    {
        return packageName;
    }
	
    public void applyStyle(View view, int defStyle, int[] attrItems)
    {
    	applyStyle(view, defStyle, attrItems, false);
    }
    
    /**
     * attrItems lists the attributes to read from the defStyle style, and retainPadding keeps the
     * view's current padding when the style replaces its background. Casts assume the view type
     * each attribute belongs to. Any exception, such as a failed cast, is logged and ends the
     * loop: attributes handled so far stay applied, but the padding, margin and shadow steps after
     * the loop are skipped.
     */
    public void applyStyle(View view, int defStyle, int[] attrItems, boolean retainPadding)
    {
        TypedArray current = null;
        try
        {
            // No AttributeSet is passed, so values come only from the defStyle style and the
            // theme.
            current = theme.obtainStyledAttributes(null, attrItems, defStyle, 0);
            
            Rect padding = null;
            int color = 0;
            float x = 0;
            float y = 0;
            MarginLayoutParams params = null;
                        
            // The index count covers only attributes that actually have a value, so unset
            // attributes are never visited.
            final int indexCount = current.getIndexCount();
            for (int i = 0; i < indexCount; ++i)
            {
            	// getIndex returns a position in attrItems, not the attribute id. attrItems[attr]
            	// recovers the id for the switch, while attr stays the index used for reads.
            	int attr = current.getIndex(i);
                switch (attrItems[attr])
                {
                    // The dimension is already in pixels, hence COMPLEX_UNIT_PX so it is not
                    // scaled a second time.
                    case android.R.attr.textSize:
                        ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, current.getDimension(attr, 0));
                        break;
                    case android.R.attr.textStyle:
                        ((TextView) view).setTypeface(Typeface.defaultFromStyle(current.getInt(attr, 0)));
                        break;
                    case android.R.attr.textColor:
                    	// A state list covers selector colors; when none is returned, the plain
                    	// color is used instead.
                    	ColorStateList colors = current.getColorStateList(attr);
                        if (colors == null)
                        {
                        	((TextView) view).setTextColor(current.getColor(attr, 0));
                        }
                        else
                        {
                        	((TextView) view).setTextColor(colors);
                        }
                        break;
                    case android.R.attr.textColorHint:
                    	ColorStateList hints = current.getColorStateList(attr);
                        if (hints == null)
                        {
                        	TextView editText = (TextView) view;
                        	if (editText != null)
                        	{
                        	    editText.setHintTextColor(current.getColor(attr, 0));
                        	}
                        }
                        else
                        {
                        	TextView editText = (TextView) view;
                        	if (editText != null)
                        	{
                        		editText.setHintTextColor(hints);
                        	}
                        }
                        break;
                    case android.R.attr.gravity:
                        ((TextView) view).setGravity(current.getInt(attr, 0));
                        break;
                    case android.R.attr.background:
                    	// Setting a background can reset padding to the drawable's own. The
                    	// current padding is therefore saved first and written back after the
                    	// loop, but only if no padding attribute has already started the rect.
                    	if (retainPadding && padding == null)
                    	{
                            // backup padding
                            padding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());                    	    
                    	}
                        view.setBackgroundDrawable(current.getDrawable(attr));
                        break;
                    case android.R.attr.padding:
                    	// Padding attributes share one rect that starts at zeros. A style giving
                    	// only paddingLeft of 8 ends up as padding 8, 0, 0, 0, unless the
                    	// background backup filled the rect first. Whichever of padding and a side
                    	// attribute is read last wins for that side.
                    	if (padding == null)
                    	{
                    		padding = new Rect();
                    	}
                    	int value = current.getDimensionPixelSize(attr, 0);
                        padding.set(value, value, value, value);
                        break;
                    case android.R.attr.paddingLeft:
                    	if (padding == null)
                    	{
                    		padding = new Rect();
                    	}
                        padding.left = current.getDimensionPixelSize(attr, 0);
                        break;
                    case android.R.attr.paddingTop:
                    	if (padding == null)
                    	{
                    		padding = new Rect();
                    	}
                        padding.top = current.getDimensionPixelSize(attr, 0);
                        break;
                    case android.R.attr.paddingRight:
                    	if (padding == null)
                    	{
                    		padding = new Rect();
                    	}
                        padding.right = current.getDimensionPixelSize(attr, 0);
                        break;
                    case android.R.attr.paddingBottom:
                    	if (padding == null)
                    	{
                    		padding = new Rect();
                    	}
                        padding.bottom = current.getDimensionPixelSize(attr, 0);
                        break;
                    case android.R.attr.focusable:
                        view.setFocusable(current.getBoolean(attr, false));
                        break;
                    case android.R.attr.clickable:
                        view.setClickable(current.getBoolean(attr, false));
                        break;
                    case android.R.attr.layout_marginLeft:
                    	// Margins are edited in place on the existing layout params, so the view
                    	// must already carry MarginLayoutParams. The params are reassigned after
                    	// the loop so the change takes effect.
                    	if (params == null)
                    	{
                    	    params = (MarginLayoutParams) view.getLayoutParams();
                    	}
                    	params.leftMargin = current.getDimensionPixelSize(attr, 0);
                        break;
                    case android.R.attr.layout_marginRight:
                    	if (params == null)
                    	{
                    	    params = (MarginLayoutParams) view.getLayoutParams();
                    	}
                    	params.rightMargin = current.getDimensionPixelSize(attr, 0);
                        break;
                    case android.R.attr.listSelector:
                    	((AbsListView)view).setSelector(current.getDrawable(attr));
                    	break;
                    case android.R.attr.src:
                    	((ImageView)view).setImageDrawable(current.getDrawable(attr));
                    	break;
                    case android.R.attr.divider:
                    	((ListView)view).setDivider(current.getDrawable(attr));
                    	break;
                    case android.R.attr.minWidth:
                    	view.setMinimumWidth(current.getDimensionPixelSize(attr, 0));
                    	break;
                    case android.R.attr.maxLines:
                    	((TextView) view).setMaxLines(current.getInt(attr, 0));
                        break;
                    case android.R.attr.scrollHorizontally:
                        ((TextView) view).setHorizontallyScrolling(current.getBoolean(attr, false));
                        break;
                    case android.R.attr.shadowColor:
                    	// Shadow parts arrive as separate attributes, so they are gathered here
                    	// and combined into one shadow layer after the loop.
                    	color = current.getInt(attr, 0);
                        break;
                    case android.R.attr.shadowDx:
                    	x = current.getFloat(attr, 0);
                        break;
                    case android.R.attr.shadowDy:
                    	y = current.getFloat(attr, 0);
                        break;
                    case android.R.attr.drawableLeft:
                    	((TextView) view).setCompoundDrawablesWithIntrinsicBounds(current.getDrawable(attr), null, null, null);
                    	break;
                    case android.R.attr.popupBackground:
                    	((AutoCompleteTextView) view).setDropDownBackgroundDrawable(current.getDrawable(attr));
                    	break;
                    case android.R.attr.dropDownVerticalOffset:
                    	((AutoCompleteTextView) view).setDropDownVerticalOffset(current.getDimensionPixelSize(attr, 0));
                    	break;
                    default:
                        break;
                }
            }
            
            // Applies the collected padding once, whether it came from padding attributes, the
            // saved values, or both.
            if (padding != null)
            {
            	view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }
            
            if (params != null)
            {
                view.setLayoutParams(params);
            }

            // Shadow radius is fixed at 1. A color with no offsets gives a centered shadow,
            // offsets without a color give a shadow with color 0, and nothing is set when all
            // three are zero. For example, a shadowColor with shadowDy of 2 leads to
            // setShadowLayer(1, 0, 2, color).
            if (color != 0 && x == 0 && y == 0)
            {
                ((TextView) view).setShadowLayer(1, 0, 0, color);
            }
            else if (color != 0 && (x != 0 || y != 0))
            {
                ((TextView) view).setShadowLayer(1, x, y, color);
            }
            else if (color == 0 && (x != 0 || y != 0))
            {
                ((TextView) view).setShadowLayer(1, x, y, 0);
            }
        }
        catch (Exception e)
        {
        	// catching all exceptions from loading the theme ensures that the
        	// app starts up even if there was an error in the theme
            logger.warn("unable to apply view style", e);            
        }
        finally
        {
            // Recycled in finally so the TypedArray is returned even when styling fails midway.
            if (current != null)
            {
                current.recycle();
            }
        }
    }
    
    /**
     * Sets the window background from the theme, then styles the title view and its parent with
     * the title and title background styles.
     */
    public void applyStyle(Window window)
    {
        TypedArray current = null;
        try
        {
            current = theme.obtainStyledAttributes(WINDOW_ATTRS);
            
            final int indexCount = current.getIndexCount();
            for (int i = 0; i < indexCount; ++i)
            {
            	int attr = current.getIndex(i);
                switch (WINDOW_ATTRS[attr])
                {
	                case android.R.attr.windowBackground:
	                	window.setBackgroundDrawable(current.getDrawable(attr));
	                	break;
	                default:
	                	break;
                }
            }
        }
        catch (Exception e)
        {
            logger.warn("unable to apply window style", e);            
        }
        finally
        {
            if (current != null)
            {
                current.recycle();
            }
        }
        
        // Looks up the platform title first and falls back to the library's own title id; this
        // part runs outside the try, after the background step.
        View title = window.getDecorView().findViewById(android.R.id.title);
        if (title == null)
        {
        	title = window.getDecorView().findViewById(R.id.title);
        }
        if (title != null)
        {
        	applyStyle(title, android.R.attr.windowTitleStyle, R.styleable.windowTitle);
        	// The title's parent is styled as the title background panel and is cast to View.
        	View parentPanel = (View)title.getParent();       	
        	applyStyle(parentPanel, android.R.attr.windowTitleBackgroundStyle, R.styleable.windowTitleBackground);
        }
    }
    
    public boolean isUpdate()
    {
    	return update;
    }
    
    public boolean hasTabBarStyle()
    {
    	return tabBarStyle;
    }
    
    /**
     * Reads a single attribute, so index 0 is its position; an undefined attribute leaves the
     * index count at 0 and yields false.
     */
    public boolean isWindowShowWallpaper()
    {
    	TypedArray current = theme.obtainStyledAttributes(new int[]{android.R.attr.windowShowWallpaper});
    	if (current.getIndexCount() > 0)
		{
			return current.getBoolean(0, false);
		}
    	return false;
    }
    
    public boolean isWindowFloating()
    {
    	TypedArray current = theme.obtainStyledAttributes(new int[]{android.R.attr.windowIsFloating});
    	if (current.getIndexCount() > 0)
		{
			return current.getBoolean(0, false);
		}
    	return false;
    }
    
    /**
     * Reads the library's own usesActionBar attribute, defaulting to false when the theme does not
     * set it.
     */
    public boolean usesActionBar()
    {
    	boolean usesActionBar = false;
    	
    	TypedArray current = theme.obtainStyledAttributes(new int[]{R.attr.usesActionBar});
    	if (current.getIndexCount() > 0)
		{
			usesActionBar = current.getBoolean(0, usesActionBar);
		}
        
        current.recycle();
        return usesActionBar;
    }
    
    /**
     * Resolves the attribute through references and returns the resource id it ends at. It returns
     * 0 when the theme cannot resolve the attribute or the value carries no resource id.
     */
    public int getResourceId(int themeId)
    {
    	int resId = 0;
    	TypedValue typedValue = new TypedValue();
        if (theme.resolveAttribute(themeId, typedValue, true))
        {
            resId = typedValue.resourceId;
        }
        return resId;
    }
    
    /**
     * Reads textColor from the defStyle style, keeping defaultColor when the style does not set
     * it.
     */
    public int getTextColor(int defStyle, int defaultColor)
    {
        int textColor = defaultColor;

        TypedArray current = theme.obtainStyledAttributes(null, new int[]{android.R.attr.textColor}, defStyle, 0);
        if (current.getIndexCount() > 0)
        {
            textColor = current.getColor(0, defaultColor);
        }
        current.recycle();
        
        return textColor;
    }
    
    /**
     * The pixel dimension is truncated to int, so 14.6 becomes 14; defaultSize is returned only
     * when textSize is not set.
     */
    public int getTextSize(int defStyle, int defaultSize)
    {
        int textSize = defaultSize;

        TypedArray current = theme.obtainStyledAttributes(null, new int[]{android.R.attr.textSize}, defStyle, 0);
        if (current.getIndexCount() > 0)
        {
            textSize = (int) current.getDimension(0, 0);
        }
        current.recycle();
        
        return textSize;
    }

    /**
     * Returns a drawable only when the attribute resolves to a resource id that this theme's
     * resources can load. Any load failure is logged at debug level and gives null, which the
     * static helpers treat as a cue to use their default.
     */
    public Drawable getDrawable(int themeId)
    {
        TypedValue typedValue = new TypedValue();
        if (theme.resolveAttribute(themeId, typedValue, true))
        {
            if (typedValue.resourceId > 0)
            {
                try
                {
                    return resources.getDrawable(typedValue.resourceId);
                }
                catch (Exception e)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("theme resource couldn't be loaded - attr: " + themeId + ", resId: " + typedValue.resourceId);
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Unwraps getColor(themeId), substituting defaultColor only when the attribute is undefined.
     */
    public int getColor(int themeId, int defaultColor)
    {
        Integer color = getColor(themeId);
        if (color != null)
        {
            return color.intValue();
        }
        return defaultColor;
    }
    
    /**
     * Returns null when the theme does not define the attribute, so callers can tell an unset
     * value apart from a color of 0.
     */
    public Integer getColor(int themeId)
    {
        TypedArray current = theme.obtainStyledAttributes(new int[] { themeId });
        if (current.getIndexCount() > 0)
        {
            return Integer.valueOf(current.getColor(0, 0));
        }
        return null;
    }
    
    /**
     * Takes an id from the app's own resources, turns it into its entry name and type, and looks
     * up the same name and type in the theme package. A theme package can thus replace an app
     * drawable by supplying one with the same name. A zero id from getIdentifier means no match
     * and returns null.
     */
    public Drawable getDrawableByName(int resId)
    {
        final Context context = App.getContext();
        
        Resources appResources = context.getResources();
        String resourceName = appResources.getResourceEntryName(resId);
        String resourceType = appResources.getResourceTypeName(resId);
        
        int id = resources.getIdentifier(resourceName, resourceType, packageName);
        if (id > 0)
        {
            try
            {
                return resources.getDrawable(id);
            }
            catch (Exception e)
            {
                logger.error("theme resource couldn't be loaded", e);
            }
        }
        
        return null;
    }

    /**
     * Tries the theme attribute as a drawable, then as a color, and only then falls back to the
     * def resource.
     */
    public static void setViewBackground(View view, MysmsTheme theme, int attr, int def)
    {
        Drawable background = (theme != null ? theme.getDrawable(attr) : null);
        if (background == null)
        {
            Integer backgroundColor = (theme != null ? theme.getColor(attr) : null);
            if (backgroundColor == null)
            {
                view.setBackgroundResource(def);
            }
            else
            {
                view.setBackgroundColor(backgroundColor.intValue());
            }
        }
        else
        {
            view.setBackgroundDrawable(background);
        }
    }
    
    /**
     * Does nothing when the menu or item is missing. Otherwise it prefers the theme package's
     * drawable with the same name as resId and falls back to resId itself.
     */
    public static void setMenuIcon(Menu menu, int id, MysmsTheme theme, int resId)
    {
        if (menu != null)
        {
            MenuItem item = menu.findItem(id);
            if (item != null)
            {
                Drawable icon = (theme != null ? theme.getDrawableByName(resId) : null);
                if (icon == null)
                {
                    item.setIcon(resId);
                }
                else
                {
                    item.setIcon(icon);
                }
            }
        }
    }
    
    /**
     * Same fallback as setViewBackground without the color step: the themed drawable if one loads,
     * otherwise the def resource.
     */
    public static void setImage(ImageView image, MysmsTheme theme, int attr, int def)
    {
        Drawable icon = (theme != null ? theme.getDrawable(attr) : null);
        if (icon == null)
        {
            image.setImageResource(def);
        }
        else
        {
            image.setImageDrawable(icon);
        }
    }
    
    /**
     * Returns the theme's drawable for the attribute passed as resId when one loads, otherwise the
     * given drawable unchanged.
     */
    public static Drawable getThemedDrawable(Drawable d, MysmsTheme theme, int resId)
    {
        if (theme != null)
        {
            Drawable themeDrawable = theme.getDrawable(resId);
            if (themeDrawable != null)
            {
                return themeDrawable;
            }
        }
        
        return d;
    }
    
    /**
     * Touches the action bar only when IcsUtil.useActionBar() returns true; a themed header
     * drawable takes precedence over defaultIcon.
     */
    public static void setHeaderIcon(ActionBar actionBar, MysmsTheme theme, int attr, int defaultIcon)
    {
        if (IcsUtil.useActionBar())
        {
            Drawable header = (theme != null ? theme.getDrawable(attr) : null);
            if (header == null)
            {
                actionBar.setIcon(defaultIcon);
            }
            else
            {
                actionBar.setIcon(header);
            }
        }
    }
    
    /**
     * Static so the constructor can read the flag; false unless the theme sets isUpdate.
     */
    private static boolean isUpdate(Theme theme)
    {
        TypedArray current = theme.obtainStyledAttributes(new int[]{R.attr.isUpdate});
        if (current.getIndexCount() > 0)
        {
            return current.getBoolean(0, false);
        }
        return false;
    }
    
    private static boolean hasTabBarStyle(Theme theme)
    {
        TypedArray current = theme.obtainStyledAttributes(new int[]{R.attr.hasTabBarStyle});
        if (current.getIndexCount() > 0)
        {
            return current.getBoolean(0, false);
        }
        return false;
    }
}
