/*
 * Displays one picture of a swipeable gallery, read from a content URI passed in the fragment
 * arguments. GIF items are read fully into memory, decoded as a Movie and shown centered in a
 * GifView. Other items are decoded into a Bitmap and shown in a zoomable ScaleImageView, which
 * stops the hosting GalleryActivity from swiping while the user zooms. The URI and the progress
 * flag are mirrored into the arguments, so a recreated fragment comes back in the same state.
 */
package com.zenmevia.android.lib.activity;

import java.io.InputStream;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import androidx.fragment.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.util.ImageUtil;
import com.zenmevia.android.lib.view.GifView;
import com.zenmevia.android.lib.view.ScaleImageView;
import com.zenmevia.android.lib.view.ScaleImageView.onZoomListener;

public final class GalleryFragment extends Fragment {
	private static final String BUNDLE_ARGUMENT_ID = "id";
	private static final String BUNDLE_ARGUMENT_URI = "uri";
	private static final String BUNDLE_ARGUMENT_SHOW_PROGRESS = "show_progress";
	private static final String BUNDLE_ARGUMENT_IS_GIF = "is_gif";

	private long id;
	private Uri uri;
	private boolean showProgress;
	private boolean isGif = false;

	private Bitmap bitmap;

	private FrameLayout frameLayout;
	private ScaleImageView image;
	private ProgressBar progress;

	/**
	 * The progress flag is not stored here, so a new fragment starts with its progress bar hidden
	 * until showProgress is called.
	 */
	public static GalleryFragment newInstance(long id, String uri, boolean isGif) {
		final GalleryFragment contentFragment = new GalleryFragment();
		Bundle arguments = new Bundle();
		arguments.putLong(BUNDLE_ARGUMENT_ID, id);
		arguments.putString(BUNDLE_ARGUMENT_URI, uri);
		arguments.putBoolean(BUNDLE_ARGUMENT_IS_GIF, isGif);
		contentFragment.setArguments(arguments);
		return contentFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			id = bundle.getLong(BUNDLE_ARGUMENT_ID);
			uri = Uri.parse(bundle.getString(BUNDLE_ARGUMENT_URI));
			showProgress = bundle.getBoolean(BUNDLE_ARGUMENT_SHOW_PROGRESS);
			isGif = bundle.getBoolean(BUNDLE_ARGUMENT_IS_GIF);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (bitmap != null) {
			bitmap.recycle();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (image != null) {
			image.configarationChanged();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (isGif) {
			LinearLayout movieLayout = new LinearLayout(getActivity());
			movieLayout.setGravity(Gravity.CENTER);
			try {
				InputStream inputStream = App.getContext().getContentResolver().openInputStream(uri);
				// The whole stream is read because Movie is decoded from a byte array here; if
				// decoding returns null or any step throws, the centered layout is returned empty.
				byte[] data = ImageUtil.getBytesFromInputStream(inputStream);
				Movie movie = Movie.decodeByteArray(data, 0, data.length);
				if (movie != null) {
					GifView gifView = new GifView(getActivity(), movie, true, 4);
					movieLayout.addView(gifView);
				}
			}
			catch (Exception ex) {}
			
			return movieLayout;
		}
		else {
			frameLayout = new FrameLayout(getActivity());
	
			image = new ScaleImageView(getActivity());
			image.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
			// The cast requires the host to be GalleryActivity; paging is turned off while scaling
			// so that a pinch or pan is not taken as a page change.
			image.setOnZoomListener(new onZoomListener() {
				
				@Override
				public void onZoom(boolean isScaling) {
					((GalleryActivity) getActivity()).setSwipeable(!isScaling);
				}
			});
	
			// This runs before the progress layout is added: when the bitmap loads, the frame
			// holds the image and the progress layout is stacked above it.
			setImageUri(uri);
	
			progress = (ProgressBar) inflater.inflate(R.layout.progress_bar, null);
			if (!showProgress) {
				progress.setVisibility(View.INVISIBLE);
			}
	
			LinearLayout progressLayout = new LinearLayout(getActivity());
			progressLayout.addView(progress);
			progressLayout.setGravity(Gravity.CENTER);
			frameLayout.addView(progressLayout);
	
			return frameLayout;
		}
	}

	public void setImageUri(Uri uri) {
		try {
			// Needs image and frameLayout from onCreateView; without them, or when decoding fails,
			// the exception is caught and the frame keeps its current views. On success
			// removeAllViews also drops the progress layout, so after update only the image
			// remains.
			if ((uri != null) && (getActivity() != null)) {
				bitmap = Media.getBitmap(getActivity().getContentResolver(), uri);
				image.setImageBitmap(bitmap);
				frameLayout.removeAllViews();
				frameLayout.addView(image);
			}
		}
		catch (Exception ex) {
			
		}
	}

	public void showProgress() {
		showProgress = true;
		// Storing the flag in the arguments lets onCreate of a recreated fragment restore the same
		// progress visibility.
		this.getArguments().putBoolean(BUNDLE_ARGUMENT_SHOW_PROGRESS, true);
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	public void disableProgress() {
		showProgress = false;
		this.getArguments().putBoolean(BUNDLE_ARGUMENT_SHOW_PROGRESS, false);
		if (progress != null) {
			progress.setVisibility(View.INVISIBLE);
		}
	}

	public void update(Uri uri) {
		this.uri = uri;
		// A new URI means the content has arrived, so progress is cleared both in the field and in
		// the stored arguments.
		this.showProgress = false;

		this.getArguments().putString(BUNDLE_ARGUMENT_URI, uri.toString());
		this.getArguments().putBoolean(BUNDLE_ARGUMENT_SHOW_PROGRESS, false);

		setImageUri(uri);
	}
	
	public ScaleImageView getImage() {
		return this.image;
	}
}
