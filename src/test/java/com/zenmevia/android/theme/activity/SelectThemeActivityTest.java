package com.zenmevia.android.theme.activity;

import com.zenmevia.android.testing.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.MysmsTheme;
import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.util.ThemeParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SelectThemeActivityTest extends AppTestBase {

  @Test
  public void opensWithToolbarInTheActiveThemeColorsAndListsTheThemes() {
    LibApp context = (LibApp) RuntimeEnvironment.getApplication();
    MysmsTheme dark = MysmsTheme.getThemeFromId(context, "1");
    dark.activateTheme(context);

    SelectThemeActivity activity = Robolectric.buildActivity(SelectThemeActivity.class).setup().get();

    Toolbar toolbar = activity.getToolbar();
    assertNotNull(toolbar);
    assertSame(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
    assertEquals(context.getString(R.string.application_name), toolbar.getTitle().toString());
    // The dark theme's color, not the packaged one: the screen reads colors through the theme.
    assertEquals(dark.getActionBarBackgroundColor(context).intValue(),
        ((ColorDrawable) toolbar.getBackground()).getColor());

    ListView list = activity.findViewById(R.id.listView);
    assertEquals(ThemeParser.loadThemesFromXml(context).size(), list.getAdapter().getCount());
  }
}
