/*
 * Wraps a Theme built from a theme package's Resources and applies it to views, windows and menus
 * from code. applyStyle resolves a style's attributes through the wrapped theme and pushes each
 * recognised value onto a view or window. getDrawable and getResourceId resolve single theme
 * attributes, while getDrawableByName maps one of the app's own resource ids onto the resource
 * with the same name and type in the theme package. The static helpers fall back to the app's own
 * resource whenever no theme is given or it yields no drawable. The isUpdate flag is read once at
 * construction, and the widget config is built on first request and then kept.
 */
package com.zenmevia.android.sms.theme;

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
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.widget.ConversationWidgetConfig;

public class MysmsTheme
{
	/**
	 * Attributes read by applyStyle(Window); its switch indexes this array with the positions the
	 * TypedArray reports, so entries must stay in step with the switch cases.
	 */
	private static final int [] WINDOW_ATTRS =
		new int [] {
			android.R.attr.windowBackground
		};

	private Theme theme;
	private Resources resources;
	private String packageName;
	private ConversationWidgetConfig config;
	/**
	 * Read once from the theme's isUpdate attribute; ThemeManager.setTheme uses it to choose
	 * between overlaying the activity style and replacing the whole activity theme.
	 */
	private boolean update;

	public MysmsTheme(String packageName, Resources resources, Theme theme)
	{
		this.packageName = packageName;
		this.resources = resources;
		this.theme = theme;
		this.update = isUpdate(theme);
	}

	public Theme getTheme()
	{
		return theme;
	}

	public String getPackageName()
	{
		return packageName;
	}

	/**
	 * Resolves attrs against defStyle with no XML attribute set and applies only the attributes
	 * the theme defines. getIndex returns a position within attrs, so attrs[attr] is the attribute
	 * id to switch on. The casts expect the view to match the attribute: textSize needs a
	 * TextView, listSelector an AbsListView, divider a ListView, src an ImageView.
	 */
	public void applyStyle(View v, int defStyle, int [] attrs)
	{
		TypedArray a = theme.obtainStyledAttributes(null, attrs, defStyle, 0);
		// Padding is collected across cases and set once after the loop. new Rect() starts at
		// zero, so a style that sets only paddingTop of 4 gives padding 0,4,0,0 and clears the
		// other sides. With padding 8 read before paddingLeft 2, the result is 2,8,8,8.
		Rect padding = null;
		for (int i = 0; i < a.getIndexCount(); i++)
		{
			int attr = a.getIndex(i);
			switch (attrs[attr])
			{
				case android.R.attr.textSize:
					((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimension(attr, 0));
					break;
				case android.R.attr.textStyle:
					((TextView) v).setTypeface(Typeface.defaultFromStyle(a.getInt(attr, 0)));
					break;
				case android.R.attr.textColor:
					((TextView) v).setTextColor(a.getColor(attr, 0));
					break;
				case android.R.attr.gravity:
					((TextView) v).setGravity(a.getInt(attr, 0));
					break;
				case android.R.attr.background:
					v.setBackgroundDrawable(a.getDrawable(attr));
					break;
				case android.R.attr.padding:
					if (padding == null)
					{
						padding = new Rect();
					}
					int p = a.getDimensionPixelSize(attr, 0);
					padding.set(p, p, p, p);
					break;
				case android.R.attr.paddingLeft:
					if (padding == null)
					{
						padding = new Rect();
					}
					padding.left = a.getDimensionPixelSize(attr, 0);
					break;
				case android.R.attr.paddingTop:
					if (padding == null)
					{
						padding = new Rect();
					}
					padding.top = a.getDimensionPixelSize(attr, 0);
					break;
				case android.R.attr.paddingRight:
					if (padding == null)
					{
						padding = new Rect();
					}
					padding.right = a.getDimensionPixelSize(attr, 0);
					break;
				case android.R.attr.paddingBottom:
					if (padding == null)
					{
						padding = new Rect();
					}
					padding.bottom = a.getDimensionPixelSize(attr, 0);
					break;
				case android.R.attr.focusable:
					v.setFocusable(a.getBoolean(attr, false));
					break;
				case android.R.attr.clickable:
					v.setClickable(a.getBoolean(attr, false));
					break;
				case android.R.attr.listSelector:
					((AbsListView) v).setSelector(a.getDrawable(attr));
					break;
				case android.R.attr.src:
					((ImageView) v).setImageDrawable(a.getDrawable(attr));
					break;
				case android.R.attr.divider:
					((ListView) v).setDivider(a.getDrawable(attr));
					break;
				case android.R.attr.maxLines:
					((TextView) v).setMaxLines(a.getInt(attr, 0));
					break;
				case android.R.attr.scrollHorizontally:
					((TextView) v).setHorizontallyScrolling(a.getBoolean(attr, false));
					break;
				case android.R.attr.shadowColor:
					((TextView) v).setShadowLayer(1, 0, 0, a.getColor(attr, 0));
					break;
				case android.R.attr.drawableLeft:
					((TextView) v).setCompoundDrawablesWithIntrinsicBounds(a.getDrawable(attr), null, null, null);
					break;
			}
		}
		if (padding != null)
		{
			v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
		}
		// Recycled only after the loop has read every value.
		a.recycle();
	}

	/**
	 * Sets the window background from the theme, then styles the title view with the theme's
	 * window title style. The platform title id is tried first and the app's own R.id.title
	 * second; if neither is found, only the background changes.
	 */
	public void applyStyle(Window w)
	{
		TypedArray a = theme.obtainStyledAttributes(WINDOW_ATTRS);
		for (int i = 0; i < a.getIndexCount(); i++)
		{
			int attr = a.getIndex(i);
			switch (WINDOW_ATTRS[attr])
			{
				case android.R.attr.windowBackground:
					w.setBackgroundDrawable(a.getDrawable(attr));
					break;
			}
		}
		a.recycle();

		View t = w.getDecorView().findViewById(android.R.id.title);
		if (t == null)
		{
			t = w.getDecorView().findViewById(R.id.title);
		}
		if (t != null)
		{
			applyStyle(t, android.R.attr.windowTitleStyle, R.styleable.windowTitle);
			// The title's parent receives the title background style and is assumed to be a View.
			applyStyle((View) t.getParent(), android.R.attr.windowTitleBackgroundStyle, R.styleable.windowTitleBackground);
		}
	}

	public boolean isUpdate()
	{
		return update;
	}

	public boolean isWindowShowWallpaper()
	{
		TypedArray a = theme.obtainStyledAttributes(new int [] { android.R.attr.windowShowWallpaper });
		// getIndexCount is 0 when the theme does not define the attribute, so false is returned.
		// Otherwise the single requested attribute sits at index 0.
		return a.getIndexCount() > 0 ? a.getBoolean(0, false) : false;
	}

	public boolean isWindowFloating()
	{
		TypedArray a = theme.obtainStyledAttributes(new int [] { android.R.attr.windowIsFloating });
		return a.getIndexCount() > 0 ? a.getBoolean(0, false) : false;
	}

	public boolean usesActionBar()
	{
		TypedArray a = theme.obtainStyledAttributes(new int [] { R.attr.usesActionBar });
		return a.getIndexCount() > 0 ? a.getBoolean(0, false) : false;
	}

	/**
	 * resolveRefs is true, so references are followed to the final resource id. Returns 0 when the
	 * theme does not define the attribute.
	 */
	public int getResourceId(int attr)
	{
		TypedValue value = new TypedValue();
		if (theme.resolveAttribute(attr, value, true))
		{
			return value.resourceId;
		}
		return 0;
	}

	/**
	 * Loads the resolved resource from the theme package's resources. Returns null when the
	 * attribute is not resolved or loading throws, which makes the static helpers use their
	 * fallback.
	 */
	public Drawable getDrawable(int attr)
	{
		TypedValue value = new TypedValue();
		if (theme.resolveAttribute(attr, value, true))
		{
			try
			{
				return resources.getDrawable(value.resourceId);
			}
			catch (Exception e)
			{
				App.error("theme resource couldn't be loaded", e);
			}
		}
		return null;
	}

	/**
	 * Reads the entry name and type of an app resource id (for example a drawable named foo) and
	 * fetches the resource of that name and type from the theme package. When the package has no
	 * such resource, getIdentifier gives 0, the getDrawable call fails, the error is logged and
	 * null is returned.
	 */
	public Drawable getDrawableByName(int resid)
	{
		Resources appResources = App.getContext().getResources();
		String name = appResources.getResourceEntryName(resid);
		String type = appResources.getResourceTypeName(resid);

		int id = resources.getIdentifier(name, type, packageName);
		Drawable d = null;
		try
		{
			d = resources.getDrawable(id);
		}
		catch (Exception e)
		{
			App.error("theme resource couldn't be loaded", e);
		}
		return d;
	}

	/**
	 * The config is built on the first call and cached, even when it stays empty. If the theme
	 * package has no conversation_widget layout, no fields are set here. Otherwise each view id is
	 * looked up by name in the theme package, and any name not found yields 0.
	 */
	public ConversationWidgetConfig getConversationWidgetConfig()
	{
		if (config == null)
		{
			config = new ConversationWidgetConfig();
			int layoutId = resources.getIdentifier("conversation_widget", "layout", packageName);
			if (layoutId > 0)
			{
				config.packageName = packageName;
				config.layoutResId = layoutId;
				config.conversationsAreaResId = resources.getIdentifier("conversations_area", "id", packageName);
				config.newMessageResId = resources.getIdentifier("new_message", "id", packageName);
				config.nextMessageResId = resources.getIdentifier("next_message", "id", packageName);
				config.prevMessageResId = resources.getIdentifier("prev_message", "id", packageName);
				config.messageAreaResId = resources.getIdentifier("message_area", "id", packageName);
				config.conversationContactResId = resources.getIdentifier("conversation_contact", "id", packageName);
				config.conversationTimeResId = resources.getIdentifier("conversation_time", "id", packageName);
				config.conversationAvatarResId =
						resources.getIdentifier("conversation_avatar", "id", packageName);
				config.conversationOutgoingTextResId =
						resources.getIdentifier("conversation_text_outgoing", "id", packageName);
				config.conversationIncomingTextResId =
						resources.getIdentifier("conversation_text_incoming", "id", packageName);
				config.numberMessagesResId =
						resources.getIdentifier("number_messages", "id", packageName);
				config.prevThreadResId = resources.getIdentifier("prev_thread", "id", packageName);
				config.nextThreadResId = resources.getIdentifier("next_thread", "id", packageName);
				// Each of the three arrays holds three ids, ordered by the number in their names.
				config.imageLayoutResIds = new int []
					{
						resources.getIdentifier("imageLayout1", "id", packageName),
						resources.getIdentifier("imageLayout2", "id", packageName),
						resources.getIdentifier("imageLayout3", "id", packageName)
					};
				config.imageResIds = new int []
					{
						resources.getIdentifier("image1", "id", packageName),
						resources.getIdentifier("image2", "id", packageName),
						resources.getIdentifier("image3", "id", packageName)
					};
				config.unreadResIds = new int []
					{
						resources.getIdentifier("unread1", "id", packageName),
						resources.getIdentifier("unread2", "id", packageName),
						resources.getIdentifier("unread3", "id", packageName)
					};
				// Unlike the ids above, the avatar comes from a theme attribute and not from a
				// name lookup.
				config.avatarResId = getResourceId(R.attr.avatarDefaultDrawable);
			}
		}
		return config;
	}

	/**
	 * Uses the theme's drawable for attr when a theme is given and resolves it; otherwise uses
	 * fallbackResid from the app.
	 */
	public static void setViewBackground(View view, MysmsTheme theme, int attr, int fallbackResid)
	{
		Drawable d = null;
		if (theme != null)
		{
			d = theme.getDrawable(attr);
		}
		if (d == null)
		{
			view.setBackgroundResource(fallbackResid);
		}
		else
		{
			view.setBackgroundDrawable(d);
		}
	}

	/**
	 * Does nothing when there is no menu or no item with itemId. The icon is looked up by the
	 * resource's name in the theme package, not through a theme attribute.
	 */
	public static void setMenuIcon(Menu menu, int itemId, MysmsTheme theme, int resid)
	{
		if (menu != null)
		{
			MenuItem item = menu.findItem(itemId);
			if (item != null)
			{
				Drawable d = null;
				if (theme != null)
				{
					d = theme.getDrawableByName(resid);
				}
				if (d == null)
				{
					item.setIcon(resid);
				}
				else
				{
					item.setIcon(d);
				}
			}
		}
	}

	public static void setImage(ImageView view, MysmsTheme theme, int attr, int fallbackResid)
	{
		Drawable d = null;
		if (theme != null)
		{
			d = theme.getDrawable(attr);
		}
		if (d == null)
		{
			view.setImageResource(fallbackResid);
		}
		else
		{
			view.setImageDrawable(d);
		}
	}

	/**
	 * Static form so that the constructor can compute the flag from the raw Theme.
	 */
	private static boolean isUpdate(Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int [] { R.attr.isUpdate });
		return a.getIndexCount() > 0 ? a.getBoolean(0, false) : false;
	}
}
