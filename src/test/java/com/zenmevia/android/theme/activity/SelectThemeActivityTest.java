/*
 * Tests the theme screens: opened directly they show the active theme's toolbar colours and one
 * row per theme. Reached through the inbox drawer and the appearance settings, picking a theme
 * activates it, and the screen rebuilds itself. That theme's edit button then leads to the
 * customize screen, where a new action bar colour picked in its colour dialog is stored on the
 * theme and in the shared colours.
 */
package com.zenmevia.android.theme.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.larswerkman.holocolorpicker.ColorPicker;
import com.zenmevia.android.lib.activity.preference.PreferencesActivity;
import com.zenmevia.android.testing.SettingsTestHelper;
import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.ThemePreferences;
import com.zenmevia.android.theme.util.ThemeParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelectThemeActivityTest extends AppTestBase {

  @Test
  public void opensWithToolbarInTheActiveThemeColorsAndListsTheThemes() {
    LibApp context = (LibApp) RuntimeEnvironment.getApplication();
    MysmsTheme dark = MysmsTheme.getThemeFromId(context, "1");
    // Activated before the screen is built, because the screen reads its colours while it is
    // created.
    dark.activateTheme(context);

    SelectThemeActivity activity = Robolectric.buildActivity(SelectThemeActivity.class).setup().get();

    Toolbar toolbar = activity.getToolbar();
    assertNotNull(toolbar);
    // The action bar shows the toolbar's own title object.
    assertSame(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    assertEquals(context.getString(R.string.application_name), toolbar.getTitle().toString());
    // The dark theme's color, not the packaged one: the screen reads colors through the theme.
    assertEquals(dark.getActionBarBackgroundColor(context).intValue(),
        ((ColorDrawable) toolbar.getBackground()).getColor());

    ListView list = activity.findViewById(R.id.listView);
    // One row per theme the XML defines.
    assertEquals(ThemeParser.loadThemesFromXml(context).size(), list.getAdapter().getCount());
  }

  @Test
  public void aThemePickedInTheAppearanceSettingsIsActivatedAndItsColorsCanBeChanged() throws Exception {
    LibApp app = (LibApp) RuntimeEnvironment.getApplication();
    // Inbox, then the drawer's appearance item, then the preference screen that item starts.
    Intent appearanceIntent = SettingsTestHelper.clickDrawerItem(SettingsTestHelper.openInbox(),
        com.zenmevia.android.lib.R.string.navigation_drawer_item_appearance);
    Activity appearance = Robolectric.buildActivity(PreferencesActivity.class, appearanceIntent).setup().get();
    PreferenceScreen screen = ((PreferenceFragment) appearance.getFragmentManager().findFragmentById(R.id.container))
        .getPreferenceScreen();
    // Taps the row whose title is the theme preference's title.
    for (int i = 0; i < screen.getRootAdapter().getCount(); i++) {
      if (app.getString(com.zenmevia.android.lib.R.string.preference_theme_title)
          .equals(String.valueOf(((Preference) screen.getRootAdapter().getItem(i)).getTitle()))) {
        screen.onItemClick(null, null, i, 0);
      }
    }
    // The theme screen started by that tap.
    SelectThemeActivity select = Robolectric.buildActivity(SelectThemeActivity.class,
        shadowOf(appearance).getNextStartedActivity()).setup().get();

    ListView list = select.findViewById(R.id.listView);
    // The second row, so that the pick changes the active theme.
    int position = 1;
    MysmsTheme theme = (MysmsTheme) list.getAdapter().getItem(position);
    list.performItemClick(list.getChildAt(position), position, 0);
    assertEquals(theme.getId(), ThemePreferences.getActiveTheme(app));
    // the update broadcast rebuilds the screen, where the active theme offers its edit button
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(select.isFinishing());
    select = Robolectric.buildActivity(SelectThemeActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
    list = select.findViewById(R.id.listView);
    list.getAdapter().getView(position, null, list).findViewById(R.id.edit).performClick();
    Intent edit = shadowOf(select).getNextStartedActivity();
    // The edit intent names the picked theme.
    assertEquals(theme.getId(), edit.getStringExtra("selected_theme_id"));

    CustomizeThemeActivity customize = Robolectric.buildActivity(CustomizeThemeActivity.class, edit).setup().get();
    ExpandableListView colors = customize.findViewById(R.id.lvExp);
    // the first row: the action bar colour
    customize.onChildClick(colors, null, 0, 0, 0);
    shadowOf(Looper.getMainLooper()).idle();
    // The colour dialog is found through its fragment's tag once the looper has run.
    AlertDialog picker = (AlertDialog) ((DialogFragment) customize.getFragmentManager().findFragmentByTag("COLOR_PICKER")).getDialog();
    ((ColorPicker) picker.findViewById(R.id.color_picker)).setColor(0xff336699);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();

    // The colour is read back through a fresh lookup by id, so it must have been stored and not
    // just shown.
    assertEquals(0xff336699, MysmsTheme.getThemeFromId(app, theme.getId()).getActionBarBackgroundColor(app).intValue());
    // the screens in use take it over from the shared colours
    assertEquals(0xff336699, ThemePreferences.getColor(app, R.color.actionbar_background_color).intValue());
    assertTrue(customize.isFinishing());
  }
}
