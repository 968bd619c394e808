/*
 * Tests attaching files to a message draft, in the compose screen and in a thread's screen. Each
 * test opens a picker through a menu item, checks the intent started for a result, and writes real
 * files. It then feeds the result back with receiveResult and waits until a slot's tag holds a
 * Uri, which marks the attachment as loaded. The cases are a camera photo written through the
 * app's FileProvider, the four-slot limit with the pickers then blocked, the location item without
 * its plugin, the size limit on a picked file, and the attach menu of a thread.
 */
package com.zenmevia.android.lib.messaging.attachment;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Telephony;
import android.view.View;
import android.widget.ImageView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.activity.MessageListActivity;
import com.zenmevia.android.lib.gallery.CustomGalleryActivity;
import com.zenmevia.android.lib.messaging.Conversation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics make Bitmap.compress write real JPEG and PNG data for the app to decode.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DraftAttachmentHandlerTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aPhotoTheCameraWritesThroughTheAppsFileProviderIsAttached() throws Exception {
    MessagingTestHelper.registeredPhone();
    // Must come before the camera item is clicked, since the output URI is built from the
    // provider's roots.
    keepTheProcesssExternalFiles();
    ComposeMessageActivity compose = compose();
    shadowOf(compose).clickMenuItem(R.id.menu_take_photo);
    ShadowActivity.IntentForResult camera = shadowOf(compose).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The output must be a content URI of the app's own provider, whose authority is the package
    // name plus ".provider".
    Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(app.getPackageName() + ".provider", output.getAuthority());

    // the camera app writes its picture where it was told to
    try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
      // A 64 by 48 bitmap, saved as JPEG at quality 90 through the resolver into the file behind
      // that URI.
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // The result intent is empty, so the app must read the photo from the output it chose.
    shadowOf(compose).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
    ImageView slot = compose.findViewById(R.id.att1);
    ScreenHelper.idleUntil(() -> slot.getTag() instanceof Uri);
    assertEquals(View.VISIBLE, compose.findViewById(R.id.outerAtt1).getVisibility());
  }

  @Test
  public void fourPicturesFillTheSlotsAfterThatNoPickerOpensAndALocationNeedsItsPlugin() throws Exception {
    MessagingTestHelper.registeredPhone();
    ComposeMessageActivity compose = compose();
    // without the location plugin the user is asked to install it
    shadowOf(compose).clickMenuItem(R.id.menu_attach_location);
    // This is checked before anything else, so the dialog is the only reaction and no picker is
    // started.
    assertEquals(compose.getString(R.string.dialog_location_plugin_install_text), ScreenHelper.latestAlertMessage());
    assertNull(shadowOf(compose).getNextStartedActivityForResult());
    // Dismissed so that later dialog lookups do not find it.
    ShadowAlertDialog.getLatestAlertDialog().dismiss();

    shadowOf(compose).clickMenuItem(R.id.menu_attach_image);
    ShadowActivity.IntentForResult gallery = shadowOf(compose).getNextStartedActivityForResult();
    assertEquals(CustomGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
    // The gallery is limited to four picks, matching the four slots.
    assertEquals(4, gallery.intent.getIntExtra("max_select", 0));
    String[] paths = new String[4];
    for (int i = 0; i < paths.length; i++) {
      File picture = new File(app.getCacheDir(), "picture" + i + ".png");
      try (FileOutputStream out = new FileOutputStream(picture)) {
        // Widths of 20 to 23 pixels make the four files differ.
        Bitmap.createBitmap(20 + i, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      paths[i] = picture.getPath();
    }
    shadowOf(compose).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().putExtra("image_paths", paths));
    ImageView last = compose.findViewById(R.id.att4);
    // Waits on the fourth slot, the last one the four paths can fill.
    ScreenHelper.idleUntil(() -> last.getTag() instanceof Uri);

    // the slots are full: the add icon goes and the pickers stay closed
    assertEquals(View.GONE, compose.findViewById(R.id.outerAttIcon).getVisibility());
    shadowOf(compose).clickMenuItem(R.id.menu_attach_image);
    shadowOf(compose).clickMenuItem(R.id.menu_take_photo);
    shadowOf(compose).clickMenuItem(R.id.menu_attach_file);
    assertNull(shadowOf(compose).getNextStartedActivityForResult());
    // The first attachment must survive the refused picks.
    assertTrue(compose.findViewById(R.id.att1).getTag() instanceof Uri);
  }

  @Test
  public void aPickedFileOverTheSizeLimitIsRefusedASmallerOneIsAttached() throws Exception {
    MessagingTestHelper.registeredPhone();
    ComposeMessageActivity compose = compose();
    File big = new File(app.getCacheDir(), "big.pdf");
    try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
      // One byte over max_attachment_size; setLength gives the file that size without writing its
      // contents.
      file.setLength(compose.getResources().getInteger(R.integer.max_attachment_size) + 1);
    }
    pickFile(compose, big);
    // The refusal shows as a toast with this text, and the first slot stays hidden.
    ScreenHelper.idleUntil(() -> compose.getString(R.string.exceed_message_size_limitation).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(View.GONE, compose.findViewById(R.id.outerAtt1).getVisibility());

    File notes = new File(app.getCacheDir(), "notes.pdf");
    // Four bytes, far under the limit.
    Files.write(notes.toPath(), new byte[] {'%', 'P', 'D', 'F'});
    pickFile(compose, notes);
    ScreenHelper.idleUntil(() -> compose.findViewById(R.id.outerAtt1).getVisibility() == View.VISIBLE);
  }

  @Test
  public void aPicturePickedFromAThreadsAttachMenuShowsAsItsDraftsAttachment() throws Exception {
    MessagingTestHelper.registeredPhone();
    Conversation conversation = new Conversation();
    // Creating the thread through Telephony gives the thread id for the address the screen opens
    // on.
    conversation.setThreadId(Telephony.Threads.getOrCreateThreadId(app, "+436991234567"));
    MessageListActivity thread = Robolectric.buildActivity(MessageListActivity.class,
        App.getIntentMessageList(app, conversation, null).setClass(app, MessageListActivity.class)).setup().get();
    Toolbar toolbar = thread.findViewById(R.id.toolbar);
    // The item is run through the toolbar's menu; true means it was handled.
    assertTrue(toolbar.getMenu().performIdentifierAction(R.id.menu_attach_image, 0));
    ShadowActivity.IntentForResult gallery = shadowOf(thread).getNextStartedActivityForResult();
    assertEquals(CustomGalleryActivity.class.getName(), gallery.intent.getComponent().getClassName());
    File picture = new File(app.getCacheDir(), "picture.png");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    shadowOf(thread).receiveResult(gallery.intent, Activity.RESULT_OK,
        new Intent().putExtra("image_paths", new String[] {picture.getPath()}));
    ImageView slot = thread.findViewById(R.id.att1);
    ScreenHelper.idleUntil(() -> slot.getTag() instanceof Uri);
    assertEquals(View.VISIBLE, thread.findViewById(R.id.outerAtt1).getVisibility());
  }

  /** The file picker the app opens, and the user's pick in it. */
  private static void pickFile(ComposeMessageActivity compose, File file) {
    shadowOf(compose).clickMenuItem(R.id.menu_attach_file);
    ShadowActivity.IntentForResult picker = shadowOf(compose).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
    shadowOf(compose).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
  }

  /**
   * A device keeps the app's external files directory for the whole process, and the app holds
   * the camera's file under it in a static path; the host gives each test a directory of its own.
   * This test's device gets the directory of the process back, and the FileProvider forgets the
   * roots it found for earlier tests.
   */
  private static void keepTheProcesssExternalFiles() throws Exception {
    // ATTACHMENT_TMP_FILE must contain "/Android/data/", and the part before it is used as the
    // storage root; without it, substring would throw.
    String photo = DraftAttachmentHandler.ATTACHMENT_TMP_FILE;
    ShadowEnvironment.setExternalStoragePublicDirectory(Paths.get(photo.substring(0, photo.indexOf("/Android/data/"))));
    // The camera file's parent directories must exist before the provider can open an output
    // stream there.
    Files.createDirectories(Paths.get(photo).getParent());
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
  }

  /**
   * Opens compose on a smsto: intent for one number, and setup brings it to the resumed state with
   * its menu built.
   */
  private ComposeMessageActivity compose() {
    return Robolectric.buildActivity(ComposeMessageActivity.class,
        new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:+436991234567"))).setup().get();
  }
}
