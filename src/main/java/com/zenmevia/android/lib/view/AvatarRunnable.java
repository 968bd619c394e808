/*
 * Loads a contact's avatar through the contact manager when run, then posts a task that puts the
 * bitmap on the ImageView through the handler made in the constructor. The canceled flag is
 * checked before loading, after loading and again when the posted task runs, so cancelling at any
 * of these points keeps the image off the view.
 */
package com.zenmevia.android.lib.view;

import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.contact.Contact;
import com.zenmevia.android.lib.contact.ContactList;

public class AvatarRunnable implements Runnable {

	private Contact contact;
	private ContactList recipients;
	private Handler handler;
	private ImageView imageView;
	private boolean canceled = false;
	
	public AvatarRunnable(ImageView imageView, Contact contact, ContactList recipients) {
		this.contact = contact;
		this.recipients = recipients;
		this.imageView = imageView;
		// A no-argument Handler binds to the constructing thread's Looper, so the image is set on
		// that thread; constructing it on a thread without a looper throws.
		this.handler = new Handler();
	}
	
	private class OnPostLoadImageRunnable implements Runnable {
		private Bitmap bitmap;
		private ImageView imageView;
		
		public OnPostLoadImageRunnable(Bitmap bitmap, ImageView imageView) {
			this.bitmap = bitmap;
			this.imageView = imageView;
		}
		
		@Override
		public void run() {	
			if (canceled) {
				return;
			}
			imageView.setImageBitmap(bitmap);
		}
		
	}
	
	
	public void run() {
		if (canceled) {
			return;
		}
		
		App.getContactManager().loadAvatar(contact, this.recipients);
		
		if (canceled) {
			return;
		}
		
		// Nothing is posted when loading leaves the avatar null, so the view keeps its current
		// image.
		if (contact.getAvatar() != null) {
			handler.post(new OnPostLoadImageRunnable(contact.getAvatar(), imageView));
		}
	}
	
	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}
}
