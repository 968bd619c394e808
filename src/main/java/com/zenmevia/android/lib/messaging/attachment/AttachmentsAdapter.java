/*
 * Supplies the rows of an attachment chooser list: a fixed set of five attachment kinds, each
 * drawn as an icon and a label in a reused row layout. AttachmentType holds the resource ids for
 * each kind and maps a numeric id or a MIME type back to a kind.
 */
package com.zenmevia.android.lib.messaging.attachment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenmevia.android.lib.R;

public class AttachmentsAdapter extends BaseAdapter
{
   private Context context;
   /**
    * Filled once in the constructor; the array order is the order on screen, and a row's position
    * also serves as its item id.
    */
   private AttachmentType[] attachmentTypes;

   public enum AttachmentType
   {
      MISC_FILE(0, R.drawable.ic_attach_misc_file, R.drawable.ic_misc_file, R.string.attach_file),
      IMAGE(1, R.drawable.ic_launcher_gallery, R.drawable.ic_launcher_gallery, R.string.attach_image),
      TAKE_PHOTO(2, R.drawable.ic_launcher_camera, R.drawable.ic_launcher_camera, R.string.attach_take_photo),
      ADD_SMILEY(3, R.drawable.ic_attach_smiley, R.drawable.ic_attach_smiley, R.string.attachment_insert_smiley),
      LOCATION(4, R.drawable.ic_attach_location, R.drawable.ic_attach_location, R.string.attach_location);

      public final int id;
      public final int icon;
      public final int chooserIcon;
      public final int text;

      /**
       * The second argument goes to chooserIcon and the third to icon, so for MISC_FILE the
       * chooser shows ic_attach_misc_file while icon holds ic_misc_file.
       */
      AttachmentType(int id, final int chooserIcon, final int icon, final int text)
      {
         this.id = id;
         this.chooserIcon = chooserIcon;
         this.icon = icon;
         this.text = text;
      }

      public static AttachmentType from(final int id)
      {
         if (id == IMAGE.id)
         {
            return IMAGE;
         }
         else if (id == TAKE_PHOTO.id)
         {
            return TAKE_PHOTO;
         }
         else if (id == MISC_FILE.id)
         {
            return MISC_FILE;
         }
         else if (id == LOCATION.id)
         {
            return LOCATION;
         }
         // Any other id, including ADD_SMILEY's 3, gives null.
         return null;
      }
      
      public static AttachmentType from(final String mimeType)
      {
         // Matching ignores case, and a null type matches none of the three, so null and any other
         // type, such as image/gif, falls back to MISC_FILE.
         if ("image/jpeg".equalsIgnoreCase(mimeType)
            || "image/jpg".equalsIgnoreCase(mimeType)
            || "image/png".equalsIgnoreCase(mimeType))
         {
            return IMAGE;
         }
         return MISC_FILE;
      }
   }

   public AttachmentsAdapter(final Context context)
   {
      this.context = context;
      attachmentTypes = new AttachmentType[] {AttachmentType.MISC_FILE, AttachmentType.IMAGE, AttachmentType.TAKE_PHOTO, AttachmentType.ADD_SMILEY, AttachmentType.LOCATION};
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
      // Only a fresh row is inflated; a recycled row keeps its views, and both children are set on
      // every call so it never shows the previous item's data.
      if (convertView == null)
      {
         convertView = LayoutInflater.from(context).inflate(R.layout.chooser_list_item_view, parent, false);
      }
      AttachmentType curType = attachmentTypes[position];
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
      icon.setImageResource(curType.chooserIcon);
      TextView name = (TextView) convertView.findViewById(R.id.name);
      name.setText(curType.text);
      return convertView;
   }
}
