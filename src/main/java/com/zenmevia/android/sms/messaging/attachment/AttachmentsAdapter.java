/*
 * List adapter that offers a fixed menu of attachment choices: image, take photo, file and smiley.
 * Each row shows the chooser icon and text of an AttachmentType. The enum also maps a stored
 * numeric id or a MIME type back to a type.
 */
package com.zenmevia.android.sms.messaging.attachment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.sms.R;

public class AttachmentsAdapter extends BaseAdapter
{
	public enum AttachmentType
	{
		MISC_FILE         (0, R.drawable.ic_attach_misc_file,  R.drawable.ic_misc_file,           R.string.attach_file),
		IMAGE             (1, R.drawable.ic_launcher_gallery,  R.drawable.ic_launcher_gallery,    R.string.attach_image),	
		TAKE_PHOTO        (2, R.drawable.ic_launcher_camera,   R.drawable.ic_launcher_camera,     R.string.attach_take_photo),		
		ADD_SMILEY		  (3, R.drawable.ic_attach_smiley,     R.drawable.ic_attach_smiley,       R.string.attachment_insert_smiley);
		
		
		/**
		 * The number that from(int) maps back to a type.
		 */
		public final int id;
		public final int chooserIcon;
		public final int icon;
		public final int text;
		
		AttachmentType(int id, int chooserIcon, int icon, int text)
		{
			this.id = id;
			this.chooserIcon = chooserIcon;
			this.icon = icon;
			this.text = text;
		}
		
		public static AttachmentType from(int id)
		{
			// Maps only ids 0, 1 and 2; ADD_SMILEY's 3 and any unknown id give null.
			return id==IMAGE.id ? IMAGE : id==TAKE_PHOTO.id ? TAKE_PHOTO : id==MISC_FILE.id ? MISC_FILE : null;
		}
		
		public static AttachmentType from(String mimeType)
		{
			// The comparison ignores case. Only jpeg, jpg and png count as IMAGE, and a null MIME
			// type falls through to MISC_FILE.
			return (   "image/jpeg".equalsIgnoreCase(mimeType) 
					|| "image/jpg".equalsIgnoreCase(mimeType) 
					|| "image/png".equalsIgnoreCase(mimeType) 
					) ? IMAGE : MISC_FILE;
		}
		
	}
	
	/**
	 * This order sets the list positions, and getItemId returns the position itself.
	 */
	private AttachmentType[] attachmentTypes = new AttachmentType[] {
		AttachmentType.IMAGE,
		AttachmentType.TAKE_PHOTO,
		AttachmentType.MISC_FILE,
		AttachmentType.ADD_SMILEY
	};
	
	private Context context = null;
	
	public AttachmentsAdapter(Context context)
	{
		this.context = context;
	}
	
    public int getCount() 
    {
        return attachmentTypes.length;
    }

    public AttachmentType getItem(int position) 
    {
        return attachmentTypes[position];
    }

    public long getItemId(int position) 
    {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	// A recycled row is reused as it is, and both its icon and its text are overwritten below.
    	if (convertView==null)
    	{
     		LayoutInflater inflater = LayoutInflater.from(context);
    		convertView = inflater.inflate(R.layout.chooser_list_item_view, parent, false); 		
    	}
    	
    	AttachmentType at = attachmentTypes[position];
    
    	ImageView ci = (ImageView)convertView.findViewById(R.id.icon);
    	ci.setImageResource(at.chooserIcon);
    	
    	TextView tv = (TextView)convertView.findViewById(R.id.name);
    	// Sets the text from a string resource id, not from a literal.
    	tv.setText(at.text);
    	
    	return convertView;
    }
    
}
