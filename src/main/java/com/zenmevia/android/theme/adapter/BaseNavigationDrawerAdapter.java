/*
 * Base adapter for navigation drawer rows. The framework's position-based getView fetches the row
 * with getItem, casts it to the nested Item and passes it to the subclass's Item-based getView.
 * Subclasses supply getItem, getCount and row rendering, and every row reports id 0.
 */
package com.zenmevia.android.theme.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseNavigationDrawerAdapter extends BaseAdapter
{
  private Context context;

  public BaseNavigationDrawerAdapter(Context context)
  {
    this.context = context;
  }

  protected Context getContext()
  {
    return context;
  }

  @Override
  public long getItemId(int position)
  {
    return 0;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    // The cast throws ClassCastException unless getItem returns an Item, so subclasses must fill
    // the adapter with Item instances.
    return getView((Item) getItem(position), convertView, parent);
  }

  public abstract View getView(Item item, View convertView, ViewGroup parent);

  /**
   * Item is an inner, non-static class, so each instance must be created through an enclosing
   * adapter instance.
   */
  public class Item
  {
    private int identifier;
    private Drawable drawable;
    private String text;

    public Item(int identifier, Drawable drawable, String text)
    {
      this.identifier = identifier;
      this.drawable = drawable;
      this.text = text;
    }

    public Drawable getDrawable()
    {
      return drawable;
    }

    public int getIdentifier()
    {
      return identifier;
    }

    public String getText()
    {
      return text;
    }
  }
}
