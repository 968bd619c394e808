/*
 * Shares a generated PNG into the compose screen and sends it to a user who is not a friend, so it
 * goes out by SIM. The SMS must carry an attachment link, and the key in that link lets the
 * recipient's device fetch the part list. The uploaded picture is then downloaded and decoded to
 * compare its size.
 */
package com.zenmevia.android.lib.manager.impl;

import com.zenmevia.android.testing.AppTestBase;
import com.zenmevia.android.testing.MessagingTestHelper;
import com.zenmevia.android.testing.ScreenHelper;
import com.zenmevia.android.testing.SyncTestHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.ComposeMessageActivity;
import com.zenmevia.android.lib.messaging.MessageSendService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics makes compress and decodeStream produce real image data. The 40 by 30 check
 * below depends on it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DefaultAttachmentManagerTest extends AppTestBase {

  private final Application app = RuntimeEnvironment.getApplication();

  @Test
  public void aSharedPictureIsUploadedToTheServerAndGoesOutByTheSimAsALinkTheRecipientMayOpen() throws Exception {
    MessagingTestHelper.registeredPhone();
    // a user, but no friend: the picture goes by SIM as a link
    long recipient = ScreenHelper.newUser();
    // The recipient's own device, used to call the server as that user.
    SyncTestHelper.OtherDevice recipientsTablet = new SyncTestHelper.OtherDevice(recipient, false);
    File picture = new File(app.getCacheDir(), "beach.png");
    try (FileOutputStream out = new FileOutputStream(picture)) {
      // A 40 by 30 bitmap written as PNG. Its dimensions are checked again after download.
      Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
    }

    Intent share = new Intent(Intent.ACTION_SEND);
    share.setType("image/png");
    share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture));
    ComposeMessageActivity compose = Robolectric.buildActivity(ComposeMessageActivity.class, share).setup().get();
    // Waits until the first attachment slot is visible and its progress indicator has gone before
    // the recipient is typed.
    ScreenHelper.idleUntil(() -> compose.findViewById(R.id.outerAtt1).getVisibility() == View.VISIBLE
        && compose.findViewById(R.id.progress1).getVisibility() == View.GONE);
    ((TextView) compose.findViewById(R.id.recipientsEditor)).setText("+" + recipient);
    // Waits until the screen shows the SMS carrier, confirming that this recipient takes the SIM
    // path.
    MessagingTestHelper.awaitCarrier(compose, R.string.carrier_info_sms);
    compose.findViewById(R.id.send).performClick();
    // Sending only finishes the compose screen. The SMS goes out when MessageSendService is run
    // next.
    ScreenHelper.idleUntil(compose::isFinishing);
    MessagingTestHelper.runStartedServices(MessageSendService.class);

    // A long text may be split into parts, so the parts are joined before searching for the link.
    String text = String.join("", shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
    // Captures the word characters after the quoted base URL as the attachment key. For example,
    // the base URL followed by abc123 gives abc123.
    Matcher link = Pattern.compile(Pattern.quote(app.getString(R.string.attachment_base_url)) + "(\\w+)").matcher(text);
    assertTrue(text, link.find());
    // the recipient may fetch the part list, and the picture is on the server
    JSONObject part = recipientsTablet.call("/attachment/parts/get", new JSONObject().put("attachmentKey", link.group(1)))
        .getJSONArray("parts").getJSONObject(0);
    assertEquals("beach.png", part.getString("fileName"));
    // Opens the part's url directly. Decoding the bytes and comparing the size shows the same
    // picture arrived.
    try (InputStream in = new URL(part.getString("url")).openStream()) {
      Bitmap uploaded = BitmapFactory.decodeStream(in);
      assertEquals(40, uploaded.getWidth());
      assertEquals(30, uploaded.getHeight());
    }
  }
}
