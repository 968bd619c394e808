/*
 * A layout row that shows an Account's name next to a rounded default avatar, with a divider whose
 * visibility the caller controls. The child views are looked up in onFinishInflate, so setAccount
 * and setDividerVisivility both need inflation to have finished first.
 */
package com.zenmevia.android.lib.view;

import android.accounts.Account;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.theme.util.RoundedAvatarDrawable;

public class GoogleAccountItemView extends RelativeLayout {

    private TextView textViewName;
    private ImageView avatar;
    private View divider;
    private Account account;

    public GoogleAccountItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        textViewName = (TextView) findViewById(R.id.name);
        avatar = (ImageView) findViewById(R.id.avatar);
        divider = findViewById(R.id.divider);

        // Skipped when no account is set yet, because update reads account.name.
        if (account != null) {
            update();
        }
    }

    private void update() {
        textViewName.setText(account.name);
        // Every account gets the same bundled avatar, so only the name differs between rows. The
        // image is wrapped to be drawn rounded.
        Drawable avatarImage = getResources().getDrawable(R.drawable.google_plus_default_avatar);
        RoundedAvatarDrawable avatarDrawable = new RoundedAvatarDrawable(avatarImage);
        avatar.setImageDrawable(avatarDrawable);
    }

    public void setDividerVisivility(int visivility) {
        divider.setVisibility(visivility);
    }

    public Account getAccount() {
        return account;
    }

    /**
     * Stores the account and redraws at once, so the name and avatar views must already exist.
     */
    public void setAccount(Account account) {
        this.account = account;

        update();
    }

}
