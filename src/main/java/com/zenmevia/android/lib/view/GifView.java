/*
 * Plays an animated Movie by redrawing itself continuously. Each frame is picked from elapsed
 * uptime modulo the movie duration. onMeasure fits the movie into a box, which is the screen size
 * in fullscreen mode or a 130 dp square otherwise, with the scale capped at maxScale. It stores
 * that scale for onDraw to apply to the canvas. The part and attachment ids are only carried for
 * callers and play no part in drawing.
 */
package com.zenmevia.android.lib.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zenmevia.android.lib.util.ImageUtil;

public class GifView extends View {

  private Movie   movie;
  private int     partId;
  private long    attachmentId;
  /**
   * Uptime of the first drawn frame. 0 means playback has not started, and the next onDraw sets
   * it.
   */
  private long    movieStart;
  private float   maxScale = 1;
  private float   scale = 1;
  private boolean fullscreen;

  @SuppressLint("NewApi")
  public GifView(Context context, Movie movie) {
    super(context);
    this.movie = movie;

    // disable hardware acceleration
    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  @SuppressLint("NewApi")
  public GifView(Context context, Movie movie, boolean fullscreen, float maxScale) {
    super(context);
    this.movie = movie;
    this.fullscreen = fullscreen;
    this.maxScale = maxScale;

    // disable hardware acceleration
    this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
  }

  public long getAttachmentId() {
    return attachmentId;
  }

  public int getPartId() {
    return partId;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (movie == null) return;

    long now = SystemClock.uptimeMillis();
    if (movieStart == 0) {
      movieStart = now;
    }
    // A zero-duration movie always shows frame 0. Otherwise playback loops: with a duration of
    // 1000 ms and 2500 ms elapsed, the frame time is 500.
    int relTime = movie.duration() == 0 ? 0 : (int) ((now - movieStart) % movie.duration());

    if (scale != 1) {
      canvas.scale(scale, scale);
    }

    movie.setTime(relTime);
    movie.draw(canvas, 0, 0);
    // Schedules the next draw, which keeps the animation running while the view is drawn.
    invalidate();
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (movie != null) {
      int movieHeight = movie.height();
      int movieWidth = movie.width();
      int maxWidth;
      int maxHeight;

      if (fullscreen) {
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        maxWidth = display.getWidth();
        maxHeight = display.getHeight();
      } else {
        maxWidth = ImageUtil.convertDpToPx(130);
        maxHeight = maxWidth;
      }
     
      // Each axis scale is the box size divided by the movie size, capped at maxScale. For a
      // 200x200 box, a 400x100 movie and maxScale 1, widthScale is 0.5 and heightScale is 1. The
      // smaller one wins, so the view measures 200x50.
      float widthScale = Math.min(maxScale, 1f / (movieWidth / (float)maxWidth));
      float heightScale = Math.min(maxScale, 1f / (movieHeight / (float)maxHeight));
      int realWidth = movieWidth;
      int realHeight = movieHeight;

      if (widthScale < heightScale) {
        scale = widthScale;
        realWidth = maxWidth;
        realHeight = ((int) (movieHeight * widthScale));
      } else if (heightScale < widthScale) {
        scale = heightScale;
        realWidth = ((int)(movieWidth * heightScale));
        realHeight = maxHeight;
      } else if (widthScale != 1) {
        scale = widthScale;
        realWidth = ((int)(movieWidth * widthScale));
        realHeight = ((int) (movieHeight * widthScale));
      }

      setMeasuredDimension(realWidth, realHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  public void setAttachmentId(long attachmentId) {
    this.attachmentId = attachmentId;
  }

  public void setMovie(Movie movie) {
    this.movie = movie;
  }

  public void setPartId(int partId) {
    this.partId = partId;
  }

}
