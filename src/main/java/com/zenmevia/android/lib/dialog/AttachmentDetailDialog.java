/*
 * Shows MIME type, file name and readable size of one multimedia attachment, and for images with a
 * data URI also the pixel size. The pixel size comes from decoding only the image header through
 * BitmapFactory, so no full bitmap is loaded.
 */
package com.zenmevia.android.lib.dialog;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.TextView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;

import java.io.InputStream;

public class AttachmentDetailDialog extends BaseDialog {

  private TextView mimeType, fileName, fileSize, dimensions;

  public AttachmentDetailDialog(Context context, MultimediaAttachmentPart attachmentPart) {
    super(context);
    
    setContentView(R.layout.attachment_detail_dialog);
    setTitle(context.getString(R.string.attachment_detail_dialog_title));

    mimeType = (TextView) findViewById(R.id.mimeType);
    fileName = (TextView) findViewById(R.id.fileName);
    fileSize = (TextView) findViewById(R.id.fileSize);
    dimensions = (TextView) findViewById(R.id.dimensions);
    
    View dimensionsLayout = (View) findViewById(R.id.dimensionsLayout);
    
    // With a null part the views keep whatever the layout holds.
    if (attachmentPart != null) {
      mimeType.setText(attachmentPart.getMimeType());
      fileName.setText(attachmentPart.getFileName());
      fileSize.setText(attachmentPart.getReadableFileSize());
      if (AttachmentType.from(attachmentPart.getMimeType()) == AttachmentType.IMAGE &&
          attachmentPart.getDataUri() != null) {
        dimensionsLayout.setVisibility(View.VISIBLE);
        // Any exception here, such as a URI that cannot be opened, hides the dimensions row that
        // was just made visible.
        try {
          BitmapFactory.Options opts = new BitmapFactory.Options();
          // With inJustDecodeBounds set, decodeStream fills outWidth and outHeight without
          // allocating pixels; a 1920 by 1080 photo shows as "1920x1080".
          opts.inJustDecodeBounds = true;
          InputStream in = context.getContentResolver().openInputStream(attachmentPart.getDataUri());
          BitmapFactory.decodeStream(in, null, opts);
          in.close();
          dimensions.setText(opts.outWidth + "x" + opts.outHeight);
        } catch (Exception e) {
          // hide dimensions, if error occurs
          dimensionsLayout.setVisibility(View.GONE);
        }
      }
    }
    
  }
  
}
