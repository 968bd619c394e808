/*
 * Tests the conversation-list home-screen widget from its set-up to its rows and clicks. Three SMS
 * from two senders are delivered first, and then a widget is created through the shadow
 * AppWidgetManager. Its configure activity is run with the dark theme, and listRows plays the
 * launcher, building the list from the widget service's RemoteViewsFactory. The test checks each
 * row's sender, last message and unread count, and that a row click starts the thread's activity.
 * A later SMS must update the header count.
 */
package com.zenmevia.android.lib.widget;

import static com.zenmevia.android.testing.NotificationTestHelper.deliverSms;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.SplashActivity;
import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.NotificationTestHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ConversationWidgetTest extends AppTestBase {

  private static final String ANNA = "+4366011100001";
  private static final String BEN = "+4366011100002";

  private final Application app = RuntimeEnvironment.getApplication();

  /**
   * Under Robolectric this manager is shadowed, and its shadow keeps the view currently rendered
   * for each widget id.
   */
  private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

  /**
   * The launcher's part of a list widget: it binds the widget's views service with the widget's id,
   * fills the list with the rows of its factory (marked as rows of a collection, as the launcher's
   * adapter marks them) and lays it out.
   */
  private ListView listRows(int widgetId) {
    ListView list = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.conversations);
    // The service gets the widget id in the same extra a launcher would use, so the factory serves
    // this widget's rows.
    Intent adapterIntent = new Intent(app, ConversationWidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(ConversationWidgetService.class, adapterIntent)
        .create().get().onGetViewFactory(adapterIntent);
    // The factory is driven in the order a host uses: onCreate, then onDataSetChanged, and only
    // then getCount and getViewAt.
    factory.onCreate();
    factory.onDataSetChanged();
    // The flag is hidden API, so it is read by reflection. A RemoteViews marked as a collection
    // child applies its click fill-in intents, which a row click merges into the list's
    // pending-intent template.
    int collectionChild = ReflectionHelpers.getStaticField(RemoteViews.class, "FLAG_WIDGET_IS_COLLECTION_CHILD");
    List<View> rows = new ArrayList<>();
    for (int i = 0; i < factory.getCount(); i++) {
      RemoteViews row = factory.getViewAt(i);
      ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, collectionChild));
      // Each row is inflated once, with the list as parent, and the same View objects are handed
      // out by the adapter below.
      rows.add(row.apply(app, list));
    }
    // The adapter ignores convertView and always returns the prebuilt row. Item ids come from the
    // factory, so performItemClick passes the id the factory reported.
    list.setAdapter(new BaseAdapter() {
      @Override
      public int getCount() {
        return rows.size();
      }

      @Override
      public Object getItem(int position) {
        return rows.get(position);
      }

      @Override
      public long getItemId(int position) {
        return factory.getItemId(position);
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        return rows.get(position);
      }
    });
    // laid out on the home screen, the rows become the list's children
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 800);
    return list;
  }

  private static String text(ListView list, int row, int view) {
    // The view is looked up in the prebuilt row, so the text is what the factory's RemoteViews
    // set.
    return ((TextView) list.getAdapter().getView(row, null, list).findViewById(view)).getText().toString();
  }

  @Test
  public void aWidgetSetUpWithTheDarkThemeListsTheConversationsWithTheirUnreadCountsARowOpensItsThreadAndNewMessagesCount() throws Exception {
    NotificationTestHelper.defaultSmsApp();
    deliverSms(ANNA, "First");
    deliverSms(ANNA, "Again");
    deliverSms(BEN, "Hello");
    // The returned id is the handle used by the set-up intent and by every later view lookup.
    int widgetId = shadowOf(widgets).createWidget(ConversationWidget.class, R.layout.conversation_widget);

    // the launcher opens the set-up screen; the user picks the dark theme
    Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, ConversationWidgetConfigureActivity.class)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
    ConversationWidgetConfigureActivity setUp = Robolectric.buildActivity(ConversationWidgetConfigureActivity.class, configure).setup().get();
    // The preference value "1" is the choice the comment above calls the dark theme. Calling
    // onPreferenceChange directly stands in for the user's pick.
    setUp.onPreferenceChange(setUp.findPreference("theme"), "1");
    setUp.findViewById(R.id.ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // RESULT_OK is what tells a launcher to keep the widget after its configure activity.
    assertEquals(Activity.RESULT_OK, shadowOf(setUp).getResultCode());
    assertEquals(View.VISIBLE, shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.headerDark).getVisibility());

    ListView list = listRows(widgetId);
    // Three messages from two senders give two conversation rows.
    assertEquals(2, list.getAdapter().getCount());
    // BEN's message arrived last, so his conversation is listed first.
    assertEquals(BEN, text(list, 0, R.id.name));
    assertEquals("Hello", text(list, 0, R.id.message));
    assertEquals(ANNA, text(list, 1, R.id.name));
    assertEquals("Again", text(list, 1, R.id.message));
    // ANNA's two unread messages show as "2" in the dark-theme unread badge of her row.
    assertEquals("2", text(list, 1, R.id.unreadDark));
    assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.unreadDark).getVisibility());

    // The click goes through the list's item-click path with the row's view, position and factory
    // id.
    list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
    shadowOf(Looper.getMainLooper()).idle();
    Intent thread = shadowOf(app).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), thread.getComponent().getClassName());
    // The started intent is only recorded, never run, so opening the thread marks nothing as read.
    assertEquals(1L, thread.getLongExtra("threadId", 0));

    // a new message counts in the header
    deliverSms(BEN, "Still there?");
    // The header counts all four unread messages, the three earlier ones plus the new one, without
    // listRows being called again.
    assertEquals("4", ((TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.unread)).getText().toString());
  }
}
