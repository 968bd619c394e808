/*
 * Mutable model of one contact, plus static helpers that render drawable resources into bitmaps
 * for avatars. The default avatar is drawn once and cached in a static field. The account image is
 * set from outside, and until then a freshly rendered default is returned. Instance fields are
 * filled through setters by whatever loads contacts and are read by the lists that show them.
 */
package com.zenmevia.android.lib.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.zenmevia.android.lib.R;

/**
 * One phone number of a person in the address book, a plain number, or a group chat, with what the
 * lists show of it: name, number type, avatar and usage.
 */
public class Contact {

    /**
     * Static, so it is shared by all contacts and kept for the life of the process; it is built
     * from the resources of the first context passed in.
     */
    private static Bitmap defaultAvatar;

    /**
     * Null until setAccountImage is called.
     */
    private static Bitmap accountImage;

    private long id;

    private String name;

    private String number;

    private String infoText;

    private String typeName;

    private int typeId;

    private Bitmap avatar;

    private int avatarId;

    private boolean avatarLoaded;

    private boolean starred;

    private boolean groupChat;

    private boolean mmsGroupChat;

    private int timesContacted;

    private int lastTimeContacted;

    /**
     * The avatar shown for a contact without a photo, drawn once and shared.
     */
    public static Bitmap getDefaultAvatar(Context context) {
        // Built on first use only; later calls return the same bitmap whatever context they pass.
        if (defaultAvatar == null) {
            defaultAvatar = getBitmap(context, R.drawable.ic_contact_picture);
        }
        return defaultAvatar;
    }

    /**
     * The user's own image: the account image once it is set, else the default account avatar.
     */
    public static Bitmap getAccountImage(Context context) {
        if (accountImage == null) {
            // This fallback is not cached, so each call before an image is set renders a new
            // bitmap.
            return getBitmap(context, R.drawable.google_plus_default_avatar);
        }
        return accountImage;
    }

    public static void setAccountImage(Bitmap accountImage) {
        Contact.accountImage = accountImage;
    }

    /**
     * Renders the drawable at its intrinsic size onto a new ARGB_8888 bitmap.
     */
    private static Bitmap getBitmap(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        // A drawable without an intrinsic size reports -1, and createBitmap rejects sizes below 1,
        // so the size is clamped; for example, -1 by -1 becomes a 1 by 1 bitmap.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A drawable draws into its bounds, so without this call it would draw into the default
        // empty bounds and leave the bitmap blank.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getInfoText() {
        return infoText;
    }

    public void setInfoText(String infoText) {
        this.infoText = infoText;
    }

    public String getTypeName() {
        return typeName;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    public int getTypeId() {
        return typeId;
    }

    public void setTypeId(int typeId) {
        this.typeId = typeId;
    }

    public Bitmap getAvatar() {
        return avatar;
    }

    public void setAvatar(Bitmap avatar) {
        this.avatar = avatar;
    }

    public int getAvatarId() {
        return avatarId;
    }

    public void setAvatarId(int avatarId) {
        this.avatarId = avatarId;
    }

    public boolean isAvatarLoaded() {
        return avatarLoaded;
    }

    public void setAvatarLoaded(boolean avatarLoaded) {
        this.avatarLoaded = avatarLoaded;
    }

    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isGroupChat() {
        return groupChat;
    }

    public void setGroupChat(boolean groupChat) {
        this.groupChat = groupChat;
    }

    public boolean isMmsGroupChat() {
        return mmsGroupChat;
    }

    public void setMmsGroupChat(boolean mmsGroupChat) {
        this.mmsGroupChat = mmsGroupChat;
    }

    public int getTimesContacted() {
        return timesContacted;
    }

    public void setTimesContacted(int timesContacted) {
        this.timesContacted = timesContacted;
    }

    public int getLastTimeContacted() {
        return lastTimeContacted;
    }

    public void setLastTimeContacted(int lastTimeContacted) {
        this.lastTimeContacted = lastTimeContacted;
    }
}
