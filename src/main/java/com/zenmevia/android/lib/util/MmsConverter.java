/*
 * Converts between the app's stored messages and MMS PDUs in both directions. For outgoing sync,
 * createMultimediaMessagePdu downloads attachment parts by key and builds a PduBody from a text
 * part, the media parts and a SMIL slideshow part placed first. It checks the summed size against
 * the account limit and returns a SendReq or a RetrieveConf. convertToMms persists such a PDU into
 * the telephony provider and updates the local message. For uploads, convertMms and
 * createPendingMmsUpload turn a device MMS's attachments into a MultimediaAttachment with cached
 * image copies and previews, then mark the sync state; updateMmsWithParts rewrites the headers and
 * parts of an MMS that is already stored.
 */
package com.zenmevia.android.lib.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.i18n.I18n;
import com.zenmevia.android.lib.messaging.MessageAttachment;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.MessageSyncEntry;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentCache;
import com.zenmevia.android.lib.messaging.attachment.AttachmentDownloadService;
import com.zenmevia.android.lib.messaging.attachment.AttachmentUploadService;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachment;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.lib.messaging.listener.ListenerService;
import com.google.android.mms.ContentType;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MmsException;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.MultimediaMessagePdu;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.PduPersister;
import com.google.android.mms.pdu.RetrieveConf;
import com.google.android.mms.pdu.SendReq;
import com.zenmevia.android.lib.messaging.transaction.CompatPduPersister;
import com.zenmevia.android.lib.net.api.AttachmentEndpoint;
import com.zenmevia.android.theme.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.regex.Matcher;

import org.apache.log4j.Logger;

public class MmsConverter {
    
    private static Logger logger = Logger.getLogger(MmsConverter.class);

    /**
     * Turns one device attachment into a saved MultimediaAttachmentPart under attachment, with
     * offset as the position used to name its cache files. Nothing is saved when the name is null
     * or the stat size is not positive, and types other than IMAGE and MISC_FILE are dropped.
     */
    private static void add(Context context, MultimediaAttachment attachment, MessageAttachment messageAttachment, int offset) {
        String type = messageAttachment.getContentType();
        Uri uri = messageAttachment.getUri();
        if (uri != null) {
            String name = uri.getLastPathSegment();
            // A last path segment without a dot gets an extension from the content type, e.g.
            // segment 42 with image/png becomes 42.png; if no extension is known the name stays
            // bare.
            if (type != null && name != null && !name.contains(".")) {
                String extension = getExtension(type);
                if (extension != null) {
                    name += "." + extension;
                }
            }
                
            // Size stays 0 when the descriptor can't be opened or stat fails, because the
            // exception is swallowed, and a zero size then skips the attachment below.
            long size = 0;
            try {
                ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                size = pfd.getStatSize();
                pfd.close();
            }
            catch (Exception e) {
            }
            
            if (name != null && size > 0) {
                AttachmentType attachmentType = AttachmentType.from(type);
                MultimediaAttachmentPart part = new MultimediaAttachmentPart(attachmentType);
                part.setFileName(name);
                part.setMimeType(type);
                part.setAttachmentId(attachment.getId());
                if (attachmentType == AttachmentType.IMAGE) {
                    // The full copy is scaled by ImageUtil.shrinkImage with 960 and re-encoded;
                    // PNG stays lossless and every other type becomes JPEG at quality 85.
                    Bitmap bitmap = ImageUtil.shrinkImage(context, uri, 960, false);
                    if (bitmap != null) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        
                        if ("image/png".equalsIgnoreCase(part.getMimeType())) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        else {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        }
                        
                        // The bitmap is recycled once its bytes are in the stream, before the
                        // preview is decoded.
                        bitmap.recycle();
                        
                        // The 130 preview is only made when the full copy was cached, and the part
                        // row is only saved when both copies were, so a failure at either step
                        // leaves no part for this attachment.
                        if (saveAttachment(attachment, part, false, out.toByteArray(), offset)) {
                            bitmap = ImageUtil.shrinkImage(context, uri, 130, false);
                            if (bitmap != null) {
                                out = new ByteArrayOutputStream();
                                
                                if ("image/png".equalsIgnoreCase(part.getMimeType())) {
                                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                                }
                                else {
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                                }
                                bitmap.recycle();
                                
                                if (saveAttachment(attachment, part, true, out.toByteArray(), offset)) {
                                    part.save(context);
                                }
                            }
                        }
                    }
                }
                else if (attachmentType == AttachmentType.MISC_FILE) {
                    // Non-image files are not copied: the part points at the original content URI
                    // and records its stat size, narrowed to int.
                    part.setDataUri(uri);
                    part.setFileSize((int)size);
                    part.save(context);
                }
            }
        }
    }
    
    /**
     * Raised by createMultimediaMessagePdu when a part's MIME type fails isContentSupportedType.
     */
    public static class AttachmentNotSupportedException extends Exception {

        public AttachmentNotSupportedException(String attachmentKey, String contentType) {
            super("attachment content type is not supported: attachmentKey: " + attachmentKey + ", contentType: " + contentType);
        }
        
    }

    /**
     * Raised when the summed size estimate exceeds the account's MMS maximum.
     */
    public static class AttachmentsTooBigException extends Exception {

        public AttachmentsTooBigException(String attachmentKey, long contentSize) {
            super("attachments too big: attachmentKey: " + attachmentKey + ", size: " + contentSize);
        }
        
    }

    /**
     * Appends one media element to the SMIL body and, for recognised types, adds the part to body.
     * pos becomes both the Content-ID and the suffix of the content location, e.g. pos 3 with a
     * jpg image gives image_3.jpg. A part matching none of the image, audio, video or text checks
     * is returned without being added to body or slideshow. The part data is read fully into
     * memory from its data URI.
     */
    private static PduPart addAttachmentPart(Context context, PduBody body, StringBuilder slideshow, int pos, boolean hasText, MultimediaAttachmentPart part)
            throws IOException {
        
        String position = Integer.toString(pos);
        PduPart imagePart = new PduPart();
        imagePart.setContentId(position.getBytes());
        imagePart.setContentType(part.getMimeType().getBytes());
        imagePart.setData(getData(context, part.getDataUri()));
    
        // The extension stays empty when the part has no file name.
        String extension = "";
        if (part.getFileName() != null) {
            imagePart.setFilename(part.getFileName().getBytes());
            extension = DraftAttachmentHandler.getFileExtension(part.getFileName());
        }
    
        if (ContentType.isImageType(part.getMimeType())) {
            imagePart.setContentLocation(("image_" + position + "." + extension).getBytes());
            slideshow.append("<img src=\"cid:");
            slideshow.append(position);
            slideshow.append("\" region=\"image\" dur=\"5s\" end=\"activateEvent\"");
        }
        else if (ContentType.isAudioType(part.getMimeType()) || "application/ogg".equalsIgnoreCase(part.getMimeType())) {
            imagePart.setContentLocation(("audio_" + position + "." + extension).getBytes());
            slideshow.append("<audio src=\"cid:");
            slideshow.append(position);
            slideshow.append("\" end=\"activateEvent\"");
        }
        else if (ContentType.isVideoType(part.getMimeType())) {
            imagePart.setContentLocation(("video_" + position + "." + extension).getBytes());
            slideshow.append("<video src=\"cid:");
            slideshow.append(position);
            slideshow.append("\" region=\"image\" end=\"activateEvent\"");
        }
        else if (ContentType.isTextType(part.getMimeType())) {
            imagePart.setContentLocation(("text_" + position + "." + extension).getBytes());
            slideshow.append("<text src=\"cid:");
            slideshow.append(position);
            slideshow.append("\" region=\"text\" end=\"activateEvent\"");
        }
        else {
            return imagePart;
        }
    
        // Each element's id uses pos - 1 and its begin uses pos - 2, so every element after the
        // first media element starts at the end of the element before it.
        slideshow.append(" id=\"cid");
        slideshow.append(pos - 1);
        slideshow.append("\"");
        
        // The first media element is pos 2 when a text part holds cid 1, and pos 1 otherwise. Only
        // that first element is closed without a begin.
        if (pos > (hasText ? 2 : 1)) {
            // Example with a text part: pos 2 gives id cid1 and no begin, and pos 3 gives id cid2
            // with begin cid1.end.
            slideshow.append(" begin=\"cid");
            slideshow.append(pos - 2);
            slideshow.append(".end\"/>");
        }
        else {
            slideshow.append("/>");
        }
        
        body.addPart(imagePart);
        return imagePart;
    }

    /**
     * Normalises each address through I18n.normalizeMsisdnApi and asks the attachment endpoint to
     * allow those numbers for every key. An error code of 99 on any key throws a RuntimeException,
     * and keys already processed stay allowed.
     */
    private static void allowMsisdns(List<String> attachmentKeys, String... msisdns) {
        long[] normalizedMsisdns = new long[msisdns.length];
        for (int i = 0; i < msisdns.length; i++) {
            normalizedMsisdns[i] = I18n.normalizeMsisdnApi(msisdns[i]);
        }
        
        for (String attachmentKey : attachmentKeys) {
            if (AttachmentEndpoint.allowMsisdns(attachmentKey, normalizedMsisdns).getErrorCode() == 99) {
                throw new RuntimeException("allow msisdns failed");
            }
        }
    }
    
    /**
     * Same as convertMms(message, false), so the message is prepared for upload rather than
     * ignored.
     */
    public static boolean convertMms(SmsMmsMessage message) {
        return convertMms(message, false);
    }
    
    /**
     * Builds a PDU from the message's body and group addresses without attachments, stores it in
     * the telephony provider and rewrites the local message as an MMS. Returns null when the
     * content is unsupported or too big; other failures propagate as MmsException or IOException.
     */
    public static Uri convertToMms(Context context, SmsMmsMessage message) throws MmsException, IOException {
        CompatPduPersister persister = CompatPduPersister.getPduPersister(context);

        MultimediaMessagePdu pdu = null;
        try {
            pdu = createMultimediaMessagePdu(context, MessageUtil.getAddressesFromGroupMms(message.getAddress()), message.getBody(), message.getFolder(), null, null);
        }
        catch (AttachmentNotSupportedException e) {
            return null;
        }
        catch (AttachmentsTooBigException e) {
            return null;
        }

        // Message dates are in milliseconds while the PDU date is in seconds, e.g. 5000 becomes 5.
        pdu.setDate(message.getDate() / 1000);

        // Only a delivery status of 47 routes a non-inbox message to the outbox; any other status
        // sends it to the sent box.
        boolean sent = message.getDeliveryStatus() == 47;
        
        Uri stored = null;
        // Folder 1 stays in the inbox; every other folder is rewritten to 2 or 4 to match the
        // chosen provider box.
        if (message.getFolder() == 1) {
            stored = Telephony.Mms.Inbox.CONTENT_URI;
        }
        else {
            if (!sent) {
                stored = Telephony.Mms.Sent.CONTENT_URI;
                message.setFolder(2);
            }
            else {
                stored = Telephony.Mms.Outbox.CONTENT_URI;
                message.setFolder(4);
            }
        }
        // Listening is paused so the app's own insert does not come back as a new incoming change.
        // It is restarted even if persist throws.
        ListenerService.stopListening();
        Uri uri;
        try {
            // The third argument is true only when the message has no thread id yet.
            uri = persister.persist(pdu, stored, message.getThreadId() == 0, true, null, message.getThreadId());
        }
        finally {
            ListenerService.startListening();
        }
        // The local message takes the provider row id and type 1, and its body is cleared because
        // the text is now held in the MMS text part.
        message.setId(ContentUris.parseId(uri));
        message.setType(1);
        message.setBody(null);
        
        // Only a SendReq carries the computed size; a RetrieveConf built for inbox messages leaves
        // the message size unchanged.
        if (pdu instanceof SendReq) {
            message.setMessageSize(((SendReq)pdu).getMessageSize());
        }

        MessageManager.updateMessage(context, message, false);
        return uri;
    }

    /**
     * Builds a RetrieveConf for folder 1 and a SendReq otherwise, then fills the body.
     * attachmentKeys and parts may each be null. Every key must download or a RuntimeException is
     * thrown, and any unsupported part type aborts the whole build.
     */
    private static MultimediaMessagePdu createMultimediaMessagePdu(Context context, String[] addresses, String message, int folder, List<String> attachmentKeys, List<MultimediaAttachmentPart> parts)
            throws InvalidHeaderValueException, AttachmentNotSupportedException, AttachmentsTooBigException, IOException {
        
        String text = message;

        MultimediaMessagePdu mmsPdu = null;
        if (folder == 1) {
            mmsPdu = new RetrieveConf();
            
            // In a group inbox message the body may start with a sender prefix; when it matches at
            // the start, the prefix is cut from the text and its first group becomes the From
            // address.
            if (addresses.length > 1) {
                Matcher from = MessageUtil.matchGroupMessageSender(message);
                if (from.lookingAt()) {
                    text = message.substring(from.end());
                    ((RetrieveConf)mmsPdu).setFrom(new EncodedStringValue(from.group(1)));
                }
            }
            
            EncodedStringValue[] encodedNumbers = EncodedStringValue.encodeStrings(addresses);
            if (encodedNumbers != null) {
                for (EncodedStringValue v : encodedNumbers) {
                    if (!TextUtils.isEmpty(v.getString())) {
                        // Every non-empty address except the one equal to From goes into To.
                        if (((RetrieveConf)mmsPdu).getFrom() == null || !v.getString().equals(((RetrieveConf)mmsPdu).getFrom().getString())) {
                            ((RetrieveConf)mmsPdu).addTo(v);
                        }
                    }
                }
            }
        }
        else {
            mmsPdu = new SendReq();
            ((SendReq)mmsPdu).setMessageClass("personal".getBytes());
            for (String recipient : addresses) {
                if (!TextUtils.isEmpty(recipient)) {
                    ((SendReq)mmsPdu).addTo(new EncodedStringValue(recipient));
                }
            }
        }
        
        // The layout gives the image region the top 80% and the text region the bottom 20%; every
        // element sits in a single par, and the begin attributes from addAttachmentPart chain them
        // in sequence.
        StringBuilder slideshow = new StringBuilder();
        slideshow.append("<smil>");
        slideshow.append("<head>");
        slideshow.append("<layout>");
        slideshow.append("<root-layout height=\"100%\" width=\"100%\"/>");
        slideshow.append("<region id=\"image\" height=\"80%\" width=\"100%\" fit=\"meet\"/>");
        slideshow.append("<region id=\"text\" height=\"20%\" width=\"100%\" top=\"80%\" fit=\"scroll\"/>");
        slideshow.append("</layout>");
        slideshow.append("</head>");
        slideshow.append("<body><par>");
        
        boolean hasText = false;
        PduBody pduBody = new PduBody();
        // The size estimate starts at a fixed 4096 and adds the text's byte length and each part's
        // recorded file size, e.g. 10 bytes of text and one 50000-byte image give 54106.
        long size = 4096;
        if (text != null && text.length() > 0) {
            PduPart textPart = new PduPart();

            // Text always takes Content-ID 1, so the first attachment then gets pos 2.
            textPart.setContentId("1".getBytes());
            textPart.setContentLocation("text_1.txt".getBytes());
            textPart.setCharset(106);
            textPart.setContentType("text/plain".getBytes());
            textPart.setData(text.getBytes("UTF-8"));
            pduBody.addPart(textPart);

            hasText = true;
            slideshow.append("<text src=\"cid:1\" region=\"text\"/>");
            size += text.getBytes().length; 
        }

        if (attachmentKeys != null) {
            for (String attachmentKey : attachmentKeys) {
                // Each key is downloaded first, then its stored parts are listed and checked one
                // by one.
                MultimediaAttachment attachment = AttachmentDownloadService.downloadAttachment(context, attachmentKey, 2);
                if (attachment != null) {
                    List<MultimediaAttachmentPart> list = MultimediaAttachmentPart.list(context, attachment.getId());
                    for (MultimediaAttachmentPart part : list) {
                        if (!isContentSupportedType(part.getMimeType())) {
                            throw new AttachmentNotSupportedException(attachmentKey, part.getMimeType());
                        }
                    
                        size += part.getFileSize();
                        // pos is the current part count plus one, so it follows the text part when
                        // there is one.
                        addAttachmentPart(context, pduBody, slideshow, pduBody.getPartsNum() + 1, hasText, part);
                    }
                }
                else {
                    throw new RuntimeException("attachment couldn't be downloaded: " + attachmentKey);
                }
            }
        }

        if (parts != null) {
            for (MultimediaAttachmentPart part : parts) {
                if (!isContentSupportedType(part.getMimeType())) {
                    // Draft parts have no attachment key, so the exception reports them as draft.
                    throw new AttachmentNotSupportedException("draft", part.getMimeType());
                }
                
                size += part.getFileSize();
                addAttachmentPart(context, pduBody, slideshow, pduBody.getPartsNum() + 1, hasText, part);
            }
        }
        
        slideshow.append("</par></body>").append("</smil>");
        PduPart slideshowPart = new PduPart();
        slideshowPart.setContentId("smil".getBytes());
        slideshowPart.setContentLocation("smil.xml".getBytes());
        slideshowPart.setContentType("application/smil".getBytes());
        slideshowPart.setData(slideshow.toString().getBytes());
        // The SMIL part is inserted at index 0 only after every media part has been added, so it
        // comes first in the body without changing the Content-IDs already assigned.
        pduBody.addPart(0, slideshowPart);

        // The SMIL part's own bytes are not counted, and the check runs before the body is
        // attached, so an oversized message yields no PDU.
        long maxSize = App.getAccountPreferences().getMmsMaxMessageSize();
        if (size > maxSize) {
            throw new AttachmentsTooBigException(StringUtil.join(",", attachmentKeys), size);
        }

        mmsPdu.setBody(pduBody);
        
        if (mmsPdu instanceof SendReq) {
            ((SendReq)mmsPdu).setMessageSize(size);
        }
        
        return mmsPdu;
    }
    
    /**
     * Loads the stored message for a sync entry; if it has attachments, it prepares a pending
     * upload and links the upload's id to the entry. Returns false only when the message can't be
     * found, and the last flag passed to updateMessageSyncEntry differs between the two cases.
     */
    public static boolean createPendingMmsUpload(Context context, MessageSyncEntry entry) {
        SmsMmsMessage message = MessageManager.getMessage(context, entry.getStoreMessageId(), entry.getStoreType());
        if (message != null) {
            if (!message.isMmsDetailsLoaded()) {
                MessageManager.loadMmsDetails(context, message);
            }
            
            if (message.hasAttachments()) {
                MultimediaAttachment attachment = createPendingUpload(context, message);
                entry.setAttachmentId(attachment.getId());
                MessageSyncUtil.updateMessageSyncEntry(context, entry, false, false);
            }
            else {
                MessageSyncUtil.updateMessageSyncEntry(context, entry, false, true);
            }
            return true;
        }
        return false;
    }

    /**
     * Replaces any earlier upload record for this message and saves a new one marked complete
     * while its parts are added. Once every attachment has been handled the record is saved again
     * as incomplete.
     */
    private static MultimediaAttachment createPendingUpload(Context context, SmsMmsMessage message) {
        deleteExistingEntries(message.getId());
        
        MultimediaAttachment attachment = new MultimediaAttachment();
        attachment.setType(MultimediaAttachment.Type.MMS);
        attachment.setConversationId(message.getThreadId());
        attachment.setMessageId(message.getId());
        attachment.setCarrier(3);
        attachment.setComplete(true);
        attachment.save(context);
        
        int i = 0;
        for (MessageAttachment messageAttachment : message.getAttachments()) {
            if (messageAttachment.getUri() != null) {
                // ++i counts only attachments that have a URI, giving positions 1, 2, 3 and so on.
                add(context, attachment, messageAttachment, ++i);
            }
        }
        
        attachment.setComplete(false);
        attachment.save(context);
        return attachment;
    }

    /**
     * Removes the attachment record found for the message id together with all its parts, parts
     * first; nothing happens if there is no record.
     */
    private static void deleteExistingEntries(long messageId) {
        Context context = App.getContext();
        MultimediaAttachment attachment = MultimediaAttachment.getAttachment(context, true, messageId);
        if (attachment != null) {
            List<MultimediaAttachmentPart> list = MultimediaAttachmentPart.list(context, attachment.getId());
            for (MultimediaAttachmentPart part : list) {
                part.delete(context);
            }
            attachment.delete(context);
        }
    }

    /**
     * Reads the whole stream into memory in 1024-byte chunks.
     */
    private static byte[] getData(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * Common image types map to fixed extensions, with both image/jpeg and image/jpg giving jpg;
     * anything else falls back to Android's MimeTypeMap, which may return null.
     */
    public static String getExtension(String contentType) {
        if ("image/gif".equalsIgnoreCase(contentType)) {
            return "gif";
        }
        else if ("image/png".equalsIgnoreCase(contentType)) {
            return "png";
        }
        else if ("image/jpeg".equalsIgnoreCase(contentType) || "image/jpg".equalsIgnoreCase(contentType)) {
            return "jpg";
        }
        else {
            return MimeTypeMap.getSingleton().getExtensionFromMimeType(contentType);
        }
    }

    public static boolean isContentSupportedType(String contentType) {
        // The whole string must match, so a parameter suffix such as a charset makes it fail;
        // matching is case-sensitive and null is unsupported.
        return contentType != null ? contentType.matches("(image\\/(jpeg|jpg|gif|png)|audio\\/(aac|amr|imelody|mid|midi|mp3|mpeg3|mpeg|mpg|mp4|3gpp|ogg)|application\\/ogg|video\\/(3gpp|3gpp2|h263|mp4)|text\\/vcard)") : false;
    }

    private static boolean saveAttachment(MultimediaAttachment attachment, MultimediaAttachmentPart part, boolean smallImage, byte[] data, int pos) {
        // Writes the bytes to the attachment cache under the attachment id and position, with
        // smallImage choosing the preview or the full-size slot, then records the result on the
        // part.
        return saveAttachmentInfo(part, smallImage, AttachmentCache.saveCacheFile(smallImage, true, attachment.getId(), pos, part.getFileName(), data));
    }

    private static boolean saveAttachmentInfo(MultimediaAttachmentPart part, boolean smallImage, AttachmentCache.SavedFileInfo info) {
        // A failed save, or one without a URI, returns false and leaves the part untouched.
        if (info == null || info.uri == null || !info.success) {
            return false;
        }

        if (smallImage) {
            part.setPreviewUri(info.uri);
            part.setPreviewSize(info.size);
        }
        else {
            part.setDataUri(info.uri);
            part.setFileSize(info.size);
        }
        return true;
    }

    /**
     * Rewrites an already stored MMS in place: headers only when pdu is a SendReq, then the parts
     * from the PDU body.
     */
    public static void updateMmsWithParts(Context context, long mmsId, MultimediaMessagePdu pdu) throws MmsException {
        Uri uri = MessageManager.getMmsUri(mmsId);
        PduPersister persister = PduPersister.getPduPersister(context);
        if (pdu instanceof SendReq) {
            persister.updateHeaders(uri, (SendReq)pdu);
        }
        CompatUtil.updateParts(persister, uri, pdu.getBody(), null);
    }

    /**
     * Without attachments the message is marked ignored or inserted and true is returned. With
     * attachments it is marked ignored, either with -1 or with the id of a new pending upload
     * whose service is then started, and false is returned. A null message also returns false.
     */
    public static boolean convertMms(SmsMmsMessage message, boolean ignore) {
        if (message != null) {
            Context context = App.getContext();
            if (!message.isMmsDetailsLoaded()) {
                MessageManager.loadMmsDetails(context, message);
            }
            
            if (!message.hasAttachments()) {
                if (ignore) {
                    MessageSyncUtil.setMessageIgnored(context, message, 3);
                }
                else {
                    MessageSyncUtil.setMessageInserted(context, message, 3);
                }
                return true;
            }
            else {
                if (ignore) {
                    MessageSyncUtil.setMessageIgnored(context, message, 3, -1L);
                }
                else {
                    MultimediaAttachment attachment = createPendingUpload(context, message);
                    
                    MessageSyncUtil.setMessageIgnored(context, message, 3, attachment.getId());
                    AttachmentUploadService.start(context);
                }
            }
        }
        
        return false;
    }

    /**
     * Builds the outgoing PDU for a sync entry whose address field holds ';'-separated recipients,
     * e.g. a;b gives two addresses. With multimediaMessage set, attachment links are stripped from
     * the text and their keys are fetched as parts. Returns null when both attempts fail, because
     * exceptions are logged rather than thrown.
     */
    public static MultimediaMessagePdu createMultimediaMessagePdu(Context context, MessageSyncEntry entry, boolean multimediaMessage) {
        String[] addresses = entry.getAddress().split(";");
        String message = entry.getBody();
        
        List<String> attachmentKeys = null;
        if (multimediaMessage) {
            message = MultimediaAttachment.removeMultimediaLinks(entry.getBody());
            attachmentKeys = MultimediaAttachment.getAttachmentKeys(entry.getBody());
        }
        
        MultimediaMessagePdu mmsPdu = null;
        try {
            try {
                mmsPdu = createMultimediaMessagePdu(context, addresses, message, entry.getFolder(), attachmentKeys, null);
            }
            catch (AttachmentNotSupportedException | AttachmentsTooBigException e) {
                // retry with full message
                allowMsisdns(attachmentKeys, addresses);
                // The fallback sends the original body, links included, as text with no
                // attachments, after the recipients have been allowed on each key.
                mmsPdu = createMultimediaMessagePdu(context, addresses, entry.getBody(), entry.getFolder(), null, null);
            }
        }
        catch (Exception e) {
            logger.info("unable to create multimedia message pdu", e);
        }

        if (mmsPdu != null) {
            mmsPdu.setDate(entry.getMessageDate() / 1000);
        }
        
        if (mmsPdu instanceof SendReq) {
            ((SendReq)mmsPdu).setExpiry(7 * 24 * 60 * 60);
            try {
                // Priority and delivery report are set in their own try, so a rejected value
                // leaves the PDU as built. The report value is 128 when the account preference
                // enables delivery reports and 129 otherwise.
                mmsPdu.setPriority(129);
                ((SendReq)mmsPdu).setDeliveryReport(App.getAccountPreferences().isMmsDeliveryReportEnabled() ? 128 : 129);
            }
            catch (Exception e) {
            }
        }
        
        return mmsPdu;
    }

}
