package com.zenmevia.android.lib.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.zenmevia.android.lib.view.NotifyPopupListView;
import com.zenmevia.android.lib.view.SwipeDismissListViewTouchListener;
import com.zenmevia.android.theme.activity.ThemedActivity;

/**
 * Popup with the latest messages of one conversation, a NotifyPopupFragment for the extras
 * threadId, address and unread (the unread count shown).
 */
public class NotifyPopupActivity extends ThemedActivity {

    private NotifyPopupFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            fragment = NotifyPopupFragment.newInstance(intent.getLongExtra("threadId", 0), intent.getStringExtra("address"),
                    intent.getIntExtra("unread", 0));
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        } else {
            fragment = (NotifyPopupFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
        }
    }

    /**
     * Called by the fragment when swipe to delete is on: a message swiped aside leaves the popup
     * (and its unread count); it stays in the thread.
     */
    public void attachMessageListToPullToRefresh(final NotifyPopupListView messageListView) {
        SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(this, messageListView,
                new SwipeDismissListViewTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(int position) {
                        // date rows have no message
                        return messageListView.getMessage(position) != null;
                    }

                    @Override
                    public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                        for (int position : reverseSortedPositions) {
                            fragment.removeMessage(position);
                        }
                    }
                });
        messageListView.setOnTouchListener(touchListener);
        messageListView.setOnScrollListener(touchListener.makeScrollListener());
    }

    /**
     * Opens the whole thread as a popup, its message list made as MessageListActivity's extras say;
     * closePopup also closes this popup.
     */
    public void showMessageList(long threadId, boolean actionModeEnabled, boolean showToolbar, boolean showSpacer, boolean closePopup) {
        Intent intent = new Intent(this, MessageListPopupActivity.class);
        intent.putExtra("threadId", threadId);
        intent.putExtra("actionModeEnabled", actionModeEnabled);
        intent.putExtra("show_toolbar", showToolbar);
        intent.putExtra("show_spacer", showSpacer);
        startActivity(intent);

        if (closePopup) {
            finish();
        }
    }
}
