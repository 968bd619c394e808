/*
 * Shows a contact or group chat as a bottom sheet: a coloured header with avatar, name and number
 * or member count, above a one-column list of actions or group members. The nested Builder
 * collects the contact, the member numbers and the menu entries; build() links the sheet to it,
 * and init reads that builder to fill the header and drop actions that do not apply. A tapped row
 * passes its menu id to the builder's listener and then closes the sheet through dismiss(). For a
 * titled group chat, dismiss() also renames the group when the editable title was changed.
 * showContactBottomSheet wires these steps together and maps each id to a call, a contact screen,
 * a blacklist change, an invite or opening a member's conversation.
 */
package com.zenmevia.android.lib.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.GroupInviteFriendsActivity;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.FriendsCache;
import com.zenmevia.android.lib.dialog.InviteFriendDialog;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.Conversation;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.BlacklistUtil;
import com.zenmevia.android.lib.util.GroupsUtil;
import com.zenmevia.android.lib.util.MessageUtil;
import com.zenmevia.android.lib.util.RingtonePreferences.RingtonePickerListener;
import com.zenmevia.android.theme.util.ColoredAvatarUtil;
import com.zenmevia.android.theme.util.ThemeUtil;
import com.zenmevia.android.theme.view.BottomSheet;
import com.zenmevia.android.theme.view.ClosableSlidingLayout;
import com.zenmevia.api.domain.group.GroupRenameResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class ContactBottomSheet extends BottomSheet {

    /**
     * Used only to log, at debug level, an avatar that could not be loaded in init.
     */
    private static Logger logger = Logger.getLogger(BottomSheet.class);

    private TextView title;
    private TextView number;
    /**
     * Editable group name; it is looked up only when a contact is set, and dismiss() reads it only
     * for group chats that have a title.
     */
    private EditText titleEdit;
    private TextView type;
    private GridView list;
    private ImageView icon;
    private TextView members;
    /**
     * The builder's own menu list, so removing entries from it in init also removes them from the
     * builder.
     */
    private List<BottomSheet.MenuItem> menuItem;
    /**
     * Set by Builder.build() right after construction; init, dismiss and onClick all read their
     * input from it.
     */
    private ContactBottomSheet.Builder builder;
    private ClosableSlidingLayout dialogView;
    /**
     * The list the adapter reads; the show listener points it at menuItem again before the sheet
     * appears.
     */
    private List<BottomSheet.MenuItem> actions;
    private View groupRingtoneIcon;
    private View groupLeaveIcon;
    private BaseAdapter adapter;
    private View spacer;
    private View spacer2;
    /**
     * Stops the slide-in animation from running again on later layout passes.
     */
    private boolean animationShown = false;

    public ContactBottomSheet(Context context) {
        super(context);
    }

    /**
     * Returns null without showing anything when the context is not an Activity, because the
     * Builder needs one. sheet() must come after setContact and setMsisdns, since it reads both to
     * choose between member rows and the menu resource.
     */
    public static BottomSheet showContactBottomSheet(final Context context, final Contact contact, final long[] msisdns, String title, final RingtonePickerListener ringtonePickerListener) {
        if (!(context instanceof Activity)) {
            return null;
        }

        // The listener gets the tapped item's id, not its row position: a member index or -1 in
        // member-list mode, otherwise the id of an entry from the menu resource.
        return new ContactBottomSheet.Builder((Activity) context).setContact(contact).setMsisdns(msisdns).setRingtonePickerListener(ringtonePickerListener).title(title).sheet(R.menu.bottom_sheet_menu).listener((dialog, which) -> {
            if (msisdns != null) {
                // DialogInterface.BUTTON_POSITIVE is -1, the id that sheet() gives the "add
                // member" row, so that row opens the invite screen for the group.
                if (which == DialogInterface.BUTTON_POSITIVE && contact.isGroupChat()) {
                    GroupInviteFriendsActivity.startActivity(context, App.getContactManager().getGroupId(contact.getNumber()));
                } else {
                    // open the conversation with the selected member
                    Contact contact1 = App.getContactManager().getContact(I18n.normalizeMsisdn(msisdns[which]), false);
                    Intent intent = new Intent(context, SplashActivity.class);
                    intent.putExtra("threadId", MessageManager.getThreadIdFromCanonicalAddresses(context, MessageUtil.getAddressesFromGroupMms(contact1.getNumber())));
                    // Splash is started as a fresh task with the conversation's thread id in the
                    // "threadId" extra.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                }
            } else {
                if (which == R.id.call_contact) {
                    context.startActivity(App.getIntentContactCall(contact));
                } else if (which == R.id.add_contact) {
                    context.startActivity(App.getIntentContactAdd(contact));
                } else if (which == R.id.go_to_contact) {
                    context.startActivity(App.getIntentContactView(contact));
                } else if (which == R.id.set_ringtone) {
                    // Ringtone picking is handed to the caller, and it is skipped if no listener
                    // was given.
                    if (ringtonePickerListener != null) {
                        ringtonePickerListener.onPickRingtone(contact.getNumber());
                    }
                } else if (which == R.id.add_to_blacklist) {
                    BlacklistUtil.showDialogAddMsisdnToBlacklist(I18n.normalizeMsisdn(contact.getNumber()), context);
                } else if (which == R.id.remove_from_blacklist) {
                    BlacklistUtil.deleteMsisdn(I18n.normalizeMsisdn(contact.getNumber()));
                } else if (which == R.id.invite_to_mysms) {
                    InviteFriendDialog dialog1 = new InviteFriendDialog(context, contact);
                    dialog1.show();
                }
            }
        }).show();
    }

    /**
     * The counter shows how many numbers the builder holds, or 0 when there are none. Its round
     * white background is built from a blank square bitmap of the configured size, and its text
     * takes the given colour.
     */
    private void showMemberCounter(Context context, int color) {
        members = dialogView.findViewById(R.id.members);
        members.setText(String.valueOf((builder.msidns != null) ? builder.msidns.length : 0));
        members.setVisibility(View.VISIBLE);

        int memberCounterSize = getContext().getResources().getDimensionPixelSize(R.dimen.bottom_sheet_member_counter_size);
        Bitmap bmp = ThemeUtil.createRoundBitmap(Bitmap.createBitmap(memberCounterSize, memberCounterSize, Bitmap.Config.RGB_565));
        Drawable memberCounterBackground = ThemeUtil.getTintDrawable(context, new BitmapDrawable(bmp), android.R.color.white, true);
        members.setBackgroundDrawable(memberCounterBackground);
        members.setTextColor(color);
    }

    /**
     * Every close path in this class ends here: a tapped row, a tap on a spacer or group icon, and
     * sliding the sheet shut.
     */
    @Override public void dismiss() {
        // Only group chats with a title can be renamed from the sheet. Every other sheet is dismissed directly.
        if (builder.contact != null && builder.contact.isGroupChat() && builder.title != null) {
            String oldTitle = builder.contact.getName();
            String newTitle = titleEdit.getText().toString();

            int minNameLength = getContext().getResources().getInteger(R.integer.group_min_name_length);
            int groupId = App.getContactManager().getGroupId(builder.contact.getNumber());
            // An unchanged title closes the sheet at once with no request sent.
            if (!oldTitle.equals(newTitle)) {
                // A name that is too short keeps the sheet open so the user can correct it; the
                // alert's local AlertDialog.Builder hides the builder field inside this branch.
                if (newTitle.length() < minNameLength) {
                    // not a valid group name
                    AlertDialog.Builder builder = AlertUtil.createThemedDialog(getContext(), R.string.textfield_group_name_hint, getContext().getResources().getString(R.string.dialog_recipients_chars_text, minNameLength), true);
                    builder.setNegativeButton(R.string.button_ok_text, null);
                    builder.show();
                } else {
                    // The sheet closes right after the rename task starts, so the task's result is
                    // reported through a toast or an alert, and the progress dialog is closed in
                    // both cases.
                    final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getContext().getString(R.string.progress_rename_group), true);
                    new GroupsUtil.RenameGroupTask(groupId, newTitle) {
                        @Override
                        protected void onPostExecute(GroupRenameResponse result) {
                            // Error code 0 means success: the local group record is updated with
                            // the new name and a friend-list broadcast, limited to this app's
                            // package, tells other screens to reload.
                            if (result.getErrorCode() == 0) {
                                Toast.makeText(getContext(), R.string.info_group_renamed, Toast.LENGTH_LONG).show();
                                Context context = App.getContext();
                                GroupsUtil.updateGroup(context, groupId, newTitle, 0);
                                Intent i = new Intent("com.zenmevia.android.lib.INTENT_FRIENDLIST_UPDATED");
                                i.setPackage(context.getPackageName());
                                context.sendBroadcast(i);
                            } else {
                                AlertUtil.showDialog(getContext(), result.getErrorCode(), R.string.alert_group_renaming_failed_title);
                            }
                            progressDialog.dismiss();
                        }

                    }.execute();
                    super.dismiss();
                }
            } else {
                super.dismiss();
            }
        } else {
            super.dismiss();
        }
    }

    /**
     * Everything here reads the builder field, so it depends on build() having set that field
     * first. It fills the header, filters the builder's menu items, then installs the adapter, the
     * click handling and the slide-in animation.
     */
    @Override public void init(final Context context) {
        this.setCanceledOnTouchOutside(true);
        dialogView = (ClosableSlidingLayout) View.inflate(context, R.layout.bottom_sheet_layout, null);
        setContentView(dialogView);
        dialogView.setSlideListener(new ClosableSlidingLayout.SlideListener() {
            public void onOpened() {
            }

            @Override public void onClosed() {
                dismiss();
            }
        });

        // When the sheet appears, the list is given the adapter again and the title icon is shown
        // only when the builder has one.
        this.setOnShowListener(dialog -> {
            actions = menuItem;
            list.setAdapter(adapter);
            if (builder.icon == null) {
                icon.setVisibility(View.GONE);
            } else {
                icon.setVisibility(View.VISIBLE);
                icon.setImageDrawable(builder.icon);
            }
        });

        title = dialogView.findViewById(R.id.titleContact);
        number = dialogView.findViewById(R.id.numberContact);
        type = dialogView.findViewById(R.id.typeContact);
        if (builder.contact != null) {
            titleEdit = dialogView.findViewById(R.id.titleContactEdit);
            // The editable title is only used for group chats with a title. dismiss() reads
            // titleEdit only under the same condition.
            if (builder.contact.isGroupChat() && builder.title != null) {
                titleEdit.setVisibility(View.VISIBLE);
                title.setVisibility(View.GONE);
                titleEdit.setText(builder.title);

                int color = ColoredAvatarUtil.getColorFromIdentifier(App.getContactManager().getGroupId(builder.contact.getNumber()));
                showMemberCounter(context, color);
            } else if (builder.title != null) {
                number.setVisibility(View.VISIBLE);
                number.setText(builder.contact.getNumber());

                type.setVisibility(View.VISIBLE);
                type.setText(builder.contact.getTypeName());

                title.setText(builder.title);
            }
        } else {
            if (builder.msidns != null) {
                showMemberCounter(context, 0);
            } else {
                // Without a contact and without member numbers, the plain sheet title view is
                // used, so the title set below goes there.
                title = dialogView.findViewById(R.id.bottom_sheet_title);
            }
        }

        if (builder.title != null) {
            title.setText(builder.title);
        }

        icon = dialogView.findViewById(R.id.bottom_sheet_title_image);
        list = dialogView.findViewById(R.id.bottom_sheet_gridview);
        groupRingtoneIcon = dialogView.findViewById(R.id.groupRingtoneIcon);
        groupLeaveIcon = dialogView.findViewById(R.id.groupLeaveIcon);

        spacer = dialogView.findViewById(R.id.spacer);
        spacer2 = dialogView.findViewById(R.id.spacer2);
        // The spacers and the two group icons all go to onClick, which closes the sheet after its
        // action.
        spacer.setOnClickListener(this);
        spacer2.setOnClickListener(this);
        groupLeaveIcon.setOnClickListener(this);
        groupRingtoneIcon.setOnClickListener(this);

        View bottomSheetBackground = dialogView.findViewById(R.id.bottomSheetBackground);
        bottomSheetBackground.setBackgroundColor(context.getResources().getColor(R.color.window_background_color));

        // The contact header is always shown in place of the default header, even when no contact
        // is set.
        View header = dialogView.findViewById(R.id.contactBottomSheetHeader);
        header.setVisibility(View.VISIBLE);
        dialogView.findViewById(R.id.defaultBottomSheetHeader).setVisibility(View.GONE);

        ImageView backgroundImage = dialogView.findViewById(R.id.backgroundImage);
        Bitmap avatarBitmap = null;
        if (builder.contact != null) {
            // we have a contact -> set image and color
            if (builder.contact.isGroupChat()) {
                // check whether group exists
                if (GroupsUtil.getGroup(getContext(), App.getContactManager().getGroupId(builder.contact.getNumber())) != null) {
                    dialogView.findViewById(R.id.groupMenu).setVisibility(View.VISIBLE);
                }
            }

            // The photo is loaded for group chats or for single contacts not in member-list mode.
            // A load error is only logged, and the code falls through to the coloured header
            // below.
            if (builder.contact.getAvatar() != null && (builder.contact.isGroupChat() || builder.msidns == null)) {
                try {
                    avatarBitmap = App.getContactManager().getAvatar(builder.contact.getId());
                    if (avatarBitmap != null) {
                        ViewGroup.LayoutParams layoutParams = backgroundImage.getLayoutParams();
                        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        backgroundImage.setImageBitmap(avatarBitmap);
                        backgroundImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                        backgroundImage.setLayoutParams(layoutParams);
                    }
                } catch (Exception e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Couldn't load contact picture: " + e.toString());
                    }
                }
            }

            // Without a photo the header colour comes from the group id in member-list mode,
            // otherwise from the normalised number, so the same contact always gets the same
            // colour.
            if (avatarBitmap == null) {
                header.setBackgroundColor(ColoredAvatarUtil.getColorFromIdentifier(builder.msidns != null ?
                        App.getContactManager().getGroupId(builder.contact.getNumber()) : I18n.normalizeMsisdnApi(builder.contact.getNumber())));

                if (builder.msidns != null) {
                    backgroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_sheet_groupavatar));
                } else {
                    backgroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_sheet_avatarbg));
                }
                backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
        } else if (builder.msidns != null && builder.msidns.length > 0) {
            // The colour seed is the sum of all member numbers, so it does not depend on their
            // order; e.g. {100, 250} and {250, 100} both give 350. Long addition wraps on overflow
            // instead of failing.
            long colorIdentifier = 0L;
            for (long msisdn : builder.msidns) {
                colorIdentifier += msisdn;
            }
            title.setVisibility(View.VISIBLE);
            int color = ColoredAvatarUtil.getColorFromIdentifier(colorIdentifier);
            header.setBackgroundColor(color);
            // This replaces the colour 0 that showMemberCounter was given for this case.
            members.setTextColor(color);

            backgroundImage.setImageDrawable(context.getResources().getDrawable(R.drawable.bottom_sheet_groupavatar));
            backgroundImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        }
        dialogView.setmTarget(list);
        // The limit scaling below uses getNumColumns(), while the grid itself is set to one column
        // here.
        list.setNumColumns(1);

        menuItem = builder.menuItems;
        Iterator<MenuItem> iterator = menuItem.iterator();
        while (iterator.hasNext()) {
            MenuItem item = iterator.next();

            // filter out non supported actions
            if (builder.contact != null) {
                // filter invite to mysms
                boolean allowed = I18n.isMsisdnAllowed(builder.contact.getNumber(), false);
                // The invite entry is dropped when the number is already a friend or is not
                // allowed.
                if (item.id == R.id.invite_to_mysms && (FriendsCache.isFriendAvailable(builder.contact.getNumber()) || !allowed)) {
                    iterator.remove();
                }

                // check blacklist
                String address = builder.contact.getNumber();
                // Group chats lose both blacklist entries; otherwise only one shows: "remove" for
                // a blocked number and "add" for any other.
                if (App.getContactManager().isAddressGroupChat(address) && (item.id == R.id.add_to_blacklist || item.id == R.id.remove_from_blacklist)) {
                    iterator.remove();
                } else if (BlacklistUtil.isMsisdnSyncBlocked(I18n.normalizeMsisdn(address))) {
                    if (item.id == R.id.add_to_blacklist) {
                        iterator.remove();
                    }
                } else {
                    if (item.id == R.id.remove_from_blacklist) {
                        iterator.remove();
                    }
                }

                // filter call if msisdn is not allowed
                if (!allowed && item.id == R.id.call_contact) {
                    iterator.remove();
                }

                // filter add contact if it's already a contact or msisdn is not allowed
                if ((builder.contact.getId() > 0 || !allowed) && item.id == R.id.add_contact) {
                    iterator.remove();
                }

                // filter go to contact if it's not a contact anymore or msisdn is not allowed to have a contact
                if ((builder.contact.getId() <= 0 || !allowed) && item.id == R.id.go_to_contact) {
                    iterator.remove();
                }
            }
        }
        // adjust limit according to number columns
        builder.limit *= getNumColumns();
        actions = menuItem;
        adapter = new BaseAdapter() {

            class ViewHolder {
                private TextView title;
                private ImageView image;
                private ImageView imageRight;
            }

            @Override public MenuItem getItem(int position) {
                return actions.get(position);
            }

            @Override public long getItemId(int position) {
                return position;
            }

            @Override public int getViewTypeCount() {
                return 1;
            }

            @Override public int getItemViewType(int position) {
                return 0;
            }

            @Override public boolean areAllItemsEnabled() {
                return false;
            }

            // Every row has view type 0, so every row can be clicked.
            @Override public boolean isEnabled(int position) {
                return getItemViewType(position) == 0;
            }

            @Override public int getCount() {
                return actions.size();
            }

            @Override
            @SuppressLint("InflateParams")
            public View getView(final int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                // Rows are recycled through the ViewHolder, so every visibility, drawable and
                // colour below is set again on each call to clear what the previous item left.
                if (convertView == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext().getSystemService("layout_inflater");
                    convertView = inflater.inflate(R.layout.bottom_sheet_list_entry, null);
                    holder = new ViewHolder();
                    holder.title = (TextView) convertView.findViewById(R.id.bs_list_title);
                    holder.image = (ImageView) convertView.findViewById(R.id.bs_list_image);
                    holder.imageRight = (ImageView) convertView.findViewById(R.id.bs_list_image_right);
                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                // The right-hand icon belongs to member rows only, and is shown here again because
                // the "add" row hides it.
                if (builder.msidns != null) {
                    holder.imageRight.setVisibility(View.VISIBLE);
                } else {
                    holder.imageRight.setVisibility(View.GONE);
                }

                final MenuItem item = getItem(position);
                holder.title.setText(item.text);
                boolean isHighlighted = false;

                // hide or display icon
                if (item.icon == null) {
                    holder.image.setVisibility(View.GONE);
                } else {
                    holder.image.setVisibility(View.VISIBLE);
                    // The invite entry keeps its own icon colours and has no right-hand icon.
                    if (item.id == R.id.invite_to_mysms) {
                        holder.image.setImageDrawable(item.icon);
                        holder.imageRight.setImageDrawable(null);
                        isHighlighted = true;
                    } else {
                        // group member list
                        if (builder.msidns != null) {
                            holder.image.setImageDrawable(item.icon);
                        } else {
                            holder.image.setImageDrawable(ThemeUtil.getTintDrawable(getContext(), item.icon, R.color.primary_text_color, true));
                        }

                        // group member "add new" column
                        if (position == 0 && item.id == -1) {
                            holder.imageRight.setVisibility(View.GONE);
                            isHighlighted = true;
                        }

                        // item.id is the member's index into msidns; the right icon opens the
                        // stored contact, or the add-contact screen when the member has no stored
                        // contact.
                        if (item.isContact) {
                            holder.imageRight.setImageDrawable(ThemeUtil.getTintDrawable(getContext(), context.getResources().getDrawable(R.drawable.bottom_sheet_contact), R.color.primary_text_color, true));
                            holder.imageRight.setOnClickListener(v -> {
                                Contact contact = App.getContactManager().getContact(I18n.normalizeMsisdn(builder.msidns[item.id]), false);
                                getContext().startActivity(App.getIntentContactView(contact));
                            });
                        } else {
                            holder.imageRight.setImageDrawable(ThemeUtil.getTintDrawable(getContext(), context.getResources().getDrawable(R.drawable.bottom_sheet_invite), R.color.primary_text_color, true));
                            holder.imageRight.setOnClickListener(v -> {
                                Contact contact = App.getContactManager().getContact(I18n.normalizeMsisdn(builder.msidns[item.id]), false);
                                getContext().startActivity(App.getIntentContactAdd(contact));
                            });
                        }
                    }
                }

                // Highlighted rows (invite and add member) use the branded text colour and all
                // others the primary one, so a recycled view never keeps the wrong colour.
                if (isHighlighted) {
                    holder.title.setTextColor(context.getResources().getColor(R.color.branded_text_color));
                } else {
                    holder.title.setTextColor(context.getResources().getColor(R.color.primary_text_color));
                }
                return convertView;
            }
        };
        list.setAdapter(adapter);

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (builder.listener != null) {
                    // The listener gets the item's id, not the position; the sheet closes after
                    // every tap even when there is no listener.
                    builder.listener.onClick(ContactBottomSheet.this, ((BottomSheet.MenuItem) adapter.getItem(position)).id);
                }
                dismiss();
            }
        });

        if (builder.dismissListener != null) {
            this.setOnDismissListener(builder.dismissListener);
        }
        setListLayout(list);
        final View root = dialogView;
        // The layout listener stays registered, and animationShown limits the slide-in to the
        // first layout pass.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                if (!animationShown) {
                    Animation slide_in = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_bottom);
                    root.setAnimation(slide_in);
                    root.animate();
                    root.setVisibility(View.VISIBLE);
                    animationShown = true;
                }
            }
        });
    }

    /**
     * Leaving needs the group's conversation thread; when no thread id above 0 is found, no dialog
     * is shown. Every click, including the spacers, closes the sheet.
     */
    @Override public void onClick(View v) {
        if (v.equals(groupLeaveIcon)) {
            long threadId = MessageManager.getThreadIdFromCanonicalAddresses(getContext(), MessageUtil.getAddressesFromGroupMms(builder.contact.getNumber()));
            if (threadId > 0) {
                Conversation conversation = MessageManager.getConversation(getContext(), threadId, false);
                GroupsUtil.showLeaveGroupDialog(getContext(), App.getContactManager().getGroupId(builder.contact.getNumber()), conversation).show();
            }
        } else if (v.equals(groupRingtoneIcon) && builder.ringtonePickerListener != null) {
            builder.ringtonePickerListener.onPickRingtone(builder.contact.getNumber());
        }
        this.dismiss();
    }

    /**
     * The builder is kept by the sheet it builds, and init reads its fields and menu list
     * directly.
     */
    public static class Builder extends BottomSheet.Builder {

        private Contact contact;
        /**
         * Member numbers; when set and not empty, sheet() builds member rows instead of reading
         * the menu resource.
         */
        private long[] msidns;
        private RingtonePickerListener ringtonePickerListener;
        /**
         * Filled only by sheet(), which appends, so calling it twice on one builder repeats the
         * entries.
         */
        private final ArrayList<MenuItem> menuItems = new ArrayList<>();

        public Builder(Activity context) {
            super(context);
        }

        @SuppressLint({"Override"})
        public ContactBottomSheet build() {
            ContactBottomSheet dialog = new ContactBottomSheet(context);
            dialog.builder = this;
            return dialog;
        }

        public ContactBottomSheet.Builder setContact(Contact contact) {
            this.contact = contact;
            return this;
        }

        public ContactBottomSheet.Builder setMsisdns(long[] msisdns) {
            this.msidns = msisdns;
            return this;
        }

        public ContactBottomSheet.Builder setRingtonePickerListener(RingtonePickerListener ringtonePickerListener) {
            this.ringtonePickerListener = ringtonePickerListener;
            return this;
        }

        /**
         * Each call builds and shows a new sheet that shares this builder's state.
         */
        @Override public BottomSheet show() {
            ContactBottomSheet dialog = this.build();
            dialog.show();
            return dialog;
        }

        @Override
        public ContactBottomSheet.Builder sheet(int menuRes) {
            // An "add member" row with id -1 goes first, and only for a group chat with at least
            // one member number.
            if (this.msidns != null && this.msidns.length > 0 && contact != null && contact.isGroupChat()) {
                // group member list
                MenuItem itemAdd = new MenuItem();
                itemAdd.text = context.getString(R.string.bottom_sheet_item_group_add);
                itemAdd.id = -1;
                itemAdd.icon = context.getResources().getDrawable(R.drawable.bottom_sheet_add);
                menuItems.add(itemAdd);
            }

            if (this.msidns != null && this.msidns.length > 0) {
                int msisdnIndex = 0;
                // The index advances for every number, even one with no contact, so each row id
                // still points at its own array slot; e.g. {a, b, c} with no contact for b gives
                // rows with ids 0 and 2.
                for (long msisdn : this.msidns) {
                    Contact contact = App.getContactManager().getContact(I18n.normalizeMsisdn(msisdn), false);
                    if (contact != null) {
                        MenuItem itemItem = new MenuItem();
                        itemItem.text = contact.getName();
                        itemItem.id = msisdnIndex;
                        // isContact is true only for a contact with a stored id above 0, and
                        // chooses the right-hand action in the adapter.
                        itemItem.isContact = contact.getId() > 0;
                        itemItem.icon = context.getResources().getDrawable(R.drawable.bottom_sheet_message);
                        menuItems.add(itemItem);
                    }
                    msisdnIndex++;
                }
            } else {
                super.parseXml(menuRes, menuItems);
            }
            return this;
        }
    }
}
