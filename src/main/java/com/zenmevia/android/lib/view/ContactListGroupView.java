/*
 * An expandable list of contact groups in which groups and their members can be checked. The first
 * populate loads the groups on a background thread, sorts them by name ignoring case, and posts
 * them to the UI thread. Members of a group load lazily and synchronously when it is expanded or
 * checked. checkedNumbers holds the selected numbers and is brought up to date with the members'
 * checkboxes in getCheckedNumbers. groupsCheckable and loaded change only on the UI thread,
 * through post.
 */
package com.zenmevia.android.lib.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ContactListActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactCheckable;
import com.zenmevia.android.lib.contact.ContactGroup;
import com.zenmevia.android.lib.contact.ContactGroupCheckable;
import com.zenmevia.android.lib.theme.MysmsTheme;
import com.zenmevia.android.lib.util.EntryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ContactListGroupView extends ExpandableListView implements ContactListView,
		ExpandableListView.OnChildClickListener {

	/**
	 * Groups in display order. Adapter positions index straight into this list.
	 */
	private ArrayList<ContactGroupCheckable> groupsCheckable;

	/**
	 * The list passed to populate is kept by reference. getCheckedNumbers adds to it and removes
	 * from it in place.
	 */
	private ArrayList<String> checkedNumbers;

	private ContactAdapter adapter;

	/**
	 * Stays false until the posted runnable has added the groups. It decides whether populate
	 * loads groups and whether getCheckedNumbers merges.
	 */
	private boolean loaded;

	private ContactListActivity.AvatarHandler avatarHandler;

	private boolean avatarsEnabled;

	private MysmsTheme theme;

	public ContactListGroupView(Context context) {
		super(context);

		// Built in code, nothing inflates this view, so the setup in onFinishInflate is run by
		// hand.
		onFinishInflate();
	}

	public ContactListGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onFinishInflate() {
		super.onFinishInflate();

		groupsCheckable = new ArrayList<ContactGroupCheckable>();

		adapter = new ContactAdapter();
		setAdapter(adapter);
		setOnChildClickListener(this);
		setCacheColorHint(getResources().getColor(android.R.color.transparent));
		setBackgroundResource(android.R.color.transparent);
	}

	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
			int childPosition, long id) {
		boolean handled = true;

		ContactCheckable check = adapter.getChild(groupPosition, childPosition);
		if (check != null) {
			check.setChecked(!check.isChecked());
			// Redraws the list so the toggled member's checkbox reflects the flipped state.
			adapter.notifyDataSetChanged();
		} else {

			handled = false;
		}

		return handled;
	}

	public void setAvatarHandler(ContactListActivity.AvatarHandler avatarHandler) {
		this.avatarHandler = avatarHandler;
	}

	public void populate(ArrayList<String> checkedNumbers) {
		this.checkedNumbers = checkedNumbers;
		// The first call loads the groups. Later calls only reapply checkedNumbers to members that
		// are already loaded.
		if (!loaded) {
			// The progress indicator is shown only when the context is an Activity.
			if (getContext() instanceof Activity) {
				((Activity) getContext()).setProgressBarIndeterminateVisibility(true);
			}

			new Thread(new Runnable() {
				public void run() {
					final ArrayList<ContactGroupCheckable> groups = new ArrayList<ContactGroupCheckable>();
					App.getContactManager().getContactGroups(new EntryListener<ContactGroup>() {
						public void onEntry(ContactGroup group) {
							// The list is filled off the UI thread and handed to the adapter on the
							// UI thread once loading ends.
							groups.add(new ContactGroupCheckable(group, false));
						}
					});

					Collections.sort(groups, new Comparator<ContactGroupCheckable>() {
						public int compare(ContactGroupCheckable group1,
								ContactGroupCheckable group2) {
							return group1
									.getContactGroup()
									.getName()
									.compareToIgnoreCase(
											group2.getContactGroup().getName());
						}
					});

					// post runs on the UI thread, so the adapter's list is changed only there.
					post(new Runnable() {
						public void run() {
							groupsCheckable.addAll(groups);
							// Set once the groups are in, so getCheckedNumbers merges from them.
							loaded = true;
							adapter.notifyDataSetInvalidated();
							if (getContext() instanceof Activity) {
								((Activity) getContext()).setProgressBarIndeterminateVisibility(false);
							}
						}
					});
				}
			}).start();

		} else if (checkedNumbers != null) {
			// Groups whose members are not loaded are skipped. They pick up checkedNumbers later,
			// in loadContactCheckable.
			for (ContactGroupCheckable groupCheckable : groupsCheckable) {
				if (groupCheckable.getContacts() != null) {
					for (ContactCheckable contactCheckable : groupCheckable.getContacts()) {
						contactCheckable.setChecked(checkedNumbers.contains(contactCheckable.getContact().getNumber()));
					}
				}
			}

			adapter.notifyDataSetInvalidated();
		}

		// Themed drawables are applied only if applyTheme ran before this call, because applyTheme
		// only stores the theme.
		if (theme != null) {
			// apply themed divider and selector
			Drawable divider = theme.getDrawable(R.attr.listDividerDrawable);
			if (divider != null) {
				setDivider(divider);
			}
			Drawable selector = theme.getDrawable(R.attr.listSelectorDrawable);
			if (selector != null) {
				setSelector(selector);
			}
		}
	}

	public ArrayList<String> getCheckedNumbers() {
		ArrayList<String> checkedNumbers;

		// Before loading finishes, the list given to populate comes back unchanged, possibly null.
		if (!loaded) {
			checkedNumbers = this.checkedNumbers;
		} else {
			if (this.checkedNumbers == null) {
				this.checkedNumbers = new ArrayList<String>();
			}

			// Merges in place. A checked loaded member adds its number once, an unchecked one
			// removes it, and numbers of members not loaded stay. For example, [A, B] with A
			// unchecked and C checked becomes [B, C].
			for (ContactGroupCheckable groupCheckable : groupsCheckable) {
				if (groupCheckable.getContacts() != null) {
					for (ContactCheckable contactCheckable : groupCheckable.getContacts()) {
						String number = contactCheckable.getContact().getNumber();
						if (contactCheckable.isChecked()) {
							if (!this.checkedNumbers.contains(number)) {
								this.checkedNumbers.add(number);
							}
						} else {
							if (this.checkedNumbers.contains(number)) {
								this.checkedNumbers.remove(number);
							}
						}
					}
				}
			}

			checkedNumbers = this.checkedNumbers;
		}

		return checkedNumbers;
	}

	/**
	 * The value is accepted and ignored.
	 */
	public void setMaxNumberRecipients(int maxNumberRecipients) {
		// not implemented
	}
  
  public void setContactsSelectedListener(ContactListView.ContactsSelectedListener listener) {
		// not implemented
	}  

  public void setAvatarsEnabled(boolean avatarsEnabled) {
		this.avatarsEnabled = avatarsEnabled;
	}
  
  @Override
  public void updateContactsSelectedListener() {
    // noop
  }

	public void setBlackList(boolean isBlackList) {
		// not implemented
	}

	public void applyTheme(MysmsTheme theme) {
		this.theme = theme;
	}

	/**
	 * Serves groupsCheckable as parents and each group's loaded members as children. It also
	 * handles clicks and checkbox changes on group rows.
	 */
	private class ContactAdapter extends BaseExpandableListAdapter implements View.OnClickListener,
			CompoundButton.OnCheckedChangeListener {

		@Override
		public ContactCheckable getChild(int groupPosition, int childPosition) {
			return getGroup(groupPosition).getContacts().get(childPosition);
		}

		/**
		 * Ids are plain positions, matching hasStableIds returning false.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {

			ContactCheckable cc = getChild(groupPosition, childPosition);

			// Recycled rows are reused. The cast assumes the layout's root is a
			// ContactListItemView.
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.contact_list_item_view, parent, false);
			}
			ContactListItemView view = (ContactListItemView) convertView;
			view.setContactCheckable(cc);

      // Only members whose avatar is not yet loaded get refreshed and are handed to the avatar
      // handler.
      if (avatarsEnabled && !cc.getContact().isAvatarLoaded()) {
        view.updateAvatar();
        if (avatarHandler != null) {
          avatarHandler.loadAvatar(view, cc.getContact());
        }
      }

			return convertView;
		}

		public int getChildrenCount(int groupPosition) {

			ContactGroupCheckable group = getGroup(groupPosition);

			// A null member list means the group is not loaded yet, so it shows no children.
			return (group.getContacts() == null ? 0 : group.getContacts().size());
		}

		public ContactGroupCheckable getGroup(int groupPosition) {
			return groupsCheckable.get(groupPosition);
		}

		public int getGroupCount() {
			return groupsCheckable.size();
		}

		public long getGroupId(int groupPosition) {

			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.contact_list_group_item_view, parent, false);
				// The theme is applied only when a row is created, and recycled rows keep it.
				if (theme != null) {
					((ContactListGroupItemView) convertView).applyTheme(theme);
				}
			}
			ContactListGroupItemView view = (ContactListGroupItemView) convertView;
			view.setContactGroup(getGroup(groupPosition));
			// Listeners are set again on every bind, because a row may be reused for another
			// group.
			view.setOnCheckedChangeListener(this);
			view.setOnClickListener(this);

			return view;
		}

		public boolean hasStableIds() {

			return false;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {

			return true;
		}

		@Override
		public void onGroupExpanded(int groupPosition) {
			super.onGroupExpanded(groupPosition);

			ContactGroupCheckable groupCheckable = getGroup(groupPosition);
			if (groupCheckable.getContacts() == null) {
				// Members load on the UI thread, and the list refreshes so their rows appear.
				loadContactCheckable(groupCheckable);
				notifyDataSetChanged();
			}
		}

		public void onClick(View view) {
			if (view instanceof ContactListGroupItemView) {
				// indexOf finds the row's group by equals, and a click toggles its expansion.
				int groupPostion = groupsCheckable.indexOf(((ContactListGroupItemView) view)
						.getContactGroup());

				if (isGroupExpanded(groupPostion)) {
					collapseGroup(groupPostion);
				} else {
					expandGroup(groupPostion);
				}
			}
		}

		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (buttonView.getParent() instanceof ContactListGroupItemView) {
				ContactGroupCheckable groupCheckable = ((ContactListGroupItemView) buttonView
						.getParent()).getContactGroup();

				// Checking a group loads its members and sets all of them to the same state.
				// Unchecking a group that was never loaded has no members to clear.
				groupCheckable.setChecked(isChecked);

				if (isChecked) {
					loadContactCheckable(groupCheckable);
				}

				if (groupCheckable.getContacts() != null) {
					for (ContactCheckable contactCheackable : groupCheckable.getContacts()) {
						contactCheackable.setChecked(isChecked);
					}

					notifyDataSetChanged();
				}
			}
		}

		/**
		 * Does nothing if the members are already loaded, so each group is queried at most once.
		 */
		private void loadContactCheckable(ContactGroupCheckable groupCheckable) {
			if (groupCheckable.getContacts() == null) {
				ArrayList<ContactCheckable> contacts = new ArrayList<ContactCheckable>();
				for (Contact contact : App.getContactManager().getContactGroupMembers(
						groupCheckable.getContactGroup().getId(),
						null)) {
					// A member starts checked when its number is already in checkedNumbers.
					contacts.add(new ContactCheckable(contact, checkedNumbers != null
							&& checkedNumbers.contains(contact.getNumber())));
				}

				Collections.sort(contacts, new Comparator<ContactCheckable>() {
					public int compare(ContactCheckable object1, ContactCheckable object2) {
						// Members sort by a case-sensitive compare, unlike groups, so "Zoe" comes
						// before "bob".
						int compare = object1.getContact().getName()
								.compareTo(object2.getContact().getName());
						return compare;
					}
				});

				groupCheckable.setContacts(contacts);
			}
		}
	}
}
