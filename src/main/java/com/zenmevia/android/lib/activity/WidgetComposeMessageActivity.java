package com.zenmevia.android.lib.activity;

/**
 * The compose screen as the widgets open it: the same screen, shown as a dialog in a task of its
 * own (see the manifest).
 */
public class WidgetComposeMessageActivity extends ComposeMessageActivity {
}
