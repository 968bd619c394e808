/*
 * Builds the list of attachment choices shown in an icon list and maps a chosen row back to a
 * command code. getData creates one AttachmentListItem per choice, each holding a label, an icon
 * and one of the AttachmentType codes, and hands the list to the IconListAdapter constructor.
 * buttonToCommand reads the code back from the item at the clicked position.
 */
package com.zenmevia.android.sms.adapter;

import android.content.Context;

import com.zenmevia.android.sms.R;
import com.zenmevia.android.sms.util.MmsUtil;

import java.util.ArrayList;
import java.util.List;

public class AttachmentTypeSelectorAdapter extends IconListAdapter {
    
    /**
     * Command codes 200 to 205 identify each attachment action; the row order in getData does not
     * follow these values.
     */
    public class AttachmentType {
        
        public static final int ADD_IMAGE        = 200;
        public static final int TAKE_PICTURE     = 201;
        public static final int ADD_VIDEO        = 202;
        public static final int RECORD_VIDEO     = 203;
        public static final int ADD_SOUND        = 204;
        public static final int RECORD_SOUND     = 205;
    }
    
    public AttachmentTypeSelectorAdapter(Context context) {
        super(context, getData(context));
    }
    
    /**
     * The position indexes the list in the order getData added items, so position 3 yields
     * TAKE_PICTURE (201), and position 5, present only when the recorder package exists, yields
     * RECORD_SOUND (205).
     */
    public int buttonToCommand(int whichButton) {
        AttachmentListItem buttonCommand = (AttachmentListItem)getItem(whichButton);
        return buttonCommand.getCommand();
    }
    
    protected static List<IconListItem> getData(Context context){
        List<IconListItem> data = new ArrayList<IconListItem>(5);
        
        addItem(data, context.getString(R.string.attach_image),        R.drawable.ic_launcher_gallery,          AttachmentType.ADD_IMAGE);
       
        addItem(data, context.getString(R.string.attach_video),        R.drawable.ic_launcher_video_player,     AttachmentType.ADD_VIDEO);
       
        addItem(data, context.getString(R.string.attach_sound),        R.drawable.ic_launcher_musicplayer_2,    AttachmentType.ADD_SOUND);
       
        addItem(data, context.getString(R.string.attach_take_photo),   R.drawable.ic_launcher_camera,           AttachmentType.TAKE_PICTURE);
        addItem(data, context.getString(R.string.attach_record_video),  R.drawable.ic_launcher_camera_record,     AttachmentType.RECORD_VIDEO);
        // Don't show sound record button if the application isn't available
        try {
            // getPackageInfo throws when the recorder package is not installed, which skips the
            // add below; any other exception also leaves the item out.
            context.getPackageManager().getPackageInfo(MmsUtil.soundRecorder.getPackageName(), 0);
            
            addItem(data, context.getString(R.string.attach_record_sound),  R.drawable.ic_launcher_record_audio,    AttachmentType.RECORD_SOUND);
        }catch(Exception e) {
        }
        
        return data;
    }
    
    protected static void addItem(List<IconListItem> data, String textId, int drawableId, int command) {
        AttachmentListItem temp = new AttachmentListItem(textId, drawableId, command);
        data.add(temp);
    }
    
    public static class AttachmentListItem extends IconListItem {
         
        private int mCommand;

        public AttachmentListItem(String buttonText, int buttonIcon, int command) {
            super(buttonText, buttonIcon);
            mCommand = command;
        }
        
        public int getCommand() {
            return mCommand;
        }
    }
}
