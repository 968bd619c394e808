/*
 * A round button drawn by hand: a filled circle with a drop shadow, an optional bitmap centred on
 * it, and a pressed colour taken from a ColorStateList. Diameter, colours and icon come from the
 * FloatingActionButton styleable, and each has a default. onTouchEvent swaps the paint colour
 * between pressed and default, while the base Button still handles click dispatch. onMeasure and
 * onDraw share one box, the diameter plus 20 pixels, which leaves room for the shadow.
 */
package com.zenmevia.android.theme.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.zenmevia.android.theme.R;
import com.zenmevia.android.theme.R;

public class FloatingActionButton extends Button {

  private Paint usedBackgroundPaint;
  private Bitmap buttonBitmap;
  private int buttonDiameter;
  private ColorStateList backgroundColorList;

  public FloatingActionButton(Context context) {
    this(context, null);
  }

  public FloatingActionButton(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public FloatingActionButton(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);

    TypedArray typedArray =
      getContext().obtainStyledAttributes(attrs, R.styleable.FloatingActionButton);
    backgroundColorList =
      typedArray.getColorStateList(R.styleable.FloatingActionButton_backgroundColor);
    // Falls back to the library's red colour list when no backgroundColor attribute is given.
    if (backgroundColorList == null) {
      backgroundColorList = getResources().getColorStateList(R.color.floating_action_button_red);
    }
    usedBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    usedBackgroundPaint.setColor(backgroundColorList.getDefaultColor());
    usedBackgroundPaint.setStyle(Paint.Style.FILL);
    // The shadow has blur 10, sits 3 pixels down and is black at alpha 100. onDraw lifts the
    // circle 3 pixels to balance it.
    usedBackgroundPaint.setShadowLayer(10.0f, 0.0f, 3.0f, Color.argb(100, 0, 0, 0));
    // A shadow layer on a non-text paint only renders in software, so on API 11 and later the view
    // uses a software layer.
    if (Build.VERSION.SDK_INT >= 11) {
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }
    // The diameter defaults to 20 pixels when the attribute is missing.
    buttonDiameter = typedArray.getDimensionPixelSize(R.styleable.FloatingActionButton_diameter, 20);
    Drawable buttonDrawable = typedArray.getDrawable(R.styleable.FloatingActionButton_drawable);
    if (buttonDrawable != null) {
      // The drawable must be a BitmapDrawable, since any other type fails this cast. The same
      // holds in setButtonDrawable.
      buttonBitmap = ((BitmapDrawable) buttonDrawable).getBitmap();
    }
    typedArray.recycle();
  }

  public void setButtonDrawable(Drawable buttonDrawable) {
    this.buttonBitmap = ((BitmapDrawable) buttonDrawable).getBitmap();
    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    //Let parent handle click events mostly, but do own touch animation for responsiveness.
    super.onTouchEvent(event);

    // DOWN and MOVE show the pressed colour, and UP, CANCEL and every other action restore the
    // default.
    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
      case MotionEvent.ACTION_MOVE: {
        usedBackgroundPaint.setColor(backgroundColorList.getColorForState(new int[]{android.R.attr.state_pressed},
          backgroundColorList.getDefaultColor()));
        break;
      }
      default: {
        usedBackgroundPaint.setColor(backgroundColorList.getDefaultColor());
      }
    }
    invalidate();
    // Returns true in every case, so the view keeps receiving the rest of the gesture.
    return true;
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // extra room around the circle for the shadow
    int measureFull = buttonDiameter + 20;

    // Takes the larger of the suggested minimum and diameter+20 and ignores the parent's measure
    // specs. A diameter of 56 gives 76x76 unless the minimum is bigger.
    int measureWidth =
      getSuggestedMinimumWidth() > measureFull ? getSuggestedMinimumWidth() : measureFull;
    int measureHeight =
      getSuggestedMinimumHeight() > measureFull ? getSuggestedMinimumHeight() : measureFull;
    setMeasuredDimension(measureWidth, measureHeight);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    int size = buttonDiameter + 20;
    // The centre is at (size/2, size/2 - 3) with radius diameter/2. For a diameter of 56 the size
    // is 76, which puts the centre at (38, 35) with radius 28. Positions come from size, not from
    // the measured width.
    canvas.drawCircle(size / 2, size / 2 - 3, buttonDiameter / 2, usedBackgroundPaint);
    if (buttonBitmap != null) {
      // Centres the bitmap in the same box and lifts it 3 pixels to match the circle. A 24-pixel
      // icon in a 76-pixel box is drawn at (26, 23).
      int xCirclePos = (size - buttonBitmap.getWidth()) / 2;
      int yCirclePos = (size - buttonBitmap.getHeight()) / 2;
      int bitmapPadding = 3;
      canvas.drawBitmap(buttonBitmap, xCirclePos, yCirclePos - bitmapPadding, null);
    }
  }
}
