/*
 * Base for dialogs anchored at the bottom edge. The constructor picks the theme's sheet style, and
 * onCreate lets the subclass build its content through init, then pins the window full width to
 * the bottom. setListLayout sizes a GridView from its first row and getNumColumns, so a subclass
 * with a grid calls it after binding its adapter. The nested Builder holds the options a
 * subclass's sheet reads in init, and parseXml turns a menu resource into MenuItem rows.
 */
package com.zenmevia.android.theme.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.appcompat.view.menu.MenuBuilder;

import com.zenmevia.android.theme.R;

import java.util.ArrayList;

/**
 * Dialog that slides up from the bottom of the screen with a list of actions. Subclasses build
 * the sheet's content in init, which runs when the dialog is first shown; their Builder collects
 * the items and shows the sheet.
 */
public abstract class BottomSheet extends Dialog implements View.OnClickListener
{
    public BottomSheet(Context context)
    {
        // The style is needed before the superclass constructor runs, hence the static lookup.
        super(context, getSheetStyle(context));
    }

    /**
     * The style the context's theme names as bottomSheetStyle, else BottomSheet.Dialog.
     */
    private static int getSheetStyle(Context context)
    {
        TypedArray attributes = context.obtainStyledAttributes(R.styleable.BottomSheet);
        int style = attributes.getResourceId(R.styleable.BottomSheet_bottomSheetStyle, R.style.BottomSheet_Dialog);
        // Recycled once the id is read; the TypedArray is not used afterwards.
        attributes.recycle();
        return style;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Runs first, so the subclass's content view exists before the window layout is changed.
        init(getContext());

        // Full width at the bottom edge, as high as the content.
        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.BOTTOM);
    }

    /**
     * Sets the content view and binds the items; called once, before the sheet shows.
     */
    public abstract void init(Context context);

    /**
     * The items are listed one per row.
     */
    public int getNumColumns()
    {
        // Subclasses that show a grid override this; setListLayout divides the item count by it.
        return 1;
    }

    /**
     * Makes the grid as high as all its rows, which a grid measured to wrap its content is not.
     * Call after the adapter is set.
     */
    public void setListLayout(GridView list)
    {
        ListAdapter adapter = list.getAdapter();
        if (adapter == null || adapter.getCount() == 0)
        {
            return;
        }

        int columns = getNumColumns();
        // Rounds up: 7 items in 3 columns give (7 + 2) / 3 = 3 rows.
        int rows = (adapter.getCount() + columns - 1) / columns;

        // Every row is taken to be as high as the first one. That row is measured without
        // constraints, so its height is the height it asks for.
        View row = adapter.getView(0, null, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // For 3 rows of 48 px with 8 px spacing and 4 px padding at top and bottom: 3 * 48 + 2 * 8
        // + 4 + 4 = 168 px.
        params.height = rows * row.getMeasuredHeight() + (rows - 1) * list.getVerticalSpacing()
                + list.getPaddingTop() + list.getPaddingBottom();
        list.setLayoutParams(params);
    }

    /**
     * One row of the sheet.
     */
    public static class MenuItem
    {
        public int id;
        public CharSequence text;
        public Drawable icon;
        public boolean isContact;
    }

    public abstract static class Builder
    {
        protected final Activity context;
        // Public: the sheet built from this builder reads them in its init.
        public CharSequence title;
        public Drawable icon;
        public DialogInterface.OnClickListener listener;
        public DialogInterface.OnDismissListener dismissListener;
        /**
         * Limit of rows; -1 for none.
         */
        public int limit = -1;

        public Builder(Activity context)
        {
            this.context = context;
        }

        public Builder title(CharSequence title)
        {
            this.title = title;
            return this;
        }

        /**
         * The listener gets the sheet and the id of the item clicked.
         */
        public Builder listener(DialogInterface.OnClickListener listener)
        {
            this.listener = listener;
            return this;
        }

        /**
         * Sets the items of the sheet, from the given menu resource or otherwise.
         */
        public abstract Builder sheet(int menuRes);

        public abstract BottomSheet show();

        /**
         * Adds the visible items of a menu resource, with their ids, titles and icons.
         */
        protected void parseXml(int menuRes, ArrayList<MenuItem> menuItems)
        {
            // A detached menu that only collects the inflated items; nothing is shown.
            Menu menu = new MenuBuilder(context);
            context.getMenuInflater().inflate(menuRes, menu);

            for (int i = 0; i < menu.size(); i++)
            {
                android.view.MenuItem item = menu.getItem(i);
                // Hidden items are skipped, and the rest keep the order of the menu resource.
                if (item.isVisible())
                {
                    MenuItem menuItem = new MenuItem();
                    menuItem.id = item.getItemId();
                    menuItem.text = item.getTitle();
                    menuItem.icon = item.getIcon();
                    // Appends to the caller's list, which is not cleared first, so calling this
                    // twice adds the items twice.
                    menuItems.add(menuItem);
                }
            }
        }
    }
}
