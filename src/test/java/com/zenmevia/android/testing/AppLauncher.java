/*
 * Boots the program under Robolectric as a launcher would and prints the first screen as text. It
 * makes sure the local stub server runs, resolves the manifest's launcher intent and builds that
 * activity. If the launcher activity passes the user on to another screen, that next activity is
 * built too, one hop only, and its view tree is printed depth first.
 */
package com.zenmevia.android.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the program as Android does, with Robolectric as the device: stubs/server, the
 * Application of the manifest, then its launcher activity; prints what the first screen shows.
 * Run: mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

  @Test
  public void start() throws Exception {
    // The screens below talk to the server, so the local stub has to be running before any
    // activity is built.
    LocalServer.ensureStarted();
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("Application: " + app.getClass().getName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup();
    Activity shown = controller.get();
    // the launcher routes on to the screen the user sees
    Intent next = Shadows.shadowOf(shown).getNextStartedActivity();
    if (next != null && next.getComponent() != null) {
      System.out.println("Launcher " + shown.getClass().getName() + " started " + next.getComponent().getClassName());
      shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
          .setup().get();
    }
    System.out.println("Screen: " + shown.getClass().getName() + "  title: " + shown.getTitle());
    print(shown.getWindow().getDecorView(), "  ");
  }

  private static void print(View view, String indent) {
    // A view that is not VISIBLE is skipped together with its whole subtree.
    if (view.getVisibility() != View.VISIBLE) {
      return;
    }
    // A TextView with empty text still yields ` ""`, which is not empty, so it is printed. Views
    // that are not TextViews get an empty string and print only if clickable.
    String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
    if (!text.isEmpty() || view.isClickable()) {
      System.out.println(indent + view.getClass().getSimpleName() + text + (view.isClickable() ? " [control]" : ""));
    }
    // Children are printed two spaces deeper than their parent, so the indent mirrors the tree's
    // nesting.
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        print(group.getChildAt(i), indent + "  ");
      }
    }
  }
}
