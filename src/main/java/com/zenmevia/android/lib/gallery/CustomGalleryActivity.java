/*
 * Lets the user pick several device images from a grid and returns their paths to the caller as
 * the "image_paths" string array. onCreate sets up the adapter with a selection limit, then a
 * worker thread queries the media store and posts the results to the main-thread handler. That
 * posted step also closes the wait dialog and finishes the activity when no images were found. A
 * tap toggles selection, and a long press opens one image full screen. The save action, or a click
 * routed to this listener, returns the selection sorted by each item's count value.
 */
package com.zenmevia.android.lib.gallery;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.GalleryActivity;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.theme.activity.ThemedActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.log4j.Logger;

public class CustomGalleryActivity extends ThemedActivity implements View.OnClickListener {
    private static Logger logger = Logger.getLogger(CustomGalleryActivity.class);

    /**
     * Held as a field so onDestroy can close the cursor that the worker thread opened.
     */
    private Cursor imagecursor = null;
    private Handler handler;
    private GridView gridGallery;
    private CustomGalleryAdapter adapter;

    /**
     * Selection state lives in the adapter; the adapter is given both the tapped view and its
     * position.
     */
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            adapter.changeSelection(view, position);
        }
    };
    
    /**
     * Passes single-element arrays, so GalleryActivity receives exactly one image URI and its
     * orientation. Returning true stops the long press from also counting as a tap.
     */
    AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(CustomGalleryActivity.this, GalleryActivity.class);
            intent.putExtra("image_uri_array",
                    new String[] {"file://" + adapter.getItem(position).getImagePath()});
            intent.putExtra("image_orientation_array",
                    new int[] {ImageUtil.getImageOrientation(adapter.getItem(position).getImagePath())});
            startActivity(intent);
            return true;
        }
    };

    /**
     * Reports an empty gallery as RESULT_OK with the "failed_open_custom_gallery" flag rather than
     * as a cancel, so the caller can tell that no images were available.
     */
    private void checkImageStatus() {
        if (adapter.isEmpty()) {
            Intent data = new Intent();
            data.putExtra("failed_open_custom_gallery", true);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    /**
     * Any exception during the query or the reading of rows is only logged, so the caller gets the
     * rows read before the failure, possibly none.
     */
    private ArrayList<CustomGalleryItem> getGalleryPhotos() {
        ArrayList<CustomGalleryItem> galleryList = new ArrayList<CustomGalleryItem>();

        try {
            final String[] columns = { MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID };
            final String orderBy = MediaStore.Images.Media._ID;
            // Rows come back in ascending _ID order.
            imagecursor = managedQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, orderBy);

            if ((imagecursor != null) && (imagecursor.getCount() > 0)) {
                while (imagecursor.moveToNext()) {
                    CustomGalleryItem item = new CustomGalleryItem();

                    int dataColumnIndex = imagecursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    item.setImagePath(imagecursor.getString(dataColumnIndex));
                    item.setId(imagecursor.getLong(imagecursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)));

                    galleryList.add(item);
                }
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) logger.debug("Couldn't load image: " + e.toString());
        }

        // Reversing the ascending _ID order puts the highest id first, for example ids 3, 7 and 9
        // are shown as 9, 7, 3.
        Collections.reverse(galleryList);
        return galleryList;
    }

    private void save() {
        ArrayList<CustomGalleryItem> selected = adapter.getSelected();
        // Sorts ascending by getCount, so an item with count 1 precedes one with count 2 in the
        // returned path array.
        Collections.sort(selected, new Comparator<CustomGalleryItem>() {
            public int compare(CustomGalleryItem item1, CustomGalleryItem item2) {
                return (item1.getCount() - item2.getCount());
            }
        });

        final int size = selected.size();
        String[] imagePaths = new String[size];
        for (int i = 0; i < size; i++) {
            imagePaths[i] = selected.get(i).getImagePath();
        }

        Intent data = new Intent();
        data.putExtra("image_paths", imagePaths);

        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onClick(View view) {
        save();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery_activity);

        initToolbar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        handler = new Handler();

        adapter = new CustomGalleryAdapter(this);
        // Defaults to 4 when the caller sets no "max_select" extra.
        int maxSelect = getIntent().getIntExtra("max_select", 4);
        adapter.setMaxSelect(maxSelect);

        gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setOnItemClickListener(itemClickListener);
        gridGallery.setOnItemLongClickListener(itemLongClickListener);
        gridGallery.setAdapter(adapter);
        
        // Cancelable is false (the final argument is the indeterminate flag), and the dialog is
        // dismissed only in the posted runnable below.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null,
                getString(R.string.progress_wait_text), true);

        // The query runs on the worker thread, and the adapter updates are posted to the handler
        // made on the main thread. The worker's Looper is quit once those updates have run.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // Looper.loop blocks this worker thread until the posted runnable calls quit, so
                // the thread ends only after the adapter update has run.
                Looper.prepare();
                final Looper looper = Looper.myLooper();
                final ArrayList<CustomGalleryItem> photos = getGalleryPhotos();

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.addAll(photos);

                        // Runs after addAll, so the emptiness check sees the loaded photos.
                        checkImageStatus();
                        try {
                            progressDialog.dismiss();
                        } catch (Exception e) {
                            if (logger.isDebugEnabled()) logger.debug("Couldn't dismiss progress dialog: " + e.toString());
                        }
                        looper.quit();
                    }
                });

                Looper.loop();
            }
        };
        thread.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.custom_gallery_activity, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The cursor is closed after the adapter cache is cleared, and only if the worker thread's
        // query created it.
        adapter.clearCache();

        if (imagecursor != null) {
            imagecursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The save menu item and the home button both finish the activity, but only save sets a
        // result with the selected paths.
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
