/*
 * Dialog with two buttons for the wallpaper. One switches the custom wallpaper off and broadcasts
 * an update; the other opens the system image picker for the hosting activity to handle. Both
 * paths dismiss the dialog once their work is started.
 */
package com.zenmevia.android.lib.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.R;

public class WallpaperDialog extends BaseDialog implements
        android.view.View.OnClickListener {

    /**
     * Kept because starting the picker needs an Activity, while a plain Context is enough to show
     * the dialog.
     */
    private Context context;
    
    private Button defaultButton;
    private Button setWallpaperButton;


    public WallpaperDialog(Context context) {
        super(context);
        this.context = context;
        setContentView(R.layout.wallpaper_dialog);
        setTitle(context.getString(R.string.dialog_wallpaper_title));

        defaultButton = (Button) findViewById(R.id.defaultButton);
        defaultButton.setOnClickListener(this);

        setWallpaperButton = (Button) findViewById(R.id.setWallpaperButton);
        setWallpaperButton.setOnClickListener(this);
    }
    
    
    @Override
    public void onClick(View view) {
        if (view.equals(defaultButton)) {
            App.getAccountPreferences().setWallpaperActivated(false);
            
            Context appContext = App.getContext();
            
            // setPackage limits the broadcast to receivers in this app's own package, so only its
            // own components learn that the wallpaper changed.
            Intent intent = new Intent("com.zenmevia.android.lib.INTENT_WALLPAPER_UPDATED");
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);
            dismiss();
        } else if (view.equals(setWallpaperButton)) {
            Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // The picked image comes back through that activity's onActivityResult with request
            // code 1; if the context is not an Activity, no picker opens, yet the dialog still
            // closes.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                activity.startActivityForResult(photoPickerIntent, 1);
            }
            dismiss();
        }
    }
}
