/*
 * Shows the multimedia attachments of one SMS/MMS message: image previews in a flow layout, and
 * every part without a preview as a row with file name and size. setMessage fills the attachments
 * map through findMultimediaAttachments, then update rebuilds all child views from that map;
 * updateAttachments repeats both steps when a key it holds changes. Records that are missing or
 * incomplete start AttachmentDownloadService. A click opens a part through an ACTION_VIEW intent,
 * or first downloads it on a background thread when its data is gone. The retry button, failure
 * view and progress view come from init; while they are null, update skips them.
 */
package com.zenmevia.android.sms.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenmevia.android.sms.App;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.messaging.SmsMmsMessage;
import com.zenmevia.android.sms.messaging.attachment.AttachmentDownloadService;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.sms.net.ConnectivityReceiver;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.Themeable;
import com.zenmevia.android.sms.util.AlertUtil;
import com.zenmevia.android.sms.util.ImageUtil;

import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;

public class MultimediaAttachmentsView extends LinearLayout implements View.OnClickListener, Themeable
{
    /**
     * Five density-independent pixels in device pixels, computed once when the class loads; at
     * density 2.0 this is 10 px. It is used as the top padding of the preview area and as both
     * spacing values of the flow layout parameters.
     */
    private static final int ATTACHMENT_PADDING = (int) (5 * App.getContext().getResources().getDisplayMetrics().density);
    
    private Button retryButton;
    private View sendingFailed;
    private View progress;
    private FlowLayout previewMultimedias;
    private View downloading;
    private LinearLayout miscMultimedias;
    private SmsMmsMessage message;
    /**
     * When false, update leaves the progress, failure and retry views as they are.
     */
    private boolean updateProgress = true;
    /**
     * AttachmentData does not override equals or hashCode, so every put adds a new entry. HashMap
     * iteration order is undefined, so attachments may be drawn in any order. The value is null
     * when no stored record exists for the key.
     */
    private HashMap<AttachmentData, List<MultimediaAttachmentPart>> attachments = new HashMap<AttachmentData, List<MultimediaAttachmentPart>>();
    
    public MultimediaAttachmentsView(Context context)
    {
        super(context);
    }

    public MultimediaAttachmentsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Optional wiring to views outside this layout; any argument may be null.
     */
    public void init(Button retryButton, View sendingFailed, View progress)
    {
        this.retryButton = retryButton;
        this.sendingFailed = sendingFailed;
        this.progress = progress;
    }

    /**
     * update reads these three children, so setMessage must not be called before inflation has
     * finished.
     */
    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        previewMultimedias = (FlowLayout) findViewById(R.id.previewMultimedias);
        previewMultimedias.setPadding(0, ATTACHMENT_PADDING, 0, 0);
        miscMultimedias = (LinearLayout) findViewById(R.id.miscMultimedias);
        downloading = findViewById(R.id.downloading);
    }

    public SmsMmsMessage getMessage()
    {
        return message;
    }
    
    /**
     * The flag is stored on every call, but the views are rebuilt only when the new message
     * differs by equals. Passing the same message again changes the flag without redrawing until
     * the next rebuild. The message must not be null, since equals is called on it.
     */
    public void setMessage(SmsMmsMessage message, boolean updateProgress)
    {
        this.updateProgress = updateProgress;
        if (!message.equals(this.message))
        {
            this.message = message;
            findMultimediaAttachments();
            update();
        }
    }
    
    /**
     * Only preview images and file rows carry a part as their tag, so other views are ignored.
     */
    public void onClick(View view)
    {
        if (view.getTag() instanceof MultimediaAttachmentPart)
        {
            MultimediaAttachmentPart part = (MultimediaAttachmentPart) view.getTag();
            onAttachmentClicked(part);
        }
    }
    
    /**
     * Bitmaps from the previous pass are recycled, then the whole view is rebuilt from the map; an
     * empty map hides this view completely.
     */
    private void update()
    {
        removeChildViews(previewMultimedias);
        removeChildViews(miscMultimedias);
        
        // Hidden first and shown again only if at least one entry is not complete.
        downloading.setVisibility(View.GONE);
        
        if (attachments.isEmpty())
        {
            setVisibility(View.GONE);
        }
        else
        {
            setVisibility(View.VISIBLE);
            
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            FlowLayout.LayoutParams flowLayoutParams = new FlowLayout.LayoutParams(ATTACHMENT_PADDING, ATTACHMENT_PADDING);
            boolean sendFailed = false;
            // sendFailed latches: once a failed entry has been seen, later entries cannot switch
            // the views back to the in-progress state. An entry visited earlier may still set that
            // state, and the failed entry then overrides it.
            for (AttachmentData data : attachments.keySet())
            {
                List<MultimediaAttachmentPart> parts = attachments.get(data);
                
                if (!data.complete)
                {
                    downloading.setVisibility(View.VISIBLE);
                }
                // 32: message is still pending
                if (updateProgress && message.getDeliveryStatus() == 32)
                {
                    // Only the entry built from the message id has pending set, so only that
                    // outgoing attachment can mark the send as failed. The retry button's tag
                    // carries the carrier for whoever handles the retry.
                    if (data.attachment != null && data.attachment.getErrorCode() > 0 && data.pending)
                    {
                        sendFailed = true;
                        if (progress != null)
                        {
                            progress.setVisibility(View.GONE);
                        }
                        if (sendingFailed != null)
                        {
                            sendingFailed.setVisibility(View.VISIBLE);
                        }
                        if (retryButton != null)
                        {
                            retryButton.setVisibility(View.VISIBLE);
                            retryButton.setTag(data.attachment.getCarrier());
                        }
                    }
                    else if (!sendFailed)
                    {
                        if (progress != null)
                        {
                            progress.setVisibility(View.VISIBLE);
                        }
                        if (sendingFailed != null)
                        {
                            sendingFailed.setVisibility(View.GONE);
                        }
                        if (retryButton != null)
                        {
                            retryButton.setVisibility(View.GONE);
                        }
                    }
                }
                
                if (parts != null)
                {
                    boolean missingImage = false;
                    
                    for (MultimediaAttachmentPart part : parts)
                    {
                        if (part.getPreviewUri() != null)
                        {
                            // A null bitmap means the preview could not be read. The part's
                            // preview URI is cleared and saved, so the second loop below shows the
                            // same part as a file row in this same pass.
                            Bitmap bitmap = ImageUtil.createScaledImage(getContext(), part.getPreviewUri(), 130);
                            if (bitmap == null)
                            {
                                // preview file is missing
                                part.setPreviewUri(null);
                                part.save(getContext());
                                missingImage = true;
                            }
                            else
                            {
                                ImageView iv = new ImageView (getContext());
                                iv.setImageBitmap(bitmap);
                                iv.setTag(part);
                                iv.setOnClickListener(this);
                                previewMultimedias.addView(iv, flowLayoutParams);
                            }
                        }
                    }
                    
                    // The attachment is marked incomplete and downloaded again only once per
                    // attachment, however many previews were missing. Entries with no stored
                    // record are skipped.
                    if (missingImage && data.attachment != null)
                    {
                        // set attachment as incomplete
                        data.attachment.setComplete(false);
                        data.attachment.save(getContext());
                        // download attachment again
                        AttachmentDownloadService.start(getContext(), data.attachmentKey);
                    }
                    
                    // Runs after the preview loop, so it also catches parts whose preview was just
                    // found missing.
                    for (MultimediaAttachmentPart part : parts)
                    {
                        if (part.getPreviewUri() == null)
                        {
                            // This view is passed as the parent only to give the row layout
                            // parameters; it is not attached and is added to miscMultimedias
                            // below.
                            View v = inflater.inflate(R.layout.message_list_item_attachment_view, this, false);
                            
                            final TextView fileName = (TextView) v.findViewById(R.id.fileName);
                            TextView fileSize = (TextView) v.findViewById(R.id.fileSize);
                            
                            fileName.setText(part.getFileName());
                            fileSize.setText("(" + part.getReadableFileSize() + ")");
                            
                            v.setTag(part);
                            v.setOnClickListener(this);
                            
                            miscMultimedias.addView(v);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Collects three kinds of entries. First, while the message is pending, the outgoing
     * attachment stored under the message id. Then the attachment keys found in the body, and then
     * YouTube keys. Body and YouTube keys with no record or an incomplete record start a download,
     * so each rebuild requests them again until they are complete.
     */
    private void findMultimediaAttachments()
    {
        attachments.clear();
        
        // 32: message is still pending
        if (message.getDeliveryStatus() == 32)
        {
            MultimediaAttachment attachment = MultimediaAttachment.getAttachment(getContext(), message.getId());
            if (attachment != null)
            {   
                List<MultimediaAttachmentPart> parts = MultimediaAttachmentPart.list(getContext(), attachment.getId());
                
                AttachmentData data = new AttachmentData();
                // The "msg" prefix plus the record id forms the key that updateAttachments can
                // match for this outgoing attachment.
                data.attachmentKey = "msg" + attachment.getId();
                data.attachment = attachment;
                // Marked complete so the downloading indicator is never shown for an attachment
                // that is being sent.
                data.complete = true;
                data.pending = true;
                
                attachments.put(data, parts);
            }
        }
        
        for (String attachmentKey : MultimediaAttachment.getAttachmentKeys(message.getBody()))
        {
            MultimediaAttachment attachment = MultimediaAttachment.getAttachment(getContext(), attachmentKey);
            
            List<MultimediaAttachmentPart> parts = null;
            AttachmentData data = new AttachmentData();
            data.attachmentKey = attachmentKey;
            
            boolean update = false;
            if (attachment != null)
            {
                data.attachment = attachment;
                if (attachment.isComplete())
                {
                    data.complete = true;
                }
                else
                {
                    update = true;
                }
                
                parts = MultimediaAttachmentPart.list(getContext(), attachment.getId());
            }
            else
            {
                update = true;
            }
            
            if (update)
            {
                // receive attachment
                AttachmentDownloadService.start(getContext(), attachmentKey);
            }
            
            attachments.put(data, parts);
        }
        
        // Unlike body keys, these entries never get data.attachment. Error checks, retry and the
        // re-download of missing previews in update therefore do not apply to them. The download
        // is started with the extra true flag.
        for (String youtubeKey : MultimediaAttachment.getYoutubeKeys(message.getBody()))
        {
            MultimediaAttachment attachment = MultimediaAttachment.getAttachment(getContext(), youtubeKey);
            
            List<MultimediaAttachmentPart> parts = null;
            AttachmentData data = new AttachmentData();
            data.attachmentKey = youtubeKey;
            
            boolean update = false;
            if (attachment != null)
            {
                if (attachment.isComplete())
                {
                    data.complete = true;
                }
                else
                {
                    update = true;
                }
                
                parts = MultimediaAttachmentPart.list(getContext(), attachment.getId());
            }
            else
            {
                update = true;
            }
            
            if (update)
            {
                // receive attachment
                AttachmentDownloadService.start(getContext(), youtubeKey, true);
            }
            
            attachments.put(data, parts);
        }
    }
    
    /**
     * A YouTube part opens directly. Any other part is opened only if its URI can be opened for
     * reading, and it is downloaded if the file is not found. A part with no URI is downloaded.
     * Any other exception is swallowed, so nothing happens.
     */
    private void onAttachmentClicked(MultimediaAttachmentPart part)
    {
        if (part != null)
        {
            Uri uri = part.getDataUri();
            String mimeType = part.getMimeType();
            
            if (uri != null)
            {
                if ("video/youtube".equals(mimeType))
                {
                    // youtube url
                    openAttachment(part);
                }
                else
                {
                    try
                    {
                        // The descriptor is closed at once; opening it only checks that the data
                        // is readable.
                        getContext().getContentResolver().openFileDescriptor(uri, "r").close();
                        openAttachment(part);
                    }
                    catch (FileNotFoundException fne)
                    {
                        downloadAttachment(part);
                    }
                    catch (Exception e)
                    {
                        // unexpected error
                    }
                }
            }
            else
            {
                downloadAttachment(part);
            }
        }
    }
    
    /**
     * The intent grants read permission on the URI to the receiving app. With no app to handle it,
     * a toast shows the URI path instead.
     */
    private void openAttachment(MultimediaAttachmentPart part)
    {
        if (part != null)
        {
            Uri uri = part.getDataUri();
            String mimeType = part.getMimeType();
            
            if (uri != null)
            {
                try
                {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if ("video/youtube".equals(mimeType))
                    {
                        // A null type makes the intent resolve by the URI alone.
                        mimeType = null;
                    }
                    i.setDataAndType(uri, mimeType);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    getContext().startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    String msg = getContext().getString(R.string.attachment_no_suitable_activity_found, uri.getPath());
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }
    
    private void downloadAttachment(final MultimediaAttachmentPart part)
    {
        // Indeterminate and cancelable, so the user can dismiss it before the download ends.
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getContext().getString(R.string.multimedia_attachment_downloading), true, true);
        
        // Created on the calling thread, normally the UI thread, so the result below runs back on
        // that thread.
        final Handler handler = new Handler();
        
        new Thread()
        {
            public void run()
            {
                final boolean downloadSuccess = AttachmentDownloadService.downloadAttachmentPart(getContext(), part);
                
                // If the dialog was dismissed first, the result is dropped: nothing opens and no
                // error toast appears.
                if (progressDialog.isShowing())
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            progressDialog.dismiss();
                            
                            if (downloadSuccess)
                            {
                                openAttachment(part);
                            }
                            else
                            {
                                Toast.makeText(getContext(), getContext().getString(R.string.multimedia_attachment_download_failed), Toast.LENGTH_SHORT).show();
                                // The connectivity dialog appears only when the failure happens
                                // with no network.
                                if (!ConnectivityReceiver.isConnected(getContext()))
                                {
                                    // 99: connectivity alert dialog
                                    AlertUtil.showDialog(getContext(), 99, R.string.alert_general_title);
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Drawables are detached and cleared before their bitmaps are recycled, so no view still draws
     * a recycled bitmap. Only direct ImageView children are handled; other children are simply
     * removed.
     */
    private void removeChildViews(ViewGroup group)
    {
        for (int i=0; i<group.getChildCount(); ++i)
        {
            View child = group.getChildAt(i);
            if (child instanceof ImageView)
            {
                ImageView iv = (ImageView) child;
                if (iv.getDrawable() != null)
                {
                    iv.getDrawable().setCallback(null);
                    if (iv.getDrawable() instanceof BitmapDrawable)
                    {
                        final BitmapDrawable bd = (BitmapDrawable) iv.getDrawable();
                        final Bitmap bitmap = bd.getBitmap();
            
                        iv.setImageDrawable(null);
            
                        if (bitmap != null)
                        {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
        
        group.removeAllViews();
    }
    
    /**
     * Rebuilds and returns true only when the key belongs to one of the current entries; a null or
     * unknown key returns false and changes nothing. A rebuild also requests any still-incomplete
     * downloads again.
     */
    public boolean updateAttachments(String attachmentKey)
    {
        if (attachmentKey != null)
        {
            for (AttachmentData data : attachments.keySet())
            {
                if (attachmentKey.equals(data.attachmentKey))
                {
                    findMultimediaAttachments();
                    update();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Nothing in this view is themed.
     */
    @Override
    public void applyTheme(MysmsTheme theme)
    {
    }
    
    /**
     * attachment is null when no record exists and for YouTube entries. complete controls the
     * downloading indicator. pending is set only for the outgoing attachment found by message id.
     */
    private class AttachmentData
    {
        MultimediaAttachment attachment;
        String attachmentKey;
        boolean complete = false;
        boolean pending = false;
    }
}
