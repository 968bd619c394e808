/*
 * Shows one gallery image inside GalleryActivity, either as an animated GIF or as a zoomable
 * still. A still is decoded from its uri at a reduced size, rotated by the stored orientation and
 * placed in a container under a progress bar; taps and zooms toggle the activity's indicator and
 * swiping. The settings live in the fragment arguments, and the progress and uri methods write
 * back to them, so a recreated fragment reads the latest values in onCreate.
 */
package com.zenmevia.android.lib.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.activity.GalleryActivity;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.view.GifView;
import com.zenmevia.android.lib.view.ScaleImageView;
import com.zenmevia.android.lib.view.ScaleImageView.OnImageClickListener;
import com.zenmevia.android.lib.view.ScaleImageView.OnZoomListener;

import java.io.InputStream;

public final class GalleryFragment extends Fragment {
    
    /**
     * show_progress is not set here, so onCreate reads false and the bar starts hidden until
     * showProgress is called.
     */
    public static GalleryFragment newInstance(long id, String uri,
            boolean isGif, int orientation) {
        GalleryFragment f = new GalleryFragment();
        Bundle args = new Bundle();
        args.putLong("id", id);
        args.putString("uri", uri);
        args.putBoolean("is_gif", isGif);
        args.putInt("orientation", orientation);
        f.setArguments(args);
        return f;
    }


    private long id;
    private Uri uri;
    private int orientation = 0;
    private boolean isGif = false;

    private FrameLayout imageContainer;
    private ScaleImageView image;
    private Bitmap bitmap;
    private ProgressBar progress;

    private boolean showProgress;

    private void setImageFromUri(float scale) {
        // The size target is 960 times scale: 960 on the first try and 480 on the retry.
        bitmap = ImageUtil.shrinkImage(getActivity(), uri,
                (int) (960.0f * scale), false);

        bitmap = ImageUtil.rotateImage(bitmap, orientation);
        
        image.setImageBitmap(bitmap);

        // Clearing the container also removes the progress layout, so after a reload only the
        // image view remains in it.
        imageContainer.removeAllViews();

        imageContainer.addView(image);
    }


    public void disableProgress() {
        showProgress = false;
        // Written to the arguments too, so a recreated fragment keeps the bar hidden.
        getArguments().putBoolean("show_progress", false);
        if (progress != null) {
            progress.setVisibility(View.INVISIBLE);
        }
    }


    public ScaleImageView getImage() {
        return image;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        if (image != null) {
            image.configarationChanged();
        }
    }


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = this.getArguments();
        if (args != null) {
            id = args.getLong("id");
            uri = Uri.parse(args.getString("uri"));
            showProgress = args.getBoolean("show_progress");
            isGif = args.getBoolean("is_gif");
            orientation = args.getInt("orientation");
        }
    }


    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The host must be a GalleryActivity, because the listeners below call into it.
        final GalleryActivity activity = (GalleryActivity)getActivity();
        
        if (isGif) {
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setGravity(Gravity.CENTER);
            
            // The whole file is read into memory before Movie decodes it; any failure, or a null
            // Movie, leaves the layout empty instead of closing the screen.
            try {
                ContentResolver cr = App.getContext().getContentResolver();
                
                InputStream is = cr.openInputStream(uri);
                byte[] byteArray = ImageUtil.getBytesFromInputStream(is);
                
                Movie movie = Movie.decodeByteArray(byteArray, 0,
                        byteArray.length);
                
                if (movie != null) {
                    layout.addView(new GifView(getActivity(), movie, true, 4));
                }
            }  catch (Exception e) {
            }
            
            layout.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View view) {
                    // Toggles between VISIBLE and GONE; an INVISIBLE indicator, as left by a zoom,
                    // counts as hidden, so the next tap shows it.
                    activity.setIndicatorVisibility(
                            activity.getIndicatorLayoutVisibility() == View.VISIBLE ?
                                    View.GONE : View.VISIBLE);
                }
            });
            
            return layout;
        } else {
            imageContainer = new FrameLayout(getActivity());

            image = new ScaleImageView(getActivity());
            image.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT));
            image.setOnZoomListener(new OnZoomListener() {

                @Override
                public void onZoom(final boolean zoomed) {
                    // Swiping between pages is turned off while zoomed, so drags pan the image,
                    // and the indicator hides on any zoom change.
                    activity.setSwipeable(!zoomed);
                    activity.setIndicatorVisibility(View.INVISIBLE);
                }
            });
            image.setOnImageClickListener(new OnImageClickListener() {

                @Override
                public void onImageClick() {
                    activity.setIndicatorVisibility(
                            activity.getIndicatorLayoutVisibility() == View.VISIBLE ?
                                    View.GONE : View.VISIBLE);
                }
            });
            
            // Loads before the progress layout is added, so the bar is drawn above the image.
            setImageUri(uri);
            
            progress = (ProgressBar)inflater.inflate(R.layout.progress_bar, null);
            if (!showProgress) {
                progress.setVisibility(View.INVISIBLE);
            }
    
            LinearLayout progressLayout = new LinearLayout(getActivity());
            progressLayout.addView(progress);
            progressLayout.setGravity(Gravity.CENTER);
            
            imageContainer.addView(progressLayout);
    
            return imageContainer;
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bitmap != null) {
            // Frees the decoded pixels when the view goes away; the field still points at the
            // recycled bitmap.
            bitmap.recycle();
        }
    }


    public void setImageUri(Uri uri) {
        final Activity activity = getActivity();
        
        // The argument is used only for this null check; the image is loaded from the uri field,
        // which update sets before calling here. A failed load finishes the activity, and running
        // out of memory retries once at half size before finishing it.
        if (uri != null && activity != null) {
            try {
                // The old bitmap is recycled before decoding so its memory is free for the new
                // one.
                if (bitmap != null) {
                    bitmap.recycle();
                }

                setImageFromUri(1f);
            } catch (Exception e) {
                activity.finish();
            } catch (OutOfMemoryError e) {
                try {
                    setImageFromUri(0.5f);
                } catch (OutOfMemoryError f) {
                    activity.finish();
                }
            }
        }
    }


    public void showProgress() {
        showProgress = true;
        // Relies on the arguments that newInstance sets; the flag is saved there so a recreated
        // fragment shows the bar.
        getArguments().putBoolean("show_progress", true);
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
    }


    public void update(Uri uri) {
        this.uri = uri;

        showProgress = false;
        // Saving the new uri lets a recreated fragment load it in onCreate; uri must not be null,
        // because toString is called on it.
        getArguments().putString("uri", uri.toString());
        getArguments().putBoolean("show_progress", false);

        setImageUri(uri);
    }
}
