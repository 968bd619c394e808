/*
 * Feeds an expandable list of theme settings in which each group row is a header string. Each
 * header is a key into a map of child lists, and getChild and getChildrenCount look up that list
 * by the header at the given position. Child rows come in two kinds with separate layouts: a
 * colour entry drawn as a tinted circle beside its title, and a check entry with a checkbox. A
 * recycled view is reused only when its id matches the kind being bound. All check rows share one
 * checked-change listener supplied by the caller, and the checkbox tag tells that listener which
 * entry changed.
 */
package com.zenmevia.android.theme.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.activity.CustomizeThemeActivity;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.util.HashMap;
import java.util.List;

public class CustomizeThemeExpandableListAdapter extends BaseExpandableListAdapter
{

  private final Context context;

  private final List<String> listDataHeader;

  /**
   * Child lists keyed by header text; every header in listDataHeader must be a key here, or
   * HashMap.get returns null and the lookups below throw NullPointerException.
   */
  private final HashMap<String, List<Object>> listDataChild;

  /**
   * Shared by every check row's checkbox; it receives the checkbox itself, whose tag carries the
   * entry's tag.
   */
  private final CompoundButton.OnCheckedChangeListener onCheckedChangeListener;

  public CustomizeThemeExpandableListAdapter(Context context,
                                             List<String> listDataHeader,
                                             HashMap<String, List<Object>> listDataChild,
                                             CompoundButton.OnCheckedChangeListener onCheckedChangeListener)
  {
    this.context = context;
    this.listDataHeader = listDataHeader;
    this.listDataChild = listDataChild;
    this.onCheckedChangeListener = onCheckedChangeListener;
  }

  @Override
  public Object getChild(int groupPosition, int childPosition)
  {
    // Two-step lookup: position to header string, then header to its child list. For example,
    // group 1 with headers ["Colors", "Options"] reads
    // listDataChild.get("Options").get(childPosition).
    return this.listDataChild.get(this.listDataHeader.get(groupPosition)).get(childPosition);
  }

  @Override
  public long getChildId(int groupPosition, int childPosition)
  {
    // Ids are plain positions, which is consistent with hasStableIds returning false.
    return childPosition;
  }

  @SuppressWarnings("deprecation")
  @Override
  public View getChildView(int groupPosition, int childPosition,
                           boolean isLastChild, View convertView, ViewGroup parent)
  {
    final Object item = getChild(groupPosition, childPosition);
    if(item instanceof CustomizeThemeActivity.CustomizeThemeItem)
    {
      final CustomizeThemeActivity.CustomizeThemeItem customizeThemeItem = (CustomizeThemeActivity.CustomizeThemeItem) item;
      final String name = customizeThemeItem.getTitle();

      // Both child kinds share the recycling pool, so a view inflated for the check layout can
      // arrive here; its id does not match R.id.item, and a fresh colour layout is inflated
      // instead.
      if (convertView == null || convertView.getId() != R.id.item)
      {
        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.customize_theme_item_view, null);
      }

      TextView txtListChild = convertView.findViewById(R.id.name);
      ImageView previewView = convertView.findViewById(R.id.color_preview);

      // An explicit colour on the item takes precedence; only when getColor returns null is the
      // colour resource id resolved.
      int color = customizeThemeItem.getColor() != null ? customizeThemeItem.getColor()
              : this.context.getResources().getColor(customizeThemeItem.getColorResId());

      previewView.setImageDrawable(ThemeUtil.getTintDrawable(this.context.getResources().getDrawable(R.drawable.circle), color));
      txtListChild.setText(name);
    }
    else if(item instanceof CustomizeThemeActivity.CustomizeThemeItemCheck)
    {
      final CustomizeThemeActivity.CustomizeThemeItemCheck checkItem = (CustomizeThemeActivity.CustomizeThemeItemCheck) item;
      final String name = checkItem.getTitle();

      // Same recycling guard as the colour branch, keyed on R.id.item_check for the checkbox
      // layout.
      if (convertView == null || convertView.getId() != R.id.item_check)
      {
        LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = infalInflater.inflate(R.layout.customize_theme_item_check_view, null);
      }

      TextView nameView = convertView.findViewById(R.id.name);
      nameView.setText(name);
      CheckBox checkBox = convertView.findViewById(R.id.checkbox);
      // The listener is detached before setChecked so that restoring this entry's state on a
      // recycled row does not report a change the user never made.
      checkBox.setOnCheckedChangeListener(null);
      checkBox.setChecked(checkItem.getValue());
      // The tag is set before the listener is reattached so that any later callback already sees
      // this entry's tag.
      checkBox.setTag(checkItem.getTag());
      checkBox.setOnCheckedChangeListener(onCheckedChangeListener);
      // Tapping the label goes through performClick, which toggles the box and so reaches the
      // shared listener exactly as a direct tap would.
      nameView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          checkBox.performClick();
        }
      });
    }

    return convertView;
  }

  @Override
  public int getChildrenCount(int groupPosition)
  {
    return this.listDataChild.get(this.listDataHeader.get(groupPosition)).size();
  }

  @Override
  public Object getGroup(int groupPosition)
  {
    return this.listDataHeader.get(groupPosition);
  }

  @Override
  public int getGroupCount()
  {
    return this.listDataHeader.size();
  }

  @Override
  public long getGroupId(int groupPosition)
  {
    return groupPosition;
  }

  @Override
  public View getGroupView(int groupPosition, boolean isExpanded,
                           View convertView, ViewGroup parent)
  {
    // Group rows use a single layout, so any non-null recycled view can be rebound as is.
    if (convertView == null)
    {
      LayoutInflater infalInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      convertView = infalInflater.inflate(R.layout.list_group_item, null);
    }

    String headerTitle = (String) getGroup(groupPosition);
    ImageView expandIcon = convertView.findViewById(R.id.expand_icon);
    // The arrow drawable follows isExpanded, pointing up while the group is open, and is tinted
    // with the category text colour each time the row is bound.
    expandIcon.setImageDrawable(ThemeUtil.getTintDrawable(this.context, this.context.getResources().getDrawable(
            isExpanded ? R.drawable.dropdown_up : R.drawable.dropdown), R.color.category_text_color, false));
    convertView.setBackgroundColor(this.context.getResources().getColor(R.color.secondary_color));
    TextView lblListHeader = convertView.findViewById(R.id.header);
    lblListHeader.setText(headerTitle);

    return convertView;
  }

  @Override
  public boolean hasStableIds()
  {
    return false;
  }

  @Override
  public boolean isChildSelectable(int groupPosition, int childPosition)
  {
    // Every child row reports itself as selectable, whatever its kind.
    return true;
  }

}
