/*
 * Builds the attachment area of one message row: a flow of image and GIF previews, plus a list of
 * file entries with icon, name and size. setMessage collects the message's parts into the
 * attachments map and may start background downloads. MMS parts come from the message itself, and
 * other kinds are looked up by keys found in the body. update then rebuilds every child view from
 * that map. Taps come back through onClick, which opens the gallery, a maps screen, an external
 * viewer or an on-demand download, and updateAttachments lets a caller rebuild for a given key
 * without starting downloads.
 */
package com.zenmevia.android.lib.view;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.GalleryActivity;
import com.zenmevia.android.lib.activity.MapsActivity;
import com.zenmevia.android.lib.messaging.MessageAttachment;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentDownloadService;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.google.android.mms.ContentType;
import com.zenmevia.android.lib.net.PendingJobService;
import com.zenmevia.android.lib.util.AlertUtil;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.theme.util.ThemeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class MultimediaAttachmentsView extends LinearLayout implements View.OnClickListener
{
    private static Logger logger = Logger.getLogger(MultimediaAttachmentsView.class);

    /**
     * Five density-independent pixels converted to pixels once, at class load; for example 10 px
     * on a density-2.0 screen. Used as the top padding of the preview flow and as both arguments
     * of each preview's layout params.
     */
    private static final int ATTACHMENT_PADDING = (int) (5.0F * App.getContext().getResources().getDisplayMetrics().density);

    /**
     * Message currently shown; setMessage compares against it so the same message is not rebuilt.
     * It is null until the first setMessage.
     */
    private SmsMmsMessage message;
    private LinearLayout miscMultimedias;
    private FlowLayout previewMultimedias;
    private TextView downloading;

    /**
     * One entry per attachment source, rebuilt from scratch by findMultimediaAttachments. Keys
     * compare by identity because AttachmentData does not override equals or hashCode. HashMap
     * iteration order is not insertion order, so update may lay out sources in any order. A null
     * value means no stored record exists for that key yet.
     */
    private HashMap<AttachmentData, List<MultimediaAttachmentPart>> attachments = new HashMap<AttachmentData, List<MultimediaAttachmentPart>>();

    /**
     * Text and icon tint applied during update. setTextColor only stores it, so a new color shows
     * at the next update.
     */
    private int color;

    /**
     * Map key for one source; complete false makes update show the downloading label.
     */
    private class AttachmentData
    {
        String attachmentKey;
        boolean complete = false;
        boolean pending = false;
    }

    public MultimediaAttachmentsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Downloads a single part on a worker thread behind an indeterminate, cancelable progress
     * dialog. The Handler is created on the calling UI thread, so the result is handled there. If
     * the user dismissed the dialog before the download returns, the outcome is dropped: no
     * refresh and no toast. On success a GIF is re-rendered in place by update(false) rather than
     * opened, and any other part goes to openAttachment. On failure a toast is shown, plus an
     * alert when PendingJobService reports no connection.
     */
    private void downloadAttachment(final MultimediaAttachmentPart part) {
        final ProgressDialog progressDialog = ProgressDialog.show(getContext(), null, getContext().getString(R.string.multimedia_attachment_downloading), true, true);
        final Handler handler = new Handler();

        new Thread() {
            @Override
            public void run() {
                final boolean downloadSuccess = AttachmentDownloadService.downloadAttachmentPart(getContext(), part);
                if (progressDialog.isShowing()) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.dismiss();
                            if (downloadSuccess) {
                                if (DraftAttachmentHandler.isAttachmentGif(part)) {
                                    update(false);
                                }
                                else {
                                    openAttachment(part);
                                }
                            } else {
                                Toast.makeText(getContext(),
                                        getContext().getString(R.string.multimedia_attachment_download_failed), Toast.LENGTH_SHORT).show();
                                if (!PendingJobService.isConnected(getContext())) {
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
     * Rebuilds the attachments map for the current message. For MMS, each kept attachment becomes
     * a part whose partId is 1-based among kept parts: with types 0, 1, 2 the kept ones get ids 1
     * and 2. Three scans of the body (generic, maps, YouTube) then look up a stored record per
     * key. A missing or incomplete record counts as needing download, and one is started when
     * startDownloads is true. Keys without a record are still added, with null parts, so update
     * shows the downloading label.
     */
    private void findMultimediaAttachments(boolean startDownloads) {
        // Clearing first stops repeated calls from stacking stale entries; update relies on the
        // map holding only the current message's sources.
        attachments.clear();
        if (message.isTypeMms() && message.getAttachments() != null) {
            ArrayList<MultimediaAttachmentPart> parts = new ArrayList<MultimediaAttachmentPart>();
            for (MessageAttachment messageAttachment : message.getAttachments()) {
                // type 0 is skipped
                if (messageAttachment.getType() == 0) {
                    continue;
                }
                MultimediaAttachmentPart part = new MultimediaAttachmentPart(AttachmentType.from(messageAttachment.getContentType()));
                part.setPartId(parts.size() + 1);
                part.setMimeType(messageAttachment.getContentType());
                // type 1 attachments get a preview
                if (messageAttachment.getType() == 1)
                    part.setPreviewUri(messageAttachment.getUri());
                part.setDataUri(messageAttachment.getUri());
                part.setFileName(messageAttachment.getFileName());
                parts.add(part);
            }

            AttachmentData data = new AttachmentData();
            // The fixed key "mms" tells update never to restart downloads for this source, and it
            // is marked complete so it never shows the downloading label.
            data.attachmentKey = "mms";
            data.complete = true;
            data.pending = true;

            attachments.put(data, parts);
        }

        // Generic attachment keys use the short start overload, with only the key and thread id.
        for (String attachmentKey: MultimediaAttachment.getAttachmentKeys(message.getBody())) {
            MultimediaAttachment multimediaAttachment = MultimediaAttachment.getAttachment(getContext(), attachmentKey);
            boolean downloadRequired = true;
            List<MultimediaAttachmentPart> parts = null;

            AttachmentData data = new AttachmentData();
            data.attachmentKey = attachmentKey;

            if (multimediaAttachment != null) {
                downloadRequired = !multimediaAttachment.isComplete();
                // complete mirrors the stored record; a null record leaves it false and parts
                // null.
                if (multimediaAttachment.isComplete()) {
                    data.complete = true;
                }
                parts = MultimediaAttachmentPart.list(getContext(), multimediaAttachment.getId());
            }

            if (startDownloads && downloadRequired) {
                AttachmentDownloadService.start(getContext(), attachmentKey, message.getThreadId());
            }

            attachments.put(data, parts);
        }

        // maps
        for (String attachmentKey: MultimediaAttachment.getMapsKeys(message.getBody())) {
            MultimediaAttachment multimediaAttachment = MultimediaAttachment.getAttachment(getContext(), attachmentKey);
            boolean downloadRequired = true;
            List<MultimediaAttachmentPart> parts = null;

            AttachmentData data = new AttachmentData();
            data.attachmentKey = attachmentKey;

            if (multimediaAttachment != null) {
                downloadRequired = !multimediaAttachment.isComplete();
                if (multimediaAttachment.isComplete()) {
                    data.complete = true;
                }
                parts = MultimediaAttachmentPart.list(getContext(), multimediaAttachment.getId());
            }

            if (startDownloads && downloadRequired) {
                // Maps keys differ from the YouTube call below only in which of the two middle
                // flags is true.
                AttachmentDownloadService.start(getContext(), attachmentKey, false, true, message.getThreadId(), false);
            }

            attachments.put(data, parts);
        }

        //youtube
        for (String attachmentKey: MultimediaAttachment.getYoutubeKeys(message.getBody())) {
            MultimediaAttachment multimediaAttachment = MultimediaAttachment.getAttachment(getContext(), attachmentKey);
            boolean downloadRequired = true;
            List<MultimediaAttachmentPart> parts = null;

            AttachmentData data = new AttachmentData();
            data.attachmentKey = attachmentKey;

            if (multimediaAttachment != null) {
                downloadRequired = !multimediaAttachment.isComplete();
                if (multimediaAttachment.isComplete()) {
                    data.complete = true;
                }
                parts = MultimediaAttachmentPart.list(getContext(), multimediaAttachment.getId());
            }

            if (startDownloads && downloadRequired) {
                AttachmentDownloadService.start(getContext(), attachmentKey, true, false, message.getThreadId(), false);
            }

            attachments.put(data, parts);
        }
    }

    /**
     * Routes a tap on a file entry or preview. YouTube parts open directly. Location parts whose
     * URI contains "&ftid=" open with ACTION_VIEW. Otherwise the first maps key in the URI is
     * split on a comma into latitude and longitude for MapsActivity, so "48.2,16.3" gives lat 48.2
     * and lon 16.3. Other parts with a data URI are probed for reading. A part with only a remote
     * data URL takes the same fallback as a missing file: images open the gallery, anything else
     * is downloaded.
     */
    private void onAttachmentClicked(final MultimediaAttachmentPart part) {
        if (part == null) {
            return;
        }

        Uri data = part.getDataUri();
        String mimeType = part.getMimeType();
        if (data != null) {
            if ("video/youtube".equals(mimeType)) {
                openAttachment(part);
            }
            else if ("mysms/location".equals(mimeType)) {
                data = part.getDataUri();
                if (data != null) {
                    if (data.toString().contains("&ftid=")) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                        intent.setData(data);
                        getContext().startActivity(intent);
                    }
                    else {
                        final List<String> mapsKeys = MultimediaAttachment.getMapsKeys(data.toString());
                        if (mapsKeys.size() > 0) {
                            String mapsKey = mapsKeys.get(0);
                            if(mapsKey != null) {
                                String[] attachment = mapsKey.split(",");
                                Intent intent = new Intent(getContext(), MapsActivity.class);
                                intent.putExtra("lat", Double.valueOf(attachment[0]));
                                intent.putExtra("lon", Double.valueOf(attachment[1]));
                                getContext().startActivity(intent);
                            }
                        }
                    }
                }
            }
            else {
                // Opening and closing the descriptor only tests that the content is still
                // readable. FileNotFoundException triggers the fallback, while any other failure
                // is logged and nothing opens.
                try {
                    // check if file still exists
                    ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(data, "r");
                    pfd.close();
                    openAttachment(part);
                }
                catch (FileNotFoundException fnfe) {
                    if (part.getType() == AttachmentType.IMAGE) {
                        openGallery(part);
                    }
                    else {
                        downloadAttachment(part);
                    }
                }
                catch (Exception ex) {
                    logger.error("unable to open attachment", ex);
                }
            }
        }
        else if (part.getDataUrl() != null) {
            if (part.getType() == AttachmentType.IMAGE) {
                openGallery(part);
            }
            else {
                downloadAttachment(part);
            }
        }
    }

    /**
     * Starts a viewer for a part that has a data URI; without one nothing happens. YouTube links
     * get ACTION_VIEW with no type, so the system resolves by URI alone. Images go to
     * GalleryActivity. Other types get ACTION_VIEW with the part's MIME type and a read-permission
     * grant. If no app can handle the intent, a long toast names the URI path.
     */
    private void openAttachment(final MultimediaAttachmentPart part) {
        if (part == null) {
            return;
        }
        final Uri uri = part.getDataUri();
        String mimeType = part.getMimeType();
        if (uri != null) {
            try {
                if ("video/youtube".equals(mimeType)) {
                    Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                    mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mediaIntent.setDataAndType(uri, null);
                    mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    getContext().startActivity(mediaIntent);
                }
                else if(part.getType() == AttachmentType.IMAGE) {
                    openGallery(part);
                }
                else {
                    Intent mediaIntent = new Intent(Intent.ACTION_VIEW);
                    mediaIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mediaIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && "file".equals(uri.getScheme())){
                        File file = new File(uri.getPath());
                        Uri fileProvider = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".provider", file);
                        mediaIntent.setDataAndType(fileProvider, !"video/youtube".equals(mimeType)?mimeType:null);
                    }
                    else {
                        mediaIntent.setDataAndType(uri, !"video/youtube".equals(mimeType)?mimeType:null);
                    }
                    getContext().startActivity(mediaIntent);
                }
            }
            catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), getContext().getString(R.string.attachment_no_suitable_activity_found, uri.getPath()), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parts backed by a stored attachment (id > 0) pass attachment_id. Otherwise the message id is
     * passed, as for MMS parts built in findMultimediaAttachments, which set no attachment id.
     * part_id selects the item in both cases.
     */
    private void openGallery(MultimediaAttachmentPart part) {
        Intent intent = new Intent(getContext(), GalleryActivity.class);
        if (part.getAttachmentId() > 0) {
            intent.putExtra("attachment_id", part.getAttachmentId());
        }
        else {
            intent.putExtra("message_id", message.getId());
        }
        intent.putExtra("part_id", part.getPartId());
        getContext().startActivity(intent);
    }

    /**
     * Frees the bitmaps of direct ImageView children before removing all children, so a rebuild
     * does not keep decoded previews alive. Clearing the drawable callback drops its reference to
     * the view. Detaching the drawable before recycling keeps the view from drawing a recycled
     * bitmap. Children that are not ImageViews are only removed.
     */
    private void removeChildViews(ViewGroup viewGroup){
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View subView = viewGroup.getChildAt(i);
            if (subView instanceof ImageView) {
                // clear resources
                ImageView image = (ImageView) (subView);
                if (image.getDrawable() != null) {
                    image.getDrawable().setCallback(null);
                    if (image.getDrawable() instanceof BitmapDrawable) {
                        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
                        image.setImageDrawable(null);
                        if (bitmap != null) {
                            bitmap.recycle();
                        }
                    }
                }
            }
        }
        viewGroup.removeAllViews();
    }

    /**
     * Rebuilds all child views from the attachments map, which findMultimediaAttachments must have
     * filled for the current message; an empty map hides the whole view. Parts with a decodable
     * preview become thumbnails, and readable GIFs become animated GifView previews. Remaining
     * parts become file entries below. Downloads restart only when startDownloads is true, and
     * never for the "mms" source.
     */
    private void update(boolean startDownloads) {
        removeChildViews(previewMultimedias);
        removeChildViews(miscMultimedias);

        // Hidden first and shown again only if some source is incomplete, so the label does not
        // linger once every source is complete.
        downloading.setVisibility(GONE);
        downloading.setTextColor(color);

        if (attachments.isEmpty()) {
            setVisibility(GONE);
        }
        else {
            setVisibility(VISIBLE);
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // One params object is shared by all previews added in this pass.
            FlowLayout.LayoutParams previewParams = new FlowLayout.LayoutParams(ATTACHMENT_PADDING, ATTACHMENT_PADDING);

            for (AttachmentData data : attachments.keySet()) {
                List<MultimediaAttachmentPart> multimediaData = attachments.get(data);

                if (!data.complete) {
                    downloading.setVisibility(VISIBLE);
                }

                if(multimediaData != null) {
                    ArrayList<Integer> gifs = new ArrayList<Integer>();
                    boolean startDownloadParts = false;
                    for(MultimediaAttachmentPart attachmentPart: multimediaData){
                        boolean isGif = DraftAttachmentHandler.isAttachmentGif(attachmentPart);
                        if (attachmentPart.getPreviewUri() != null && !isGif) {
                            Bitmap b = ImageUtil.createScaledImage(getContext(), attachmentPart.getPreviewUri(), 130);
                            // A null bitmap means the preview could not be decoded. Clearing the
                            // preview URI lets the part fall through to a file entry below. Saving
                            // persists that for stored parts (attachment id > 0), and the flag
                            // asks for this source's parts to be fetched again.
                            if (b == null) {
                                // preview image is not available
                                attachmentPart.setPreviewUri(null);
                                if(attachmentPart.getAttachmentId() > 0) {
                                    attachmentPart.save(getContext());
                                }
                                startDownloadParts = true;
                            } else {
                                ImageView preview = new ImageView(getContext());
                                preview.setImageBitmap(b);
                                preview.setTag(attachmentPart);
                                preview.setOnClickListener(this);
                                previewMultimedias.addView(preview, previewParams);
                            }
                        } else if (isGif && attachmentPart.getDataUri() != null) {
                            try {
                                // The whole GIF is read into memory and decoded with Movie. Its
                                // part id goes into gifs so the file-entry loop skips it. Any read
                                // or decode failure is ignored, so a GIF without a preview URI
                                // then appears as a file entry instead.
                                byte[] bytes = ImageUtil.getBytesFromInputStream(App.getContext().getContentResolver().openInputStream(attachmentPart.getDataUri()));
                                Movie movie = Movie.decodeByteArray(bytes, 0, bytes.length);
                                final GifView preview = new GifView(getContext(), movie);
                                preview.setPartId(attachmentPart.getPartId());
                                preview.setAttachmentId(attachmentPart.getAttachmentId());
                                preview.setOnClickListener(this);
                                previewMultimedias.addView(preview, previewParams);
                                gifs.add(attachmentPart.getPartId());
                            } catch (Exception e) {
                                // can't read file
                            }
                        }
                    } // end for attachment parts

                    // When the body has any maps key, a source whose first part lacks a preview
                    // URL is also marked for download. hasMapLinks goes into the same argument
                    // position where the maps loop passes true.
                    List<String> mapLinks = MultimediaAttachment.getMapsKeys(message.getBody());
                    boolean hasMapLinks = mapLinks != null && mapLinks.size() > 0;
                    if (hasMapLinks) {
                        if (multimediaData.size() > 0) {
                            MultimediaAttachmentPart attachmentPart = multimediaData.get(0);

                            if (attachmentPart != null && attachmentPart.getPreviewUrl() == null) {
                                startDownloadParts = true;
                            }
                        }
                    }

                    if (startDownloads && startDownloadParts) {
                        if (!"mms".equals(data.attachmentKey)) {
                            AttachmentDownloadService.start(getContext(), data.attachmentKey, false, hasMapLinks, message.getThreadId(), true);
                        }
                    }

                    // remove the attachment link from the text
                    String messageText = message.getBody().replace(getContext().getString(R.string.attachment_base_url)+ data.attachmentKey, "");
                    int attachmentCounter = 0;
                    for (MultimediaAttachmentPart multimedia : multimediaData) {
                        // Only parts with no preview URI that were not shown as GIFs are listed,
                        // so parts already shown as previews are not listed again.
                        if (multimedia.getPreviewUri() == null && !gifs.contains(multimedia.getPartId())) {
                            // file entry view
                            View attachmentView = inflater.inflate(R.layout.message_list_item_attachment_view, MultimediaAttachmentsView.this, false);

                            TextView fileName = (TextView) attachmentView.findViewById(R.id.fileName);
                            fileName.setTextColor(color);

                            TextView fileSize = (TextView) attachmentView.findViewById(R.id.fileSize);
                            fileSize.setTextColor(color);
                            ImageView icon = (ImageView) attachmentView.findViewById(R.id.icon);
                            View divider = attachmentView.findViewById(R.id.divider);

                            // Icon chosen by MIME type in this order: audio, video, vCard
                            // (case-insensitive), otherwise a generic file icon, each tinted with
                            // the current color.
                            if (ContentType.isAudioType(multimedia.getMimeType())) {
                                icon.setImageDrawable(ThemeUtil.getTintDrawable(getContext().getResources().getDrawable(R.drawable.attachment_audio), color));
                            } else if (ContentType.isVideoType(multimedia.getMimeType())) {
                                icon.setImageDrawable(ThemeUtil.getTintDrawable(getContext().getResources().getDrawable(R.drawable.attachment_video), color));
                            } else if ("text/x-vCard".equalsIgnoreCase(multimedia.getMimeType())) {
                                icon.setImageDrawable(ThemeUtil.getTintDrawable(getContext().getResources().getDrawable(R.drawable.attachment_vcard), color));
                            } else {
                                icon.setImageDrawable(ThemeUtil.getTintDrawable(getContext().getResources().getDrawable(R.drawable.attachment_file), color));
                            }

                            // An entry gets a divider when text remains after removing this
                            // source's link, or when it is not the first file entry. For example,
                            // a body that is only the link gives no divider on the first entry and
                            // one on the second.
                            if (messageText.length() > 0 || attachmentCounter > 0) {
                                divider.setBackgroundColor(ThemeUtil.getAlphaColor(color));
                                divider.setVisibility(VISIBLE);
                            }
                            else {
                                divider.setVisibility(GONE);
                            }

                            fileName.setText(multimedia.getFileName());
                            // The size line is shown only for a positive size; zero hides it.
                            if (multimedia.getFileSize() > 0) {
                                fileSize.setText(getContext().getString(R.string.attachment_filesize_text) + ": " + multimedia.getReadableFileSize());
                            }
                            else {
                                fileSize.setVisibility(View.GONE);
                            }
                            // The part tag is what onClick uses to route the tap.
                            attachmentView.setTag(multimedia);
                            attachmentView.setOnClickListener(this);
                            miscMultimedias.addView(attachmentView);
                            attachmentCounter++;
                        }
                    }
                }
            }
        }
    }

    /**
     * File entries and image previews carry their part as a tag and go to onAttachmentClicked.
     * GifViews carry no tag, so their stored ids build the GalleryActivity intent the same way
     * openGallery does.
     */
    @Override
    public void onClick(View v) {
        if (v.getTag() instanceof MultimediaAttachmentPart){
            onAttachmentClicked((MultimediaAttachmentPart)v.getTag());
        }
        else if(v instanceof GifView){
            GifView gifView = (GifView)v;
            Intent intent = new Intent(getContext(), GalleryActivity.class);
            if (gifView.getAttachmentId() > 0) {
                intent.putExtra("attachment_id", gifView.getAttachmentId());
            }
            else {
                intent.putExtra("message_id", message.getId());
            }
            intent.putExtra("part_id", gifView.getPartId());
            getContext().startActivity(intent);
        }
    }

    /**
     * Binds the child views from the layout; update dereferences all three, so this must run
     * before setMessage.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        previewMultimedias = (FlowLayout) findViewById(R.id.previewMultimedias);
        previewMultimedias.setPadding(0, ATTACHMENT_PADDING, 0, 0);

        miscMultimedias = (LinearLayout) findViewById(R.id.miscMultimedias);

        downloading = (TextView) findViewById(R.id.downloading);
    }

    /**
     * Rebuilds only when the message differs by equals from the current one. Calling it again with
     * the same message keeps the views and ignores the new color. message must be non-null because
     * equals is called on it.
     */
    public void setMessage(SmsMmsMessage message, int color) {
        if (message.equals(this.message) == false) {
            this.message = message;
            this.color = color;

            findMultimediaAttachments(true);
            update(true);
        }
    }

    public void setTextColor(int color) {
        this.color = color;
    }

    /**
     * If the key belongs to one of this message's sources, rebuilds the view without starting
     * downloads and returns true; otherwise returns false and changes nothing. Returning right
     * after the rebuild matters: findMultimediaAttachments clears and refills the map being
     * iterated, so continuing the loop would throw ConcurrentModificationException.
     */
    public boolean updateAttachments(String attachmentKey) {
        if (attachmentKey != null) {
            for (AttachmentData data: attachments.keySet()) {
                if (attachmentKey.equals(data.attachmentKey)) {
                    findMultimediaAttachments(false);
                    update(false);
                    return true;
                }
            }
        }
        return false;
    }

}
