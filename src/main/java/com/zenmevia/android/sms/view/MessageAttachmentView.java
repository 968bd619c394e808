/*
 * Compose-style widget that shows one message attachment as a thumbnail with replace and remove
 * buttons, plus a text value. After inflation, clicking the thumbnail opens the attachment in an
 * external viewer, replace opens a type-picker dialog, and remove notifies a listener. setActivity
 * must be called before attaching or clicking, because viewing, resizing and the dialog all use
 * that activity. A modified flag records attachment and text changes until setModified resets it.
 */
package com.zenmevia.android.sms.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.mms.pdu.PduPart;
import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.adapter.AttachmentTypeSelectorAdapter;
import com.zenmevia.android.sms.messaging.MessageAttachment;
import com.zenmevia.android.sms.util.ImageUtil;
import com.zenmevia.android.sms.util.MessageUtil;
import com.zenmevia.android.sms.util.MmsUtil;
import com.zenmevia.android.sms.util.UriImage;

public class MessageAttachmentView extends LinearLayout {
	/**
	 * Starts as null, so the first setText call marks the view modified even when given null: null
	 * becomes "", and TextUtils.equals(null, "") is false.
	 */
	private String text = null;
	private ImageView attachmentImage = null;
	private Button remove = null;
	private Button replace = null;
	
	private MessageAttachment attachment = null;
	
	private OnAttachmentRemoveListener attachmentRemoveListener = null;
	private AttachmentTypeSelectorAdapter adapter = null;
	
	private Activity activity = null;
	
	/**
	 * Raised by every setAttachment call (even with null) and by setText only on a real change;
	 * only setModified lowers it.
	 */
	private boolean modified = false;
	
	public MessageAttachmentView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Attaching to this LinearLayout makes the layout's children direct descendants, so
		// findViewById in onFinishInflate can locate them.
		LayoutInflater.from(context).inflate(R.layout.message_attachment_view, this, true);
	}
		
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		attachmentImage = (ImageView) findViewById(R.id.image_content);
		attachmentImage.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAttachment();
			}
		});
		
		replace = (Button) findViewById(R.id.replace_image_button);
		replace.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAddAttachmentDialog();
			}
		});
		remove = (Button) findViewById(R.id.remove_image_button);
		remove.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (attachmentRemoveListener != null) {
					attachmentRemoveListener.onAttachmentRemove();
				}
			}
		});
	}
	
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
	
	private void showAttachment() {
		if (attachment != null) {
			Intent i = new Intent(Intent.ACTION_VIEW);
						
			Uri uri = attachment.getUri();
			// The MIME type comes from UriImage for the same uri, and the read-grant flag lets the
			// viewing app open the content uri.
			i.setDataAndType(uri, new UriImage(activity, uri).getContentType());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			activity.startActivity(i);
		}
	}
	
	public boolean hasAttachment() {
		return attachment != null;
	}
	
	public MessageAttachment getAttachment() {
		return attachment;
	}
	
	/**
	 * Only image, audio and video types change the thumbnail; any other type, or null, leaves the
	 * previous image shown.
	 */
	public void setAttachment(MessageAttachment attachment) {
		modified = true;
		this.attachment = attachment;
		
		if (attachment != null) {
			switch (attachment.getType()) {
				case 1: { // image
					MessageUtil.ResizeImageResultCallback cb = new MessageUtil.ResizeImageResultCallback() {
						@Override
						protected void onResizeResult(PduPart part) {
							// If the resize yields no part or no bytes, the old thumbnail stays.
							if (part != null && part.getData() != null) {
								byte[] data = part.getData();
								Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
								b = ImageUtil.createMmsThumbnail(activity, b);
								attachmentImage.setImageBitmap(b);
							}
						}
					};							
					// The Handler is bound to the calling thread's looper, so onResizeResult and
					// its ImageView update run on that thread.
					MessageUtil.resizeImageAsync(activity, attachment, new Handler(), cb);
					
					break;
				}
				case 2: { // audio
					attachmentImage.setImageResource(R.drawable.ic_launcher_music_player);
					break;
				}
				case 3: { // video
					attachmentImage.setImageResource(R.drawable.ic_launcher_video_player);
					break;
				}
			}
		}
	}
	
	public void showAddAttachmentDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.ic_dialog_attach);
		builder.setTitle(R.string.add_attachment);
		
		// Built once and reused on each later dialog.
		if (adapter == null) {
			adapter = new AttachmentTypeSelectorAdapter(activity);
		}
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The clicked row index is converted by the adapter into a command before MmsUtil
				// acts on it.
				MmsUtil.addAttachment(activity, adapter.buttonToCommand(which));
			}
		});
		
		builder.show();
	}
	
	public void setModified(boolean modified) {
		this.modified = modified;
	}
	
	public boolean isModified() {
		return modified;
	}
	
	public void setText(String value) {
		if (value == null) {
			value = "";
		}
		if (!TextUtils.equals(text, value)) {
			modified = true;
		}
		text = value;
	}
	
	public void setOnAttachmentRemoveListener(OnAttachmentRemoveListener onAttachmentRemoveListener) {
		attachmentRemoveListener = onAttachmentRemoveListener;
	}
	
	/**
	 * Fired by the remove button; this view does not clear its own attachment, so the listener
	 * must do it, for example with setAttachment(null).
	 */
	public interface OnAttachmentRemoveListener {
		void onAttachmentRemove();
	}
	
}
