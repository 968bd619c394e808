package com.zenmevia.android.lib.activity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.fragment.GalleryFragment;
import com.zenmevia.android.lib.messaging.MessageAttachment;
import com.zenmevia.android.lib.messaging.MessageManager;
import com.zenmevia.android.lib.messaging.SmsMmsMessage;
import com.zenmevia.android.lib.messaging.attachment.AttachmentDownloadService;
import com.zenmevia.android.lib.messaging.attachment.AttachmentsAdapter.AttachmentType;
import com.zenmevia.android.lib.messaging.attachment.DraftAttachmentHandler;
import com.zenmevia.android.lib.messaging.attachment.db.MultimediaAttachmentPart;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Shows images full screen, one GalleryFragment per page: the uris of image_uri_array (turned by
 * image_orientation_array), the image parts of the stored attachment attachment_id, or those of
 * the MMS message_id. It opens on the part part_id. Parts not downloaded yet show their preview
 * with a progress indicator until the download is done. A tap on an image toggles the bar with
 * the page dots and the save button; a zoomed image stops the paging.
 */
public class GalleryActivity extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private static Logger logger = Logger.getLogger(GalleryActivity.class);

    /**
     * Copies the data of an image part into the device's picture collection.
     */
    public static class SaveImageTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private MultimediaAttachmentPart part;

        public SaveImageTask(Context context, MultimediaAttachmentPart part) {
            this.context = context.getApplicationContext();
            this.part = part;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            if (part.getDataUri() == null) {
                return false;
            }

            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues();
            if (part.getFileName() != null) {
                values.put(MediaStore.Images.Media.DISPLAY_NAME, part.getFileName());
            }
            if (part.getMimeType() != null) {
                values.put(MediaStore.Images.Media.MIME_TYPE, part.getMimeType());
            }

            Uri imageUri = null;
            try {
                imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (imageUri == null) {
                    return false;
                }

                InputStream in = resolver.openInputStream(part.getDataUri());
                OutputStream out = resolver.openOutputStream(imageUri);
                try {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                return true;
            } catch (Exception e) {
                logger.error("failed to save image " + part.getDataUri(), e);
                // A half-written entry is not left in the collection.
                if (imageUri != null) {
                    resolver.delete(imageUri, null, null);
                }
                return false;
            }
        }
    }

    /**
     * A ViewPager whose paging can be switched off, so a zoomed image can be moved sideways.
     */
    public static class GalleryViewPager extends ViewPager {

        private boolean swipeable = true;

        public GalleryViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            return swipeable && super.onInterceptTouchEvent(event);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            return swipeable && super.onTouchEvent(event);
        }

        public void setSwipeable(boolean swipeable) {
            this.swipeable = swipeable;
        }
    }

    private static class Image {
        private String uri;
        private int orientation;
        private boolean gif;
        private boolean downloading;
        private MultimediaAttachmentPart part;
    }

    private class GalleryAdapter extends FragmentStatePagerAdapter {

        private SparseArray<GalleryFragment> fragments = new SparseArray<GalleryFragment>();

        public GalleryAdapter() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Fragment getItem(int position) {
            Image image = images.get(position);
            GalleryFragment fragment = GalleryFragment.newInstance(position, image.uri, image.gif, image.orientation);
            if (image.downloading) {
                fragment.showProgress();
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            GalleryFragment fragment = (GalleryFragment) super.instantiateItem(container, position);
            fragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            fragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public GalleryFragment getFragment(int position) {
            return fragments.get(position);
        }
    }

    private List<Image> images = new ArrayList<Image>();
    private GalleryViewPager pager;
    private GalleryAdapter adapter;
    private View indicatorLayout;
    private LinearLayout indicator;
    private Handler handler;

    /**
     * Image parts only. A part whose data is not on the device (never downloaded, or its file is
     * gone) shows its preview until the data is downloaded again; a part with neither data nor a
     * preview uri has nothing to show.
     */
    private void addPart(MultimediaAttachmentPart part) {
        boolean isImage = part.getType() == AttachmentType.IMAGE
                || (part.getMimeType() != null && part.getMimeType().startsWith("image/"));
        boolean downloaded = isReadable(part.getDataUri());
        Uri uri = downloaded || part.getPreviewUri() == null ? part.getDataUri() : part.getPreviewUri();
        if (isImage && uri != null) {
            Image image = new Image();
            image.uri = uri.toString();
            image.part = part;
            image.gif = downloaded && part.getMimeType() != null && DraftAttachmentHandler.isAttachmentGif(part);
            image.downloading = !downloaded && part.getDataUrl() != null;
            images.add(image);
        }
    }

    /**
     * The parts are numbered from 1 in message order, skipping text parts, the way the message
     * list numbers them.
     */
    private void addMessageParts(long messageId) {
        SmsMmsMessage message = MessageManager.getMessage(this, messageId, 1);
        if (message == null || message.getAttachments() == null) {
            return;
        }

        int partId = 1;
        for (MessageAttachment messageAttachment : message.getAttachments()) {
            if (messageAttachment.getType() == 0) {
                continue;
            }
            MultimediaAttachmentPart part = new MultimediaAttachmentPart(AttachmentType.from(messageAttachment.getContentType()));
            part.setPartId(partId++);
            part.setMimeType(messageAttachment.getContentType());
            part.setFileName(messageAttachment.getFileName());
            part.setDataUri(messageAttachment.getUri());
            if (messageAttachment.getType() == 1) {
                addPart(part);
            }
        }
    }

    /**
     * Downloads the missing parts one after the other and shows each as it arrives.
     */
    private void downloadParts() {
        final List<Image> downloads = new ArrayList<Image>();
        for (Image image : images) {
            if (image.downloading) {
                downloads.add(image);
            }
        }
        if (downloads.isEmpty()) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                for (final Image image : downloads) {
                    final boolean success = AttachmentDownloadService.downloadAttachmentPart(getApplicationContext(), image.part)
                            && image.part.getDataUri() != null;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            image.downloading = false;
                            GalleryFragment fragment = adapter.getFragment(images.indexOf(image));
                            if (success) {
                                image.uri = image.part.getDataUri().toString();
                                if (fragment != null) {
                                    fragment.update(image.part.getDataUri());
                                }
                            } else {
                                if (fragment != null) {
                                    fragment.disableProgress();
                                }
                                if (!isFinishing()) {
                                    Toast.makeText(GalleryActivity.this, R.string.multimedia_attachment_download_failed, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    });
                }
            }
        }.start();
    }

    private boolean isReadable(Uri uri) {
        if (uri == null) {
            return false;
        }
        try {
            ParcelFileDescriptor descriptor = getContentResolver().openFileDescriptor(uri, "r");
            descriptor.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void updateIndicator(int position) {
        indicator.removeAllViews();
        if (images.size() < 2) {
            return;
        }
        for (int i = 0; i < images.size(); i++) {
            ImageView dot = new ImageView(this);
            dot.setImageResource(i == position ? R.drawable.indicator_active : R.drawable.indicator);
            dot.setPadding(4, 4, 4, 4);
            indicator.addView(dot);
        }
    }

    private void saveImage() {
        Image image = images.get(pager.getCurrentItem());
        if (image.downloading || !isReadable(image.part.getDataUri())) {
            Toast.makeText(this, R.string.alert_gallery_image_not_downloaded_text, Toast.LENGTH_SHORT).show();
            return;
        }

        new SaveImageTask(this, image.part) {
            @Override
            protected void onPostExecute(Boolean success) {
                Toast.makeText(GalleryActivity.this, success ? R.string.alert_gallery_image_save_text
                        : R.string.alert_gallery_image_save_failed_text, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }

    public int getIndicatorLayoutVisibility() {
        return indicatorLayout.getVisibility();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            saveImage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.gallery_activity);

        handler = new Handler();

        Intent intent = getIntent();
        String[] uris = intent.getStringArrayExtra("image_uri_array");
        int startPosition = 0;
        if (uris != null) {
            int[] orientations = intent.getIntArrayExtra("image_orientation_array");
            for (int i = 0; i < uris.length; i++) {
                Image image = new Image();
                image.uri = uris[i];
                image.orientation = (orientations != null && i < orientations.length) ? orientations[i] : 0;
                image.gif = uris[i].toLowerCase().endsWith(".gif");
                images.add(image);
            }
        } else {
            if (intent.hasExtra("attachment_id")) {
                for (MultimediaAttachmentPart part : MultimediaAttachmentPart.list(this, intent.getLongExtra("attachment_id", 0))) {
                    addPart(part);
                }
            } else if (intent.hasExtra("message_id")) {
                addMessageParts(intent.getLongExtra("message_id", 0));
            }

            int partId = intent.getIntExtra("part_id", 0);
            for (int i = 0; i < images.size(); i++) {
                if (images.get(i).part.getPartId() == partId) {
                    startPosition = i;
                }
            }
        }

        if (images.isEmpty()) {
            logger.warn("no image to show");
            finish();
            return;
        }

        indicatorLayout = findViewById(R.id.indicatorLayout);
        indicator = (LinearLayout) findViewById(R.id.indicator);

        // Only stored parts can be saved; the uris handed in are on the device already.
        View save = findViewById(R.id.save);
        save.setVisibility(images.get(0).part != null ? View.VISIBLE : View.GONE);
        save.setOnClickListener(this);

        adapter = new GalleryAdapter();
        pager = (GalleryViewPager) findViewById(R.id.pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(this);
        pager.setCurrentItem(startPosition);
        updateIndicator(startPosition);

        downloadParts();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        updateIndicator(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    public void setIndicatorVisibility(int visibility) {
        indicatorLayout.setVisibility(visibility);
    }

    public void setSwipeable(boolean swipeable) {
        pager.setSwipeable(swipeable);
    }
}
