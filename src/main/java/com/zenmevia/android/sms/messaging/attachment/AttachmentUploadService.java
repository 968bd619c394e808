/*
 * Uploads pending multimedia attachments in the background, then sends each one as a text message
 * carrying a link built from its attachment key. Each start request is queued onto one background
 * handler thread. For each pending attachment the worker obtains a server key and registers each
 * unfinished part to get signed upload forms. It then posts the part's preview, when there is one,
 * and its file as multipart form uploads to S3, and finally marks the part uploaded on the server.
 * A static cancel list and a single active-upload record let the cancel dialog abort a running
 * post and have the worker delete the attachment, while failures either mark the attachment failed
 * or schedule a retry alarm.
 */
package com.zenmevia.android.sms.messaging.attachment;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;

import com.android.internal.http.multipart.FilePart;
import com.android.internal.http.multipart.MultipartEntity;
import com.android.internal.http.multipart.Part;
import com.android.internal.http.multipart.PartSource;
import com.android.internal.http.multipart.StringPart;
import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.activity.SendSmsMessageHandler;
import com.zenmevia.android.sms.contact.Contact;
import com.zenmevia.android.sms.i18n.I18n;
import com.zenmevia.android.sms.messaging.Conversation;
import com.zenmevia.android.sms.messaging.MessageManager;
import com.zenmevia.android.sms.messaging.MessageNotification;
import com.zenmevia.android.sms.messaging.MessageSendService;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaUpload;
import com.zenmevia.android.sms.net.api.AttachmentEndpoint;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.android.sms.util.MessageSyncUtil;
import com.zenmevia.android.sms.util.connectors.SmsConnectorOrderDb;
import com.zenmevia.api.domain.attachment.AttachmentAddPartResponse;
import com.zenmevia.api.domain.attachment.AttachmentAllowMsisdnsResponse;
import com.zenmevia.api.domain.attachment.AttachmentCreateResponse;
import com.zenmevia.api.domain.attachment.AttachmentUploadedPartResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

public class AttachmentUploadService extends Service {

    /**
     * Code stored on an attachment when a part reported a final error; the worker sets it together
     * with the complete flag and then notifies the user.
     */
    public static final int ERROR_UPLOADING_ATTACHMENT = 99998;

    /**
     * Delay before the retry alarm re-delivers the same start intent, used when an attachment ends
     * a pass neither cancelled, failed nor complete.
     */
    private static final int RETRY_INTERVAL = 300000; // 5min

    /**
     * Both values are milliseconds: the connect timeout and the socket read timeout applied to
     * every client built in amazonUpload.
     */
    private static final int CONNECTION_TIMEOUT = 15000;
    private static final int REQUEST_TIMEOUT = 60000;

    /**
     * When present, the intent is a cancellation carrying a message id rather than a request to
     * process pending attachments.
     */
    private static final String INTENT_EXTRA_CANCEL_MESSAGE_ID = "cancelMessageId";

    /**
     * Message ids the user has cancelled; the dialog adds ids on the UI thread, the worker checks
     * them between steps, and deleteAttachment removes an id once its data is gone.
     */
    private static final List<Long> canceledUploads = new ArrayList<Long>();
    /**
     * The post currently executing in amazonUpload, or null; it is set just before execute and
     * cleared in that attempt's finally, so a cancel can abort only the request of the matching
     * message.
     */
    private static ActiveUpload activeUpload = null;

    /**
     * Created on the first start command; its single looper thread makes all requests run one
     * after another.
     */
    private ServiceHandler handler;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; returning null refuses binding.
        return null;
    }

    /**
     * Starts the service without the cancel extra, so the handler makes one pass over all pending
     * attachments.
     */
    public static void start(Context context) {
        Intent service = new Intent(context, AttachmentUploadService.class);
        context.startService(service);
    }

    /**
     * After confirmation, cancelling takes three steps: record the id so the worker's checks stop
     * further work, abort the running post if it belongs to this message, and queue a cancel
     * intent so the deletion itself runs on the worker thread.
     */
    public static void cancelMessage(final Context context, final long messageId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setTitle(R.string.button_cancel_text);
        alert.setNegativeButton(R.string.button_no_text, null);
        alert.setMessage(R.string.multimedia_attachment_cancel_warning);

        alert.setPositiveButton(R.string.button_yes_text, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The duplicate check keeps at most one entry per id, so the single remove in
                // deleteAttachment is enough to clear it.
                if (!canceledUploads.contains(messageId)) {
                    canceledUploads.add(messageId);
                }
                if (activeUpload != null && activeUpload.messageId == messageId) {
                    // Any exception from abort is ignored so the cancel intent below is still
                    // sent.
                    try {
                        activeUpload.post.abort();
                    } catch (Exception ex) {
                    }
                }

                // Because the handler runs requests in order, this deletion is queued behind any
                // pass already running, which itself also checks the cancel list.
                Intent cancelUploadIntent = new Intent(context, AttachmentUploadService.class);
                cancelUploadIntent.putExtra(INTENT_EXTRA_CANCEL_MESSAGE_ID, messageId);
                context.startService(cancelUploadIntent);
            }
        });

        alert.show();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // The legacy callback forwards to onStartCommand so both entry points queue work the same
        // way.
        onStartCommand(intent, 0, startId);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // The thread runs at background priority and is reused by every later start request.
        if (handler == null) {
            HandlerThread thread = new HandlerThread("AttachmentUploadThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();

            handler = new ServiceHandler(thread.getLooper());
        }

        // The start id travels with the intent so stopSelf(startId) at the end stops the service
        // only if no newer start request has arrived.
        Message msg = handler.obtainMessage();
        msg.arg1 = startId;
        msg.obj = intent;
        handler.sendMessage(msg);

        // The compatibility variant of sticky lets the system restart the service after it is
        // killed, without a guarantee that onStartCommand is called again.
        return START_STICKY_COMPATIBILITY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            try {
                // Quitting the looper ends the handler thread; messages still queued are dropped.
                handler.getLooper().quit();
            } catch (Exception e) {
                App.error("error stopping thread", e);
            }
        }
    }

    /**
     * Deletes every part row, then the attachment row, then the local message; a missing
     * attachment or message just skips that step, and the id always leaves the cancel list at the
     * end.
     */
    private void deleteAttachment(Context context, long messageId) {
        MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, messageId);
        if (attachment != null) {
            List<MultimediaAttachmentPart> attachmentParts = MultimediaAttachmentPart.list(context, attachment.getId());
            for (MultimediaAttachmentPart part : attachmentParts) {
                part.delete(context);
            }
            attachment.delete(context);
        }
        SmsMmsMessage sms = MessageManager.getMessage(context, messageId, 0);
        if (sms != null) {
            MessageManager.deleteMessage(context, sms);
        }
        canceledUploads.remove(messageId);
    }

    /**
     * Requests a new key from the server; true only when the server returned error code 0 and the
     * save succeeded, so a false result leaves the attachment without a stored key.
     */
    private boolean setAttachmentKey(Context context, MultimediaAttachment attachment) {
        boolean success = false;
        AttachmentCreateResponse resp = AttachmentEndpoint.createAttachment();
        if (resp.getErrorCode() == 0) {
            attachment.setAttachmentKey(resp.getAttachmentKey());
            success = attachment.save(context);
        }

        return success;
    }

    /**
     * Registers one part with the server, sending the key, the type code, file name, size and
     * whether a preview exists. On success it saves the returned preview and file upload forms as
     * rows and links their ids onto the part. On a server error it stores that code on the part
     * for the worker to judge; for example "image/JPG" maps to type 1 because the comparisons
     * ignore case.
     */
    private boolean addAttachmentPart(Context context, MultimediaAttachment attachment, MultimediaAttachmentPart attachmentPart) {
        boolean success = false;
        String mimeType = attachmentPart.getMimeType();
        int previewSize = attachmentPart.getPreviewSize();
        // part type: 0 = other, 1 = jpeg, 2 = png
        int type = 0;
        if ("image/jpeg".equalsIgnoreCase(mimeType) || "image/jpg".equalsIgnoreCase(mimeType)) {
            type = 1;
        } else if ("image/png".equalsIgnoreCase(mimeType)) {
            type = 2;
        }
        AttachmentAddPartResponse resp = AttachmentEndpoint.addAttachmentPart(attachment.getAttachmentKey(), type, attachmentPart.getFileName(), attachmentPart.getFileSize(), previewSize > 0);
        if (resp.getErrorCode() == 0) {
            // A null form from the conversion is skipped and its upload id on the part stays
            // unset.
            MultimediaUpload previewUpload = MultimediaUpload.fromAmazonS3(resp.getPreviewAmazonS3Upload());
            MultimediaUpload upload = MultimediaUpload.fromAmazonS3(resp.getAmazonS3Upload());
            // If either upload row fails to save, the method returns before saving the part, so
            // the stored part id stays unset and the next pass registers the part again.
            attachmentPart.setPartId(resp.getPartId());
            if (previewUpload != null) {
                if (!previewUpload.save(context)) {
                    return success;
                }
                attachmentPart.setPreviewUploadId(previewUpload.getId());
            }
            if (upload != null) {
                if (!upload.save(context)) {
                    return success;
                }
                attachmentPart.setUploadId(upload.getId());
            }
            success = attachmentPart.save(context);
        } else {
            // The stored code lets the worker tell a final error from a retryable one.
            attachmentPart.setErrorCode(resp.getErrorCode());
            attachmentPart.save(context);
        }

        return success;
    }

    /**
     * Uploads the preview first, only when the part has both a preview upload id and a preview
     * uri, and stops if that fails. Then it loads the main form and uploads the file. Only the
     * main file sets the uploaded flag, so a pass that fails after the preview uploads the preview
     * again on retry.
     */
    private boolean uploadAttachment(Context context, MultimediaAttachment attachment, MultimediaAttachmentPart attachmentPart) {
        boolean success = false;

        long previewUploadId = attachmentPart.getPreviewUploadId();
        long uploadId = attachmentPart.getUploadId();
        Uri previewUri = attachmentPart.getPreviewUri();

        if (previewUploadId > 0 && previewUri != null) {
            MultimediaUpload upload = MultimediaUpload.load(context, previewUploadId);

            if (upload != null) {
                success = amazonUpload(context, attachment.getMessageId(), attachmentPart, upload, true);
            }
            if (!success) {
                return success;
            }
        }

        // Reset so that a successful preview alone never counts as success.
        success = false;
        MultimediaUpload upload = MultimediaUpload.load(context, uploadId);
        if (upload != null) {
            success = amazonUpload(context, attachment.getMessageId(), attachmentPart, upload, false);

            if (success) {
                attachmentPart.setUploaded(true);
                success = attachmentPart.save(context);
            }
        }

        return success;
    }

    /**
     * Makes up to two attempts, each with a fresh client and a form post of the signed fields
     * followed by the file; only status 204 counts as success. An error code is stored only when
     * the last attempt got a response rather than an exception. For example, 403 on both tries
     * stores 403 on the part, which the worker treats as final, while a network exception stores
     * nothing and leads to a retry alarm.
     */
    private boolean amazonUpload(final Context context, final long messageId, final MultimediaAttachmentPart part, MultimediaUpload upload, final boolean preview) {
        int retries = 2;
        int code = HttpStatus.SC_NOT_ACCEPTABLE;
        boolean hasException = false;
        boolean success = false;

        while (retries > 0) {
            try {
                // Reset per attempt, so after the loop the flag describes the last attempt only.
                hasException = false;
                // Checked before every attempt so a cancel between retries stops work; the finally
                // below still runs on this return.
                if (canceledUploads.contains(messageId)) {
                    return false;
                }
                // Builds the virtual-hosted style endpoint from the bucket name carried in the
                // signed form.
                String url = String.format("https://%s.s3.amazonaws.com", upload.getBucketName());
                HttpClient client = new DefaultHttpClient();
                HttpConnectionParams.setConnectionTimeout(client.getParams(), CONNECTION_TIMEOUT);
                HttpConnectionParams.setSoTimeout(client.getParams(), REQUEST_TIMEOUT);

                final HttpPost post = new HttpPost(url);

                // S3 form posts take the policy fields first and require the file field last,
                // which is why the file part is appended after them.
                List<Part> parts = new ArrayList<Part>();
                parts.add(new StringPart("key", upload.getKey()));
                parts.add(new StringPart("AWSAccessKeyId", upload.getAwsAccessKeyId()));
                parts.add(new StringPart("acl", upload.getAcl()));
                parts.add(new StringPart("policy", upload.getPolicy()));
                parts.add(new StringPart("signature", upload.getSignature()));
                parts.add(new StringPart("Content-Type", upload.getContentType()));
                parts.add(new StringPart("Content-Disposition", upload.getContentDisposition()));
                parts.add(new StringPart("x-amz-storage-class", upload.getStorageClass()));

                // The watchdog calls this after 30 seconds without read progress; aborting makes
                // execute throw, so that attempt counts as an exception.
                final InactivityListener listener = new InactivityListener() {
                    @Override
                    public void onInactivity() {
                        try {
                            post.abort();
                        } catch (Exception ex) {
                        }
                    }
                };
                PartSource source = new PartSource() {
                    @Override
                    public long getLength() {
                        // The multipart entity uses this declared length, taken from the stored
                        // preview or file size rather than from the stream.
                        return preview ? part.getPreviewSize() : part.getFileSize();
                    }

                    @Override
                    public String getFileName() {
                        return null;
                    }

                    @Override
                    public InputStream createInputStream() throws IOException {
                        // Opens the content uri each time the entity asks for a stream and wraps
                        // it so read progress is watched.
                        InputStream is = context.getContentResolver().openInputStream(preview ? part.getPreviewUri() : part.getDataUri());
                        InputStream wrapped = new CheckInactivityStream(is, getLength(), listener);
                        return wrapped;
                    }
                };
                parts.add(new FilePart("file", source));

                Part[] requestParts = new Part[0];
                requestParts = parts.toArray(requestParts);

                HttpEntity entity = new MultipartEntity(requestParts);

                post.setEntity(entity);

                // Published just before execute so cancelMessage can abort this request; the
                // finally clears it after every attempt.
                ActiveUpload up = new ActiveUpload();
                up.messageId = messageId;
                up.post = post;
                activeUpload = up;

                HttpResponse response = client.execute(post);
                code = response.getStatusLine().getStatusCode();
                // S3 form posts answer 204 No Content by default, so that status alone means the
                // object was stored.
                if (code == HttpStatus.SC_NO_CONTENT) {
                    success = true;
                    break;
                }
            } catch (Exception ex) {
                App.error("failed to upload file", ex);
                hasException = true;
            } finally {
                retries--;
                activeUpload = null;
            }
        }
        // The 204 test also skips recording when the loop left on success or a cancel return.
        if (!success && !hasException && code != HttpStatus.SC_NO_CONTENT) {
            part.setErrorCode(code);
            part.save(context);
        }
        return success;
    }

    /**
     * Tells the server the part is finished, then marks the part complete locally so later passes
     * skip it entirely.
     */
    private boolean setAttachmentUploaded(Context context, MultimediaAttachment message, MultimediaAttachmentPart attachment) {
        boolean success = false;
        AttachmentUploadedPartResponse resp = AttachmentEndpoint.setPartUploaded(message.getAttachmentKey(), attachment.getPartId());
        if (resp.getErrorCode() == 0) {
            attachment.setComplete(true);
            success = attachment.save(context);
        }

        return success;
    }

    /**
     * The two static connectors checked here send at once; any other carrier first needs the
     * server to allow the involved numbers. The text is the body, a newline only if the body is
     * non-empty, then the link: body "hi" and key K give "hi", newline, base URL plus K. The
     * attachment is marked complete and detached from the message, and the placeholder message and
     * its sync record are removed. If the allow call fails nothing is sent, and the attachment
     * stays incomplete, so the worker schedules a retry.
     */
    private void sendMultimediaMessage(Context context, MultimediaAttachment attachment) {

        SmsMmsMessage msg = MessageManager.getMessage(context, attachment.getMessageId(), 0);
        if (msg != null) {
            Conversation conv = MessageManager.getConversation(context, msg.getThreadId(), true);
            if (conv != null) {
                if (attachment.getCarrier() == SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId || attachment.getCarrier() == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId || allowMsisdns(attachment, conv) == 0) {
                    String text = msg.getBody();
                    if (text.length() > 0) {
                        text += "\n";
                    }
                    text += MultimediaAttachment.ATTACHMENT_BASE_URL + attachment.getAttachmentKey();
                    attachment.setMessageId(-1);
                    attachment.setComplete(true);
                    attachment.save(context);
                    MessageSendService.sendMessage(attachment.getCarrier(), -1, conv, text, false);
                    MessageManager.deleteMessage(context, msg, false);
                    MessageSyncUtil.delete(context, msg);
                }
            }
        }
    }

    /**
     * Sends a finished attachment through the carrier the user picked. For carriers other than the
     * two static connectors, a nonzero allow result shows an alert built from that code and stops
     * before anything is sent. Otherwise it sends, removes the placeholder message, records the
     * carrier, marks the attachment complete and announces the sent message for its thread.
     */
    public static void sendMultimediaMessageUI(Context context, long messageId, int carrier) {

        MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, messageId);
        if (attachment != null) {
            SmsMmsMessage message = MessageManager.getMessage(context, messageId, 0);

            if (message != null) {
                Conversation conv = MessageManager.getConversation(context, message.getThreadId(), true);

                if (conv != null) {
                    if (carrier == SmsConnectorOrderDb.StaticConnector.MYSMS.carrierId || carrier == SmsConnectorOrderDb.StaticConnector.FRIENDS.carrierId) {
                        // nothing to do
                    } else {
                        int errorCode = allowMsisdns(attachment, conv);
                        if (errorCode != 0) {
                            AlertUtil.showDialog(context, errorCode, R.string.alert_general_title);
                            return;
                        }
                    }

                    String text = message.getBody();
                    if (text.length() > 0) {
                        text += "\n";
                    }
                    text += MultimediaAttachment.ATTACHMENT_BASE_URL + attachment.getAttachmentKey();

                    SendSmsMessageHandler handler = new SendSmsMessageHandler(context);
                    handler.send(conv, text, carrier);
                    MessageManager.deleteMessage(context, message, false);
                    MessageSyncUtil.delete(context, message);

                    attachment.setCarrier(carrier);
                    attachment.setMessageId(-1);
                    attachment.setComplete(true);
                    attachment.save(context);

                    Intent intent = new Intent("com.zenmevia.android.sms.MESSAGE_SENT");
                    intent.putExtra("thread_id", message.getThreadId());
                    context.sendOrderedBroadcast(intent, null);
                }
            }
        }
    }

    /**
     * Builds the number array with the account's own number first when one is set, then each
     * recipient, all normalized. For example two recipients plus an own number give length 3 with
     * the own number at index 0. Returns the server's error code, where 0 means allowed.
     */
    private static int allowMsisdns(MultimediaAttachment attachment, Conversation conversation) {
        int size = conversation.getRecipients().size();
        String msisdn = App.getAccountPreferences().getMsisdn();
        if (msisdn != null) {
            size++;
        }
        long[] msisdns = new long[size];
        int i = 0;

        if (msisdn != null) {
            msisdns[i++] = I18n.normalizeMsisdnApi(msisdn);
        }

        for (Contact contact : conversation.getRecipients()) {
            msisdns[i++] = I18n.normalizeMsisdnApi(contact.getNumber());
        }

        AttachmentAllowMsisdnsResponse resp = AttachmentEndpoint.allowMsisdns(attachment.getAttachmentKey(), msisdns);

        return resp.getErrorCode();
    }

    /**
     * Handles one queued intent at a time while holding a partial wake lock, so the CPU stays on
     * during network work, and releases it before stopSelf.
     */
    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            int startId = msg.arg1;
            Intent intent = (Intent) msg.obj;

            PowerManager.WakeLock wakeLock = null;

            try {

                Context context = App.getContext();
                PowerManager pm = (PowerManager) App.getContext().getSystemService(Service.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "AttachmentUploadService");
                wakeLock.acquire();

                // Only ids above zero are deleted; a missing value reads as -1 and is ignored.
                if (intent.hasExtra(INTENT_EXTRA_CANCEL_MESSAGE_ID)) {
                    long messageId = intent.getLongExtra(INTENT_EXTRA_CANCEL_MESSAGE_ID, -1);
                    if (messageId > 0) {
                        deleteAttachment(context, messageId);
                    }
                } else {
                    // Each part moves through three resumable stages guarded by stored state:
                    // registration while its part id is unset, upload while not flagged uploaded,
                    // then completion. A retried pass therefore resumes where the previous one
                    // stopped.
                    List<MultimediaAttachment> attachments = MultimediaAttachment.getPendingMessages(context);
                    int errorCode = 0;

                    attachmentLoop:
                    for (MultimediaAttachment attachment : attachments) {

                        // Reset per attachment so one attachment's final error does not fail the
                        // next.
                        errorCode = 0;
                        try {
                            List<MultimediaAttachmentPart> attachmentParts = MultimediaAttachmentPart.list(context, attachment.getId());

                            // Without a key nothing else can be done; continue still runs the
                            // finally, which schedules a retry because errorCode is zero.
                            if (attachment.getAttachmentKey() == null && !setAttachmentKey(context, attachment)) {
                                continue;
                            }

                            for (MultimediaAttachmentPart attachmentPart : attachmentParts) {

                                if (!attachmentPart.isComplete()) {

                                    // Error 99 leaves errorCode at zero, so the finally schedules
                                    // a retry instead of failing the attachment.
                                    if (attachmentPart.getPartId() <= 0 && !addAttachmentPart(context, attachment, attachmentPart)) {
                                        // 99 is not treated as a final error
                                        if (attachmentPart.getErrorCode() != 99) {
                                            errorCode = attachmentPart.getErrorCode();
                                        }
                                        continue attachmentLoop;
                                    }

                                    // A stored part error code makes the failure final; a failure
                                    // without one, such as a network exception, is retried.
                                    if (!attachmentPart.isUploaded() && !uploadAttachment(context, attachment, attachmentPart)) {
                                        if (attachmentPart.getErrorCode() > 0) {
                                            errorCode = attachmentPart.getErrorCode();
                                        }
                                        continue attachmentLoop;
                                    }

                                    // A failed completion call leaves errorCode unchanged, so the
                                    // attachment is retried on the next alarm.
                                    if (!setAttachmentUploaded(context, attachment, attachmentPart)) {
                                        continue attachmentLoop;
                                    }
                                }

                            }

                            // all parts are done, send the message with the attachment link
                            if (!canceledUploads.contains(attachment.getMessageId())) {
                                // Reached only after every incomplete part has passed all three
                                // stages.
                                sendMultimediaMessage(context, attachment);
                            }
                        } finally {
                            // Order matters: a cancel wins over an error, an error marks the
                            // attachment failed and notifies, and only otherwise an incomplete
                            // attachment gets a retry alarm.
                            if (canceledUploads.contains(attachment.getMessageId())) {
                                deleteAttachment(context, attachment.getMessageId());
                            } else if (errorCode > 0) {
                                attachment.setErrorCode(ERROR_UPLOADING_ATTACHMENT);
                                attachment.setComplete(true);
                                attachment.save(context);

                                SmsMmsMessage message = MessageManager.getMessage(context, attachment.getMessageId(), 0);
                                // The notification and the broadcast both use the placeholder
                                // message's thread so its view can refresh.
                                MessageNotification.showAttachmentSendingFailedNotification(context, message.getThreadId(), message.getId());
                                Intent intent2 = new Intent("com.zenmevia.android.sms.MESSAGE_SENT");
                                intent2.putExtra("thread_id", message.getThreadId());
                                context.sendOrderedBroadcast(intent2, null);
                            } else if (!attachment.isComplete()) {
                                AlarmManager am = (AlarmManager) App.getContext().getSystemService(Context.ALARM_SERVICE);
                                // The alarm re-delivers this same intent; since the alarm service
                                // replaces an existing alarm for an equal pending intent, several
                                // retrying attachments in one pass leave just one alarm.
                                PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
                                long time = System.currentTimeMillis() + RETRY_INTERVAL;
                                am.set(AlarmManager.RTC_WAKEUP, time, pi);
                            }
                        }
                    }
                }

            } finally {
                if (wakeLock != null) {
                    wakeLock.release();
                }
            }

            // Stops only when this was the newest start request.
            stopSelf(startId);
        }
    }

    /**
     * Fired at most once per stream by the watchdog thread when reading stalls.
     */
    interface InactivityListener {
        void onInactivity();
    }

    /**
     * Pairs a message id with its running post so the cancel dialog can abort just that upload.
     */
    private static class ActiveUpload {
        long messageId;
        HttpPost post;
    }

    /**
     * Counts bytes as the entity reads them one at a time and reports stalls through the listener.
     */
    private class CheckInactivityStream extends InputStream {

        private InputStream is = null;
        private long read = 0;
        private ActivityThread activityThread = null;
        private long size;
        private InactivityListener listener;

        public CheckInactivityStream(InputStream is, long size, InactivityListener listener) {
            this.is = is;
            this.size = size;
            this.listener = listener;
        }

        @Override
        public int read() throws IOException {
            // Started on the first read, so the 30-second clock runs from the start of sending,
            // not from when the stream was created.
            if (activityThread == null) {
                activityThread = new ActivityThread();
                activityThread.start();
            }

            int ret = is.read();
            // Each byte updates the shared count; end of stream finishes the watchdog.
            if (ret != -1) {
                read++;
                activityThread.setRead(read);
            } else {
                activityThread.finish();
            }
            return ret;
        }

        @Override
        public void close() throws IOException {
            is.close();
            activityThread.finish();
        }

        /**
         * Wakes every 30 seconds and compares the byte count with the last check; an unchanged
         * count, such as 10000 at two checks in a row, fires the listener once and ends the loop.
         * A finish call is seen only after the current sleep ends.
         */
        class ActivityThread extends Thread {
            /**
             * Guards the count and last-check value shared between the reading thread and this
             * watchdog.
             */
            private Object sync = new Object();
            private long lastCheck = 0;
            private long read = 0;
            private boolean finished = false;

            @Override
            public void run() {
                while (!finished) {
                    try {
                        Thread.sleep(30000); // 30 sec
                        synchronized (sync) {
                            if (read == lastCheck) {
                                finished = true;
                                if (listener != null) {
                                    listener.onInactivity();
                                }
                            }
                            lastCheck = read;
                        }

                    } catch (InterruptedException e) {
                    }
                }
            }

            public void setRead(long read) {
                synchronized (sync) {
                    this.read = read;
                }
            }

            public void finish() {
                finished = true;
            }
        }
    }
}
