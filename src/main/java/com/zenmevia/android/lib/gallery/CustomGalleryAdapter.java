/*
 * Backs a thumbnail grid with numbered multi-selection. getView reuses row views through
 * ViewHolder and serves thumbnails from an LRU memory cache. On a miss it queues a
 * LoadImageRunnable on a worker pool. That runnable finds a thumbnail path or bitmap in
 * MediaStore, rotates it by the image's orientation and posts the result to an
 * OnPostLoadImageRunnable, which fades it in and caches it. Each ImageView's tag names the
 * runnable that last claimed it, so work for a recycled view stops early. changeSelection numbers
 * selected items in selection order, up to maxSelect, and refreshes the rows that selected items
 * hold.
 */
package com.zenmevia.android.lib.gallery;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.LruCache;

import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.view.RecyclingBitmapDrawable;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class CustomGalleryAdapter extends BaseAdapter
{
    private static Logger logger = Logger.getLogger(CustomGalleryAdapter.class);
    
    /**
     * Unit for the keep-alive of 90 given to the pool in the constructor.
     */
    private static final TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
    
    private Context context;
    private LayoutInflater infalter;
    private ThreadPoolExecutor threadPool;
    private Animation animationShake;
    private Vibrator vibrator;

    /**
     * Items shown by the grid; every position argument indexes this list, and addAll replaces its
     * content.
     */
    private ArrayList<CustomGalleryItem> data = new ArrayList<CustomGalleryItem>();
    /**
     * Stays 0 until setMaxSelect is called, and with 0 changeSelection can never select, so every
     * tap shakes and vibrates.
     */
    private int maxSelect;

    /**
     * Keyed by the item's MediaStore id and sized in kilobytes, matching sizeOf and the capacity
     * set in the constructor.
     */
    private LruCache<Long, RecyclingBitmapDrawable> bitmapCache;

    /**
     * Loads one thumbnail off the main thread and gives it up as soon as its ImageView is claimed
     * by a newer runnable.
     */
    private class LoadImageRunnable implements Runnable
    {
        private long id;
        private ImageView imageView;
        private int position;
        private String imageUri;
        private String thumbnailUri;
        private Cursor cursorThumb = null;
        private Handler handler;

        public LoadImageRunnable(ImageView imageView, long id, int position,
                String imageUri)
        {
            this.imageView = imageView;
            this.id = id;
            this.position = position;
            this.imageUri = imageUri;
            // The Handler binds to the looper of the constructing thread (getView's thread), so
            // the post in run reaches the view's thread.
            this.handler = new Handler();
            // Claiming the view here means a later runnable for the same recycled view overwrites
            // this tag, which makes stopRunnable true for this one.
            this.imageView.setTag(this);
        }

        /*
         * Checks if Runnable is used or has to be canceled
         */
        private boolean stopRunnable()
        {
            // A null tag or this runnable means the view still wants this result; any other tag
            // means cancel, and the cursor is closed before returning.
            if ((imageView.getTag() == null) || (imageView.getTag().equals(this)))
            {
                return false;
            }
            else
            {
                if (cursorThumb != null)
                {
                    cursorThumb.close();
                }
                return true;
            }
        }

        @Override
        public void run()
        {
            RecyclingBitmapDrawable bitmapDrawable = null;
            try
            {
                // A path stored on the item by an earlier load skips the MediaStore query; the
                // assignment also fills the thumbnailUri field.
                if ((thumbnailUri = data.get(position).getThumbnailPath()) == null)
                {
                    if (stopRunnable())
                    {
                        return;
                    }

                    cursorThumb = MediaStore.Images.Thumbnails.queryMiniThumbnail(
                            context.getContentResolver(), id,
                            MediaStore.Images.Thumbnails.MINI_KIND, null);

                    if (cursorThumb != null)
                    {
                        // No thumbnail row exists, so MediaStore is asked for the bitmap directly;
                        // the drawable is then already set and the decode at the next step is
                        // skipped.
                        if (cursorThumb.getCount() <= 0)
                        {
                            Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                                    context.getContentResolver(), id,
                                    MediaStore.Images.Thumbnails.MINI_KIND, null);
                            
                            if (stopRunnable())
                            {
                                return;
                            }

                            bitmapDrawable = new RecyclingBitmapDrawable(context.getResources(), bitmap);
                            
                            if (stopRunnable())
                            {
                                return;
                            }
                        }
                        else
                        {
                            cursorThumb.moveToFirst();
                            // Builds a file URI from the DATA column and stores it on the item, so
                            // later loads of this position skip the query.
                            thumbnailUri = "file://"
                                    + cursorThumb.getString(cursorThumb.getColumnIndex(MediaStore.Images.Media.DATA));
                            data.get(position).setThumbnailPath(thumbnailUri);
                            
                            if (stopRunnable())
                            {
                                return;
                            }
                        }
                    }
                }

                // If the cursor was null and no path was stored, both values stay null and nothing
                // is decoded here.
                if ((bitmapDrawable == null) && (thumbnailUri != null))
                {
                    if (stopRunnable())
                    {
                        return;
                    }
                    
                    bitmapDrawable = new RecyclingBitmapDrawable(context.getResources(), MediaStore.Images.Media
                            .getBitmap(context.getContentResolver(), Uri.parse(thumbnailUri)));
                }
                
                // Orientation comes from the full image path, not the thumbnail, and is applied to
                // the thumbnail bitmap.
                int orientation = ImageUtil.getImageOrientation(imageUri.toString());
                
                if ((imageView.getTag() == null) || (imageView.getTag().equals(this)))
                {
                    if (stopRunnable())
                    {
                        return;
                    }
                    
                    // If no bitmap was obtained, getBitmap on null throws, the catch below runs,
                    // and a null drawable is posted.
                    bitmapDrawable = new RecyclingBitmapDrawable(context.getResources(),
                            ImageUtil.rotateImage(bitmapDrawable.getBitmap(), orientation));
                }
                else
                {
                    return;
                }
            }
            catch (OutOfMemoryError e)
            {
                // Evicting the whole cache frees memory; bitmapDrawable keeps whatever was built
                // before the error, possibly unrotated or null, and is still posted.
                clearCache();
                if (logger.isDebugEnabled())
                {
                    logger.debug("Couldn't load image: " + e.toString());
                }
            }
            catch (Exception e)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("Couldn't load image: " + e.toString());
                }
            }
            
            // Reached after success or a caught exception, so the cursor is closed on those paths
            // too.
            if (cursorThumb != null)
            {
                cursorThumb.close();
            }
            
            if (stopRunnable())
            {
                return;
            }

            // Views may only be touched on their own thread, so the result goes through the
            // handler rather than being set here.
            handler.post(new OnPostLoadImageRunnable(bitmapDrawable, id, imageView, this, position));
        }
    }

    private class OnPostLoadImageRunnable implements Runnable
    {
        private RecyclingBitmapDrawable bitmap;
        private long id;
        private ImageView imageView;
        private Object tag;
        private int position;

        public OnPostLoadImageRunnable(RecyclingBitmapDrawable bitmap, long id, ImageView imageView,
                Object tag, int position)
        {
            this.bitmap = bitmap;
            this.id = id;
            this.imageView = imageView;
            this.tag = tag;
            this.position = position;
        }

        @Override
        public void run()
        {
            // The view may have been recycled between the post and this run, so the tag is checked
            // again on the main thread.
            if ((imageView.getTag() != null) && !imageView.getTag().equals(tag))
            {
                return;
            }
            // Only an empty view is filled; if getView already set a cached drawable, this result
            // is dropped and not cached.
            if (imageView.getDrawable() == null)
            {
                final CustomGalleryItem customGalleryItem = data.get(position);
                imageView.setImageDrawable(bitmap);
                // Fades in over 250 ms after 50 ms; while the flag is true, getView does not clear
                // the drawable of a recycled row.
                imageView.setAlpha(0.0f);
                imageView.animate().alpha(1.0f).setDuration(250).setStartDelay(50).setListener(new AnimatorListenerAdapter()
                {
                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        customGalleryItem.setAnimationActive(false);
                    };
                }).start();
                customGalleryItem.setAnimationActive(true);
                // Caching happens after display; addBitmapToMemoryCache ignores null drawables and
                // ids already cached.
                addBitmapToMemoryCache(id, bitmap);
            }
        }
    }

    public CustomGalleryAdapter(Context context)
    {
        infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.animationShake = AnimationUtils.loadAnimation(context, R.anim.shake);
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

        // Capacity in kilobytes is one third of the maximum heap, e.g. a 192 MB heap gives 196608
        // / 3 = 65536 KB.
        int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 3;

        this.bitmapCache = new LruCache<Long, RecyclingBitmapDrawable>(cacheSize)
        {
            @Override
            protected void entryRemoved(boolean evicted, Long key, RecyclingBitmapDrawable oldValue, RecyclingBitmapDrawable newValue)
            {
                super.entryRemoved(evicted, key, oldValue, newValue);
                // Runs on eviction, replacement, removal and evictAll, so a drawable's cached flag
                // is cleared whenever it leaves the cache.
                oldValue.setIsCached(false);
            }
            
            @Override
            protected int sizeOf(Long key, RecyclingBitmapDrawable bitmapWrapper)
            {
                return ImageUtil.getBitmapByteCount(bitmapWrapper.getBitmap()) / 1024;
            }
        };

        // Uses half the cores with a minimum of one, e.g. 8 gives 4 and 1 gives 0, then 1.
        int maxCore = Runtime.getRuntime().availableProcessors();
        maxCore = maxCore / 2;
        // there must be at least 1 core
        if (maxCore == 0)
        {
            maxCore = 1;
        }
        LinkedBlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>();
        // Core and maximum sizes are equal and the queue has no bound, so extra tasks wait in the
        // queue rather than adding threads.
        this.threadPool = new ThreadPoolExecutor(maxCore, maxCore, 90, KEEP_ALIVE_TIME_UNIT, blockingQueue);
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;
        if (convertView == null)
        {
            convertView = infalter.inflate(R.layout.custom_gallery_item, null);
            holder = new ViewHolder();
            holder.imageView = (ImageView) convertView.findViewById(R.id.image);
            holder.indicator = (TextView) convertView.findViewById(R.id.indicator);
            holder.indicator.setVisibility(View.GONE);
            holder.imageMultiSelectedBackground = (View) convertView.findViewById(R.id.imageMultiSelectedBackground);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        RecyclingBitmapDrawable bitmap = getBitmapFromMemCache(data.get(position).getId());

        if (bitmap != null)
        {
            holder.imageView.setImageDrawable(bitmap);
        }
        else
        {
            // A recycled row's old image is cleared unless the item's fade-in is still running.
            if (!data.get(position).isAnimationActive())
            {
                holder.imageView.setImageDrawable(null);
            }
            // Every cache miss queues a new task; an earlier task for the same view stops itself
            // because this one replaces the tag.
            threadPool.execute(new LoadImageRunnable(holder.imageView, data.get(position).getId(), position, data.get(position).getImagePath()));
        }
       
        holder.indicator.setSelected(data.get(position).isSelected());
        holder.imageMultiSelectedBackground.setSelected(data.get(position).isSelected());
        // Only selected items keep a reference to their row view, so renumbering after a deselect
        // can refresh the rows that are visible. A recycled row is first released by its old item.
        for (CustomGalleryItem item : data) {
          if (item.getView() == convertView) {
            item.setView(null);
          }
        }
        if (data.get(position).isSelected()) {
          data.get(position).setView(convertView);
        } else {
          data.get(position).setView(null);
        }

        // Shows or hides the number and border to match the item's current selection.
        updateView(convertView, position);

        return convertView;
    }

    public class ViewHolder
    {
        ImageView imageView;
        TextView indicator;
        View imageMultiSelectedBackground;
    }


    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public CustomGalleryItem getItem(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Positions double as ids, so ids are not stable across addAll.
        return position;
    }


    /**
     * Marks the drawable as cached before storing it; null drawables and ids already present are
     * ignored.
     */
    public void addBitmapToMemoryCache(Long path, RecyclingBitmapDrawable bitmap)
    {
        if (getBitmapFromMemCache(path) == null && bitmap != null)
        {
            bitmap.setIsCached(true);
            bitmapCache.put(path, bitmap);
        }
    }


    public RecyclingBitmapDrawable getBitmapFromMemCache(Long path)
    {
        return bitmapCache.get(path);
    }

   
    public void clearCache() {
        bitmapCache.evictAll();
    }


    /**
     * Returns a new list in data order, not selection order, and scans every item on each call.
     */
    public ArrayList<CustomGalleryItem> getSelected()
    {
        ArrayList<CustomGalleryItem> dataT = new ArrayList<CustomGalleryItem>();

        for (CustomGalleryItem item : data) {
            if (item.isSelected()) {
                dataT.add(item);
            }
        }

        return dataT;
    }
  
    /**
     * notifyDataSetChanged sits outside the try, so the grid refreshes even if addAll throws, e.g.
     * on null files after clear has left data empty.
     */
    public void addAll(ArrayList<CustomGalleryItem> files)
    {
        try
        {
            this.data.clear();
            this.data.addAll(files);
        }
        catch (Exception e)
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Couldn't add all items to Custom Gallery: " + e.toString());
            }
        }
        notifyDataSetChanged();
    }

    public void changeSelection(View v, int position)
    {
        boolean selected = true;
        if (data.get(position).isSelected())
        {
          // Deselecting renumbers: with counts 1, 2, 3 and item 2 removed, the items with counts 2
          // and 3 drop to 1 and 2, then the removed item is reset to 0.
          int removeCount = data.get(position).getCount();
          data.get(position).setSelected(false);
          selected = false;
          // c follows the loop index so updateView receives each item's position.
          int c = 0;
          for (CustomGalleryItem item : data) {
             if (item.getCount() >= removeCount) {
               item.setCount(item.getCount() - 1);
               if (item.getView() != null) {
                 updateView(item.getView(), c);
               }
             }
             c++;
          }
          data.get(position).setCount(0);
          data.get(position).setView(null);
        } else if (getSelected().size() < maxSelect){
          data.get(position).setSelected(true);
          int count = getSelected().size();
          data.get(position).setView(v);
          data.get(position).setCount(count);
          updateView(v, position);
        } else
        {
            ((ViewHolder) v.getTag()).imageView.startAnimation(animationShake);
            // At the limit, the tap only shakes the image and vibrates for 70 ms.
            vibrator.vibrate(70);
            selected = false;
        }
        ((ViewHolder) v.getTag()).indicator.setSelected(selected);
        ((ViewHolder) v.getTag()).imageMultiSelectedBackground.setSelected(selected);
        // Refreshes the tapped row last, which hides its number after a deselect or a refused
        // select.
        updateView(v, position);
    }

    /**
     * Shows the item's count as the indicator text and the border only while the item is selected;
     * convertView must carry a ViewHolder tag.
     */
    public void updateView(View convertView, int position)
    {
        if ((data.get(position).isSelected()))
        {
            ((ViewHolder) convertView.getTag()).indicator.setVisibility(View.VISIBLE);
            ((ViewHolder) convertView.getTag()).indicator.setText(String.valueOf(data.get(position).getCount()));
            ((ViewHolder) convertView.getTag()).imageMultiSelectedBackground.setVisibility(View.VISIBLE);
        }
        else
        {
            ((ViewHolder) convertView.getTag()).indicator.setVisibility(View.GONE);
            ((ViewHolder) convertView.getTag()).indicator.setText(null);
            ((ViewHolder) convertView.getTag()).imageMultiSelectedBackground.setVisibility(View.GONE);
        }
    }

    public void setMaxSelect(int maxSelect)
    {
        this.maxSelect = maxSelect;
    }
    
}
