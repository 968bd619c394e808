/*
 * Paints a translucent rounded band over the lower third of its bounds and three white dots on it
 * that fade in and out one after another. A Handler drives the frames by posting this drawable
 * itself as the Runnable every ANIMATE_MS, and each run advances curFrame and invalidates.
 * setHandler must be called before start, and setAvatarHeight before setBounds, because the scale
 * is computed when the bounds are set. A curFrame of -1 means idle, and draw then paints nothing.
 */
package com.zenmevia.android.lib.util.typing;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import com.zenmevia.android.lib.App;

public class DotAnimation extends Drawable implements Runnable, Animatable {

	private static final float density = App.getContext().getResources().getDisplayMetrics().density;

	private static final int NUM_DOTS = 3;

	private static final int NUM_FRAMES = 36;

	private static final int ANIMATION_DURATION = 3600;

	/** how long until next dot starts to animate? */
	private static final int DOT_OFFSET = 600;

	private static final int DOT_DURATION = 2400;

	/**
	 * 3600 / 36 gives 100 ms per frame, so a full cycle of 36 frames lasts 3.6 s.
	 */
	private static final int ANIMATE_MS = ANIMATION_DURATION / NUM_FRAMES;

	private Handler handler = null;

	private boolean stopped = true;

	/**
	 * current frame of the animation
	 */
	private int curFrame = -1;

	private int avatarHeight = -1;

	private Paint bgPaint = null;

	private Paint dotPaint = null;

	private float scale = 0;

	private Rect boundsBg = null;

	private RectF boundsBgRound = null;

	private int height = 0;

	private int width = 0;

	private float bgRadius = 0;

	private float dotRadius = 0;

	private int dotStartX = 0;

	private int dotSpaceX = 0;

	private int dotY = 0;

	public DotAnimation() {
		// init paint for background
		bgPaint = new Paint();
		bgPaint.setColor(0x70000000);
		bgPaint.setAntiAlias(true);

		// init paint for dots
		dotPaint = new Paint();
		dotPaint.setColor(0xffffffff);
		dotPaint.setAntiAlias(true);
	}

	@Override
	public void setAlpha(int alpha) {
		// ignore
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		// ignore
	}

	@Override
	public int getOpacity() {
		// ignore
		return 0;
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		height = bottom - top;
		width = right - left;

		// boundsBgRound keeps the full bounds while boundsBg is cut to the lower third. The
		// rounded rect is drawn clipped to boundsBg, so only its bottom corners show as rounded.
		boundsBg = new Rect(left, top, right, bottom);
		boundsBgRound = new RectF(boundsBg);
		boundsBg.top += 2 * height / 3;
		// With the -1 default for avatarHeight the scale comes out negative, so the avatar height
		// has to be set first.
		scale = 1f * avatarHeight / height;

		// calculate background radius
		bgRadius = ((3 * density) + 0.5f) * scale;

		// calculate dot radius
		dotRadius = (int) ((boundsBg.bottom - boundsBg.top) / 5);

		// calculate dot positions
		int dotsTotalWidth = (int) ((width) * 2f / 3);
		// For a width of 90, dotsTotalWidth is 60, the spacing is 20 and the start is 15. draw
		// places the centres at 25, 45 and 65, and dotY is 75, the middle of the 60..90 band.
		dotSpaceX = dotsTotalWidth / 3;
		dotStartX = (width - dotsTotalWidth) / 2;
		dotY = (int) (height * 2.5f / 3);
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void setAvatarHeight(int avatarHeight) {
		this.avatarHeight = avatarHeight;
	}

	@Override
	public void start() {
		if (handler == null) {
			throw new IllegalStateException(
					"This drawable is useless without handler. Call setHandler() first!");
		}

		stopped = false;

		// If frames are already running, start only clears stopped and posts nothing more, so
		// frames are never scheduled twice.
		if (!isRunning()) {
			run();
		}
	}

	@Override
	public void stop() {
		// stop only changes state. A frame that is already posted still runs once, sees stopped,
		// resets to -1, invalidates and does not post again.
		if (isRunning()) {
			curFrame = -1;
			stopped = true;
		}
	}

	@Override
	public boolean isRunning() {
		return curFrame > -1;
	}

	@Override
	public void run() {
		nextFrame();
	}

	@Override
	public void unscheduleSelf(Runnable what) {
		// Assumes a handler has been set. It drops the pending frame right away instead of waiting
		// for it to notice stopped.
		curFrame = -1;
		handler.removeCallbacks(this);
		stopped = true;
		super.unscheduleSelf(what);
	}

	private void nextFrame() {

		// A stopped run ends on one last invalidate with curFrame at -1, so the dots disappear.
		// Otherwise the frame wraps from 35 back to 0.
		if (stopped) {
			curFrame = -1;
		} else {
			curFrame++;
			if (curFrame >= NUM_FRAMES) {
				curFrame = 0;
			}
		}

		invalidateSelf();

		if (!stopped) {
			// Removing before posting keeps at most one frame pending on the handler.
			handler.removeCallbacks(this);
			handler.postDelayed(this, ANIMATE_MS);
		}
	}

	@Override
	public void draw(Canvas canvas) {

		// run is not over
		if (curFrame >= 0) {
			// clip to bounds
			canvas.clipRect(boundsBg);

			// draw background over 1/3 of avatar
			canvas.drawRoundRect(boundsBgRound, bgRadius, bgRadius, bgPaint);

			// draw dots
			for (int i = 0; i < NUM_DOTS; i++) {
				int cx = (int) (dotStartX + ((i + 0.5f) * dotSpaceX));
				// Only the alpha changes from dot to dot. The RGB stays white.
				dotPaint.setColor(getDotColor(i, 0xffffffff));
				canvas.drawCircle(cx, dotY, dotRadius, dotPaint);
			}
		}
	}

	/**
	 * Given the current time and num, returns a valid dot color.
	 **/
	private int getDotColor(final int num, final int argb) {
		// Dot num starts num * 600 ms into the cycle and lives for 2400 ms. For example, at frame
		// 12 (1200 ms), dot 0 has a relTime of 1200, which gives 0.5 and alpha 255. Dot 1 has 600,
		// which gives 0.25 and alpha 127, and dot 2 has 0, which gives alpha 0. The last dot ends
		// exactly at 3600 ms.
		final int curTime = curFrame * ANIMATE_MS;
		int relTime = curTime - num * DOT_OFFSET;
		if (relTime < 0) {
			relTime = 0;
		} else if (relTime > DOT_DURATION) {
			relTime = DOT_DURATION;
		}

		final float relPercent = relTime * 1f / DOT_DURATION;
		int alpha = 255;

		if (relPercent > 0.5f) {
			// The alpha rises linearly to 255 at the midpoint of the dot's life and falls back to
			// 0 at the end.
			alpha = (int) (alpha * (1 - relPercent) * 2f);
		} else {
			alpha = (int) (alpha * relPercent * 2f);
		}

		// The shift moves the 0..255 value into the top byte of the ARGB int.
		alpha = alpha << 24;

		// clear alpha bits and add calculated alpha
		return (argb & 0xffffff) | alpha;
	}
}
