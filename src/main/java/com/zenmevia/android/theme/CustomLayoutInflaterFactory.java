/*
 * Builds views during layout inflation and recolors them from the current theme. Names are
 * resolved first through AppCompatDelegate and then by reflective construction, and each view then
 * passes through the apply overloads its type matches. The static block fills the shared static
 * styleable arrays and attribute indices once per class load, mostly by reflection on the
 * platform's internal styleable class. Every apply overload first checks that the arrays and
 * indices it needs were found, and skips its styling otherwise. Colors are read through
 * context.getResources(), so a Resources subclass on that context can supply its own values.
 */
package com.zenmevia.android.theme;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.apache.log4j.Logger;

@SuppressWarnings({"rawtypes", "unchecked"})
public class CustomLayoutInflaterFactory implements LayoutInflater.Factory2 {
    // Parameter types of the (Context, AttributeSet) constructor that onCreateView needs for a
    // view it builds itself.
    private static final Class<?>[] constructorSignature = new Class[]{Context.class, AttributeSet.class};
    private static Logger logger = Logger.getLogger(CustomLayoutInflaterFactory.class);
    // Styleable attribute arrays passed to obtainStyledAttributes; any of them stays null when its
    // lookup fails.
    private static int[] textView;
    private static int[] textViewAppearance;
    private static int[] textAppearance;
    private static int[] toolbar;
    private static int[] compoundButton;
    private static int[] absListView;
    private static int[] autoCompleteTextView;

    // Indices into the matching styleable arrays, compared against TypedArray.getIndex results;
    // null means the index could not be read.
    private static Integer textView_textColor;
    private static Integer textView_textColorHint;
    private static Integer textView_textColorLink;
    private static Integer textViewAppearance_textAppearance;
    private static Integer textAppearance_textColor;
    private static Integer textAppearance_textColorHint;
    private static Integer textAppearance_textColorLink;
    private static Integer toolbar_titleTextColor;
    private static Integer toolbar_subtitleTextColor;
    private static Integer compoundButton_buttonTint;
    private static Integer absListView_listSelector;
    private static Integer autoCompleteTextView_dropDownSelector;

    // Resource ids of two platform text appearance styles, cached the first time apply(TextView)
    // meets them by name.
    private static Integer textAppearance_Material_ListItem;
    private static Integer textAppearance_Material_Subhead;

    // Given the first chance to create each view in onCreateView.
    private AppCompatDelegate appCompatDelegate;

    public CustomLayoutInflaterFactory(AppCompatDelegate appCompatDelegate) {
        this.appCompatDelegate = appCompatDelegate;
    }

    static {
        try {
            // If this internal class cannot be loaded, the catch below runs and every field stays
            // null, so every apply overload leaves views untouched.
            Class systemResourcesClazz = Class.forName("com.android.internal.R$styleable");

            textView = getIntArrayField(systemResourcesClazz, "TextView");
            textViewAppearance = getIntArrayField(systemResourcesClazz, "TextViewAppearance");
            textAppearance = getIntArrayField(systemResourcesClazz, "TextAppearance");
            // Taken from this package's own R class rather than by reflection, so it is never null
            // here.
            toolbar = R.styleable.Toolbar;
            compoundButton = getIntArrayField(systemResourcesClazz, "CompoundButton");
            absListView = getIntArrayField(systemResourcesClazz, "AbsListView");
            autoCompleteTextView = getIntArrayField(systemResourcesClazz, "AutoCompleteTextView");

            textView_textColor = getIntField(systemResourcesClazz, "TextView_textColor");
            textView_textColorHint = getIntField(systemResourcesClazz, "TextView_textColorHint");
            textView_textColorLink = getIntField(systemResourcesClazz, "TextView_textColorLink");
            textViewAppearance_textAppearance = getIntField(systemResourcesClazz, "TextViewAppearance_textAppearance");
            // The text appearance color indices are read only when the TextViewAppearance array
            // and its index exist, because the first pass of apply(TextView) needs all of them.
            if ((textViewAppearance != null) && (textViewAppearance_textAppearance != null)) {
                textAppearance_textColor = getIntField(systemResourcesClazz, "TextAppearance_textColor");
                textAppearance_textColorHint = getIntField(systemResourcesClazz, "TextAppearance_textColorHint");
                textAppearance_textColorLink = getIntField(systemResourcesClazz, "TextAppearance_textColorLink");
            }

            if (toolbar != null) {
                toolbar_titleTextColor = R.styleable.Toolbar_titleTextColor;
                toolbar_subtitleTextColor = R.styleable.Toolbar_subtitleTextColor;
            }

            if (compoundButton != null) {
                compoundButton_buttonTint = getIntField(systemResourcesClazz, "CompoundButton_buttonTint");
            }

            absListView_listSelector = getIntField(systemResourcesClazz, "AbsListView_listSelector");
            autoCompleteTextView_dropDownSelector = getIntField(systemResourcesClazz, "AutoCompleteTextView_dropDownSelector");
        } catch (Exception e) {
            Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable initialize", e);
        }
    }

    // Colors a TextView in two passes. The first pass reads the text appearance style the view
    // uses, with textViewStyle as the default, and applies its color references. The second pass
    // reads the view's own TextView attributes. Because the second pass runs later, colors it sets
    // override those from the appearance. A failure in either pass is logged, and the other pass
    // still runs.
    public static void apply(TextView view, Context context, AttributeSet attrs) {
        Resources.Theme theme = context.getTheme();
        if ((textViewAppearance != null) && (textViewAppearance_textAppearance != null)
                && (textAppearance_textColor != null) && (textAppearance_textColorHint != null) && (textAppearance_textColorLink != null)) {
            try {
                TypedArray time = theme.obtainStyledAttributes(attrs, textViewAppearance, android.R.attr.textViewStyle, 0);
                // Returns -1 when no text appearance is set, and textAppearanceTa then stays null.
                int textAppearanceAttr = time.getResourceId(textViewAppearance_textAppearance, -1);
                time.recycle();
                TypedArray textAppearanceTa = null;
                if (textAppearanceAttr != -1) {
                    // Resource names are compared only while the cache is null, so after both
                    // styles are cached, these name lookups are no longer made.
                    if ((textAppearance_Material_ListItem == null) && context.getResources().getResourceName(textAppearanceAttr).equals("android:style/TextAppearance.Material.ListItem")) {
                        textAppearance_Material_ListItem = textAppearanceAttr;
                    }
                    if ((textAppearance_Material_Subhead == null) && context.getResources().getResourceName(textAppearanceAttr).equals("android:style/TextAppearance.Material.Subhead")) {
                        textAppearance_Material_Subhead = textAppearanceAttr;
                    }

                    // The platform ListItem and Subhead appearances are replaced by this package's
                    // TextAppearance_Large and TextAppearance_Medium. Any other appearance is read
                    // as it is.
                    if ((textAppearance_Material_ListItem != null) && (textAppearanceAttr == textAppearance_Material_ListItem)) {
                        textAppearanceTa = theme.obtainStyledAttributes(R.style.TextAppearance_Large, CustomLayoutInflaterFactory.textAppearance);
                    } else if ((textAppearance_Material_Subhead != null) && (textAppearanceAttr == textAppearance_Material_Subhead)) {
                        textAppearanceTa = theme.obtainStyledAttributes(R.style.TextAppearance_Medium, CustomLayoutInflaterFactory.textAppearance);
                    } else {
                        textAppearanceTa = theme.obtainStyledAttributes(textAppearanceAttr, CustomLayoutInflaterFactory.textAppearance);
                    }
                }
                // no text appearance set: nothing to style here
                if (textAppearanceTa != null) {
                    // get Current custom values from themes...
                    for (int i = 0, count = textAppearanceTa.getIndexCount(); i < count; ++i) {
                        int attr = textAppearanceTa.getIndex(i);
                        // A value of 0 means the attribute holds a literal color and not a
                        // reference, and this pass ignores literal colors.
                        int resId = textAppearanceTa.getResourceId(attr, 0);
                        if (resId != 0) {
                            if (attr == textAppearance_textColor) {
                                view.setTextColor(context.getResources().getColorStateList(resId, null));
                            } else if (attr == textAppearance_textColorHint) {
                                view.setHintTextColor(context.getResources().getColorStateList(resId, null));
                            } else if (attr == textAppearance_textColorLink) {
                                view.setLinkTextColor(context.getResources().getColorStateList(resId, null));
                            }
                        }
                    }
                    // recycle it
                    textAppearanceTa.recycle();
                }
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style TextViewAppearance", e);
            }
        }

        // Unlike the first pass, this pass also handles literal colors through the else branch
        // below.
        if (textView != null) {
            try {
                TypedArray ta = theme.obtainStyledAttributes(attrs, textView, android.R.attr.textViewStyle, 0);

                // get Current custom values from themes...
                for (int i = 0, count = ta.getIndexCount(); i < count; ++i) {
                    int attr = ta.getIndex(i);
                    // For example, android:textColor="@color/x" yields x's id and goes through
                    // getColorStateList. A literal such as "#ff0000" yields 0 and is read with
                    // ta.getColorStateList.
                    int resId = ta.getResourceId(attr, 0);
                    if (resId != 0) {
                        if (attr == textView_textColor) {
                            view.setTextColor(context.getResources().getColorStateList(resId, null));
                        } else if (attr == textView_textColorHint) {
                            view.setHintTextColor(context.getResources().getColorStateList(resId, null));
                        } else if (attr == textView_textColorLink) {
                            view.setLinkTextColor(context.getResources().getColorStateList(resId, null));
                        }
                    } else { // non resId set color directly
                        if (attr == textView_textColor) {
                            view.setTextColor(ta.getColorStateList(attr));
                        } else if (attr == textView_textColorHint) {
                            view.setHintTextColor(ta.getColorStateList(attr));
                        } else if (attr == textView_textColorLink) {
                            view.setLinkTextColor(ta.getColorStateList(attr));
                        }
                    }
                }
                // recycle it
                ta.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style TextView", e);
            }
        }
    }

    // Reads a public static int[] field by name. Because the field is static, the object passed to
    // get is ignored. On any failure it returns null and logs at trace level only.
    private static int[] getIntArrayField(Class clazz, String name) {
        try {
            Field f = clazz.getField(name);
            return (int[]) f.get(clazz);
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace("unable to get field " + name + " for clazz " + clazz.getName(), e);
            }
            return null;
        }
    }

    // Same lookup as getIntArrayField for a static int field, boxed by Field.get. It returns null
    // on failure.
    private static Integer getIntField(Class clazz, String name) {
        try {
            Field f = clazz.getField(name);
            return (Integer) f.get(clazz);
        } catch (Exception e) {
            if (logger.isTraceEnabled()) {
                logger.trace("unable to get field " + name + " for clazz " + clazz.getName(), e);
            }
            return null;
        }
    }

    // Recolors an EditText's cursor through private framework fields. It reads the cursor drawable
    // resource id from TextView and the editor object from TextView, loads that drawable twice,
    // tints both with SRC_IN, and stores the pair in the editor's cursor array. Any Throwable is
    // swallowed, and the cursor then keeps its look.
    private static void setCursorDrawableColor(EditText editText, int color) {
        try {
            Field fCursorDrawableRes =
                    TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int mCursorDrawableRes = fCursorDrawableRes.getInt(editText);

            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);

            final Drawable[] drawables = {
                    editText.getContext().getResources().getDrawable(mCursorDrawableRes, null),
                    editText.getContext().getResources().getDrawable(mCursorDrawableRes, null),};
            drawables[0].setColorFilter(color, PorterDuff.Mode.SRC_IN);
            drawables[1].setColorFilter(color, PorterDuff.Mode.SRC_IN);

            fCursorDrawable.set(editor, drawables);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // The parentless Factory variant delegates to the Factory2 variant with a null parent.
        return onCreateView(null, name, context, attrs);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {

        View v = null;
        // check for AppCompatFactory
        v = appCompatDelegate.createView(parent, name, context, attrs);

        // check for custom view
        if (v == null) {
            // A bare name gets the android.widget. prefix, so "ListView" loads
            // android.widget.ListView, while a dotted name is loaded as a full class name.
            String className = name.contains(".") ? "" : "android.widget.";
            try {
                // asSubclass throws for classes that are not Views. This, a missing class or a
                // missing (Context, AttributeSet) constructor all end in the empty catch with v
                // still null.
                Class c = context.getClassLoader().loadClass(className + name).asSubclass(View.class);
                Constructor constructor = c.getConstructor(constructorSignature);
                constructor.setAccessible(true);
                v = (View) constructor.newInstance(context, attrs);
            } catch (Exception ex) {
                // unable to create the view, just ignore
            }
        }

        // apply theme
        if (v instanceof SearchView.SearchAutoComplete) {
            // handle search view
            apply((SearchView.SearchAutoComplete) v, context, attrs);
        } else if (v instanceof TextView) {
            // The if-else makes a SearchAutoComplete get only the toolbar-color styling, not the
            // TextView passes.
            apply((TextView) v, context, attrs);
        }

        // The checks from here on are independent, so a view that is several of these types gets
        // each matching step, after the text color step above.
        if (v instanceof AutoCompleteTextView) {
            apply((AutoCompleteTextView) v, context, attrs);
        }

        if (v instanceof Toolbar) {
            apply((Toolbar) v, context, attrs);
        }

        if (v instanceof CompoundButton) {
            apply((CompoundButton) v, context, attrs);
        }

        if (v instanceof AbsListView) {
            apply((AbsListView) v, context, attrs);
        }

        // May be null. Under the LayoutInflater.Factory2 contract, the inflater then creates the
        // view itself, unstyled by this class.
        return v;
    }

    // Colors the search field's text and cursor with the title text color that the Toolbar
    // attributes of this view resolve to, using toolbarStyle as the default style. Only a color
    // given as a resource reference is applied.
    public static void apply(SearchView.SearchAutoComplete view, Context context, AttributeSet attrs) {
        if ((toolbar != null) && (toolbar_titleTextColor != null)) {
            try {
                Resources.Theme theme = context.getTheme();
                TypedArray ta = theme.obtainStyledAttributes(attrs, toolbar, android.R.attr.toolbarStyle, 0);

                for (int i = 0, count = ta.getIndexCount(); i < count; ++i) {
                    int attr = ta.getIndex(i);
                    int resId = ta.getResourceId(attr, 0);
                    if (resId != 0) {
                        if (attr == toolbar_titleTextColor) {
                            view.setTextColor(context.getResources().getColor(resId, null));
                            setCursorDrawableColor(view, context.getResources().getColor(resId, null));
                        }
                    }
                }
                // recycle it
                ta.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style SearchAutoComplete", e);
            }
        }
    }

    public static void apply(Toolbar toolbar, Context context, AttributeSet attrs) {
        // All three values must be present, because both the title and the subtitle index are
        // compared in the loop.
        if ((CustomLayoutInflaterFactory.toolbar != null) && (toolbar_titleTextColor != null) && (toolbar_subtitleTextColor != null)) {
            Resources.Theme theme = context.getTheme();
            try {
                // The qualified name is needed because the parameter named toolbar shadows the
                // static array.
                TypedArray ta = theme.obtainStyledAttributes(attrs, CustomLayoutInflaterFactory.toolbar, android.R.attr.toolbarStyle, 0);

                for (int i = 0, count = ta.getIndexCount(); i < count; ++i) {
                    int attr = ta.getIndex(i);
                    int resId = ta.getResourceId(attr, 0);
                    if (resId != 0) {
                        if (attr == toolbar_titleTextColor) {
                            toolbar.setTitleTextColor(context.getResources().getColor(resId, null));
                        } else if (attr == toolbar_subtitleTextColor) {
                            toolbar.setSubtitleTextColor(context.getResources().getColor(resId, null));
                        }
                    }
                }
                // recycle it
                ta.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style Toolbar", e);
            }
        }
    }

    // Applies buttonTint from the view's attributes, with checkboxStyle as the default style, and
    // only when it is a resource reference.
    public static void apply(CompoundButton view, Context context, AttributeSet attrs) {
        if ((compoundButton != null) && (compoundButton_buttonTint != null)) {
            try {
                Resources.Theme theme = context.getTheme();
                TypedArray ta = theme.obtainStyledAttributes(attrs, compoundButton, android.R.attr.checkboxStyle, 0);

                for (int i = 0, count = ta.getIndexCount(); i < count; ++i) {
                    int attr = ta.getIndex(i);
                    int resId = ta.getResourceId(attr, 0);
                    if (resId != 0) {
                        if (attr == compoundButton_buttonTint) {
                            view.setButtonTintList(context.getResources().getColorStateList(resId, null));
                        }
                    }
                }
                // recycle it
                ta.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style CompoundButton", e);
            }
        }
    }

    // Sets the list selector from the listSelector attribute, with listViewStyle as the default
    // style. This overload checks only the array before reading.
    public static void apply(AbsListView view, Context context, AttributeSet attrs) {
        if (absListView == null) {
            return;
        }

        try {
            Resources.Theme theme = context.getTheme();
            // An exception anywhere in reading or applying is caught below, so inflation continues
            // with the view unstyled.
            TypedArray ta = theme.obtainStyledAttributes(attrs, absListView, android.R.attr.listViewStyle, 0);

            for (int i = 0, count = ta.getIndexCount(); i < count; ++i) {
                int attr = ta.getIndex(i);
                int resId = ta.getResourceId(attr, 0);
                if (resId != 0) {
                    if (attr == absListView_listSelector) {
                        view.setSelector(context.getResources().getDrawable(resId, null));
                    }
                }
            }
            // recycle it
            ta.recycle();
        } catch (Exception e) {
            Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style AbsListView", e);
        }
    }

    // Applies a dropDownSelector reference to the view's private popup, with autoCompleteTextView
    // Style as the default style.
    public static void apply(AutoCompleteTextView view, Context context, AttributeSet attrs) {
        if ((autoCompleteTextView != null) && (autoCompleteTextView_dropDownSelector != null)) {
            try {
                Resources.Theme theme = context.getTheme();
                TypedArray ta = theme.obtainStyledAttributes(attrs, autoCompleteTextView, android.R.attr.autoCompleteTextViewStyle, 0);

                for (int i = 0, count = ta.getIndexCount(); i < count; ++i) {
                    int attr = ta.getIndex(i);
                    int resId = ta.getResourceId(attr, 0);
                    if (resId != 0) {
                        if (attr == autoCompleteTextView_dropDownSelector) {
                            try {
                                // The popup is reached through a private field. A failure here is
                                // printed, and the loop and recycle still run.
                                Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
                                popupField.setAccessible(true);
                                ListPopupWindow popup = (ListPopupWindow) popupField.get(view);
                                popup.setListSelector(context.getResources().getDrawable(resId, null));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // recycle it
                ta.recycle();
            } catch (Exception e) {
                Logger.getLogger(CustomLayoutInflaterFactory.class).error("unable to style AutoCompleteTextView", e);
            }
        }
    }

}
