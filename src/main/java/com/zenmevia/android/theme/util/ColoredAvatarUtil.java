/*
 * Draws square bitmap avatars, each filled with a palette colour chosen by a numeric identifier
 * and showing centred white text. The overloads differ only in how they derive that identifier and
 * text. A list of contact ids sums the ids, a single contact uses its id, and a bare name sums its
 * character codes. getTextFromProperties then picks initials, a member count or "+". makeAvatar
 * paints the background and text, and getColorFromIdentifier maps the identifier onto the 32-entry
 * palette, so the same identifier always gets the same colour.
 */
package com.zenmevia.android.theme.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.zenmevia.android.theme.LibApp;
import com.zenmevia.android.theme.R;

import java.util.ArrayList;
import java.util.List;

public class ColoredAvatarUtil
{
  /**
   * Resolved once, when the class initialises, from LibApp's context rather than a caller's.
   */
  private final static int AVATAR_TEXT_COLOR = LibApp.getContext().getResources().getColor(android.R.color.white);

  /**
   * Colours are picked by position (identifier modulo 32), so reordering, adding or removing
   * entries changes the colour every existing identifier maps to.
   */
  private final static List<Integer> COLORS = new ArrayList<Integer>(32)
  {
    {
      // Custom Materialised Colors
      add(Color.parseColor("#E53935")); // Red
      add(Color.parseColor("#C2185B")); // Pink
      add(Color.parseColor("#9C27B0")); // Purple
      add(Color.parseColor("#673AB7")); // Deep Purple
      add(Color.parseColor("#3F51B5")); // Indigo
      add(Color.parseColor("#2196F3")); // Blue
      add(Color.parseColor("#00BCD4")); // Cyan
      add(Color.parseColor("#009688")); // Teal
      add(Color.parseColor("#4CAF50")); // Green
      add(Color.parseColor("#8BC34A")); // Light Green
      add(Color.parseColor("#CDDC39")); // Lime

      add(Color.parseColor("#FBC02D")); // Yellow
      add(Color.parseColor("#FFA000")); // Amber
      add(Color.parseColor("#E65100")); // Orange
      add(Color.parseColor("#BF360C")); // Deep Orange

      add(Color.parseColor("#607d8b")); // Blue Gray

      add(Color.parseColor("#C62828")); // Red 800
      add(Color.parseColor("#AD1457")); // Pink 800
      add(Color.parseColor("#6A1B9A")); // Purple 800

      add(Color.parseColor("#7C4DFF")); // Deep Purple
      add(Color.parseColor("#536dfe")); // Indigo A200

      add(Color.parseColor("#1565C0")); // Blue 800
      add(Color.parseColor("#01579B")); // Light Blue 900

      add(Color.parseColor("#00838F")); // Cyan 800
      add(Color.parseColor("#00796B")); // Teal 800

      add(Color.parseColor("#388E3C")); // Green 800
      add(Color.parseColor("#689F38")); // Light Green 800

      add(Color.parseColor("#827717")); // Lime 800

      add(Color.parseColor("#5D4037"));

      add(Color.parseColor("#FFD600")); // Yellow A700
      add(Color.parseColor("#FFC107")); // Amber

      add(Color.parseColor("#455A64")); // Blue Gray 700
    }
  };

  public static Bitmap create(Context context, String name, long[] contactIds)
  {
    return create(context.getResources().getDimensionPixelSize(R.dimen.defaultColoredAvatarTextSize),
        context.getResources().getDimensionPixelSize(R.dimen.defaultColoredAvatarSize), name, contactIds);
  }

  /**
   * The identifier is the sum of all ids. With several ids the text is the count; for example, ids
   * {5, 7} give identifier 12 and text "2". A single id gives initials from the name. A null array
   * gives identifier 0 and, because the count is 0, the text "+".
   */
  public static Bitmap create(int textSize, int size, String name, long[] contactIds)
  {
    long identifier = 0;
    int numberCount = 0;

    if (contactIds != null)
    {
      numberCount = contactIds.length;
      for(int i=0;i < contactIds.length;i++) {
        identifier += contactIds[i];
      }
    }

    return makeAvatar(textSize, size, identifier, getTextFromProperties(name, numberCount > 1, numberCount));
  }

  public static Bitmap create(Context context, String name, long contactId)
  {
    return create(context.getResources().getDimensionPixelSize(R.dimen.defaultColoredAvatarTextSize),
        context.getResources().getDimensionPixelSize(R.dimen.defaultColoredAvatarSize), name, contactId);
  }

  public static Bitmap create(int textSize, int size, String name, long contactId)
  {
    // Id 0 means there is no contact to key on, so the colour comes from the name instead.
    if (contactId == 0)
    {
      return create(textSize, size, name);
    }
    else
    {
      return makeAvatar(textSize, size, contactId, getTextFromProperties(name, false, 1));
    }
  }

  /**
   * The identifier is the sum of character codes; for example, "Ab" gives 65 + 98 = 163, and 163 %
   * 32 = 3 selects palette index 3. The text helper receives count 0, so this overload always
   * draws "+"; the name affects only the colour.
   */
  public static Bitmap create(int textSize, int size, String name)
  {
    if (name == null)
    {
      name = "";
    }

    long identifier = 0;
    for (int i = 0; i < name.length(); i++)
    {
      identifier += (long) name.charAt(i);
    }

    return makeAvatar(textSize, size, identifier, getTextFromProperties(name, false, 0));
  }

  public static Bitmap createForGroup(Context context, String name,
      long identifier, int numberCount)
  {
    return makeAvatar(context.getResources().getDimensionPixelSize(R.dimen.defaultColoredAvatarTextSize),
                              context.getResources().getDimensionPixelSize(R.dimen.defaultColoredAvatarSize), identifier,
                      getTextFromProperties(name, true, numberCount));
  }

  /**
   * The cast to int happens before the modulo, so only the low 32 bits of the identifier count.
   * Math.abs then folds a negative remainder back into range; for example, -5 % 32 = -5 becomes
   * index 5.
   */
  public static int getColorFromIdentifier(long identifier)
  {
    // pick a "random" color based on identifier
    return COLORS.get(Math.abs((int) identifier % COLORS.size()));
  }

  /**
   * The rules are tried in order. A null name or count 0 gives "+". Otherwise a count above 1, or
   * any group, shows the count. Otherwise the name is reduced to letters: every non-letter becomes
   * a space, then the result is trimmed. For example, "Mary-Ann Smith" becomes "Mary Ann Smith"
   * and yields "MS", while "42" becomes empty and yields "+".
   */
  private static String getTextFromProperties(String name, boolean isGroup, int numberCount)
  {
    if (name == null || numberCount == 0)
    {
      return "+";
    }
    else if (numberCount > 1 || isGroup)
    {
      return String.valueOf(numberCount);
    }
    else
    {
      String text = name.replaceAll("[^\\p{L}]"," ").trim();

      if (text.length() == 0)
      {
        return "+";
      }
      else if(!text.contains(" "))
      {
        return text.substring(0, 1).toUpperCase();
      }
      else
      {
        String []parts = text.split(" ");
        // Trimming guarantees that the first and last parts are non-empty; empty middle parts
        // produced by repeated spaces are never read.
        return parts[0].substring(0, 1).toUpperCase() + parts[parts.length - 1].substring(0, 1).toUpperCase();
      }
    }
  }

  private static Bitmap makeAvatar(final int textSize,
                                   final int size,
                                   final long identifier,
                                   final String text)
  {
    final Bitmap avatar = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

    final Canvas canvas = new Canvas(avatar);

    final int color = getColorFromIdentifier(identifier);

    final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    fillPaint.setColor(color);
    fillPaint.setStyle(Paint.Style.FILL);

    canvas.drawRect(0.0f, 0.0f, size, size, fillPaint);

    final Rect textBounds = new Rect();

    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(AVATAR_TEXT_COLOR);
    textPaint.setTextSize(textSize);
    // The font asset is loaded again on every call; nothing caches the Typeface.
    textPaint.setTypeface(Typeface.createFromAsset(LibApp.getContext().getAssets(), "fonts/Roboto-Light.ttf"));
    textPaint.getTextBounds(text, 0, text.length(), textBounds);

    // The position is the bitmap centre minus the centre of the text's bounding box, which centres
    // the glyphs on both axes. For example, size 100 with bounds centre (20, -15) gives x 30 and y
    // 65. Note that size / 2 is integer division.
    final float xPos = size / 2 - textBounds.exactCenterX();
    final float yPos = size / 2 - textBounds.exactCenterY();

    canvas.drawText(text, xPos, yPos, textPaint);

    return avatar;
  }

}
