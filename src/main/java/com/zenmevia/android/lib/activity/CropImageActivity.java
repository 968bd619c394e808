package com.zenmevia.android.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.Logger;

/**
 * Cuts the image at image-path to the aspectX:aspectY ratio around its centre, scales it to
 * outputX x outputY when scale is set, and shows the result. Saving stores it as the message list
 * wallpaper, or hands it back in the data extra when return-data is set.
 */
public class CropImageActivity extends ThemedActivity {

    private static Logger logger = Logger.getLogger(CropImageActivity.class);

    /**
     * The wallpaper is written here under the name R.string.wallpaper_file; when that fails, the
     * cache directory holds it, where the message list looks second.
     */
    public static final File WALLPAPER_FOLDER = new File(App.getContext().getFilesDir(), "wallpaper");

    private Bitmap croppedImage;

    /**
     * The image is decoded at no more than twice the larger output side, so the centre cut of a
     * long image still has the output's resolution.
     */
    private Bitmap cropImage(Intent intent, Uri uri) {
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        int aspectX = intent.getIntExtra("aspectX", 0);
        int aspectY = intent.getIntExtra("aspectY", 0);

        int maxSize = Math.max(outputX, outputY) * 2;
        Bitmap image = ImageUtil.shrinkImage(this, uri, maxSize > 0 ? maxSize : 960, false);
        if (image == null) {
            return null;
        }
        image = ImageUtil.rotateImage(image, ImageUtil.getImageOrientation(this, uri));

        int width = image.getWidth();
        int height = image.getHeight();
        if (aspectX > 0 && aspectY > 0) {
            // The widest cut of the requested ratio that fits, e.g. 600x800 at 1:1 gives 600x600.
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2,
                (image.getHeight() - height) / 2, width, height);

        if (intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }
        return cropped;
    }

    private boolean saveImage(File folder) {
        try {
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(new File(folder, getString(R.string.wallpaper_file)));
            try {
                return croppedImage.compress(CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            logger.error("failed to save the cropped image in " + folder, e);
            return false;
        }
    }

    private void save() {
        if (getIntent().getBooleanExtra("return-data", false)) {
            Intent data = new Intent();
            data.putExtra("data", croppedImage);
            setResult(RESULT_OK, data);
            finish();
        } else if (saveImage(WALLPAPER_FOLDER) || saveImage(getCacheDir())) {
            App.getAccountPreferences().setWallpaperActivated(true);

            // Only this app's receivers hear it, as with the reset in WallpaperDialog.
            Context appContext = App.getContext();
            Intent intent = new Intent("com.zenmevia.android.lib.INTENT_WALLPAPER_UPDATED");
            intent.setPackage(appContext.getPackageName());
            appContext.sendBroadcast(intent);

            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(this, R.string.alert_gallery_image_save_failed_text, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.crop_image_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.dialog_wallpaper_title);

        String imagePath = getIntent().getStringExtra("image-path");
        if (imagePath != null) {
            croppedImage = cropImage(getIntent(), Uri.parse(imagePath));
        }

        // An image that cannot be read closes the screen as cancelled.
        if (croppedImage == null) {
            logger.warn("unable to read the image to crop: " + imagePath);
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        ((ImageView) findViewById(R.id.image)).setImageBitmap(croppedImage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.crop_image_activity, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.save) {
            save();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
