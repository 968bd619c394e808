/*
 * Shows details of one multimedia attachment: its MIME type, file name and readable size. When the
 * part is an image with a data URI, it also shows the pixel dimensions. These are read from the
 * image header only, and the dimensions row is hidden again if reading fails. Applying a theme
 * does nothing here.
 */
package com.zenmevia.android.sms.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.messaging.attachment.AttachmentsAdapter;
import com.zenmevia.android.sms.messaging.attachment.db.MultimediaAttachmentPart;
import com.zenmevia.android.sms.theme.MysmsTheme;
import com.zenmevia.android.sms.theme.ThemedBaseDialog;

public class AttachmentDetailDialog extends ThemedBaseDialog {

    public AttachmentDetailDialog(Context context, MultimediaAttachmentPart attachmentPart) {
        super(context);

        setContentView(R.layout.attachment_detail_dialog);
        setTitle(context.getString(R.string.attachment_detail_dialog_title));

        TextView textViewMimeType = (TextView) findViewById(R.id.mimeType);
        TextView textViewFileName = (TextView) findViewById(R.id.fileName);
        TextView textViewFileSize = (TextView) findViewById(R.id.fileSize);
        TextView textViewDimensions = (TextView) findViewById(R.id.dimensions);
        View layoutDimensions = findViewById(R.id.dimensionsLayout);

        // With a null part, the text views keep whatever the inflated layout gives them.
        if (attachmentPart != null) {
            textViewMimeType.setText(attachmentPart.getMimeType());
            textViewFileName.setText(attachmentPart.getFileName());
            textViewFileSize.setText(attachmentPart.getReadableFileSize());
            if (AttachmentsAdapter.AttachmentType.from(attachmentPart.getMimeType()) == AttachmentsAdapter.AttachmentType.IMAGE && attachmentPart.getDataUri() != null) {
                layoutDimensions.setVisibility(View.VISIBLE);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no bitmap is allocated; decodeStream returns
                    // null and just fills outWidth and outHeight.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(
                            context.getContentResolver().openInputStream(attachmentPart.getDataUri()),
                            null,
                            options);
                    // For a 640 by 480 image, the text becomes "640x480".
                    textViewDimensions.setText(options.outWidth + "x" + options.outHeight);
                } catch (Exception e) {
                    // Any failure removes the dimensions row instead of leaving it blank, for
                    // example when the URI cannot be opened as a stream.
                    layoutDimensions.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void applyTheme(MysmsTheme theme) {
    }

}
