/*
 * Maps emoji between their characters and the hex-named PNG images of the emoji pack, and draws
 * them inside text. The category arrays are built once when the class loads, from code-point
 * ranges, keeping only code points the Java runtime defines. isEmoji lazily joins them into one
 * set that every lookup uses. addEmojiSpans walks text by code point and puts an ImageSpan over
 * each known emoji whose image is found, loading bitmaps through a shared cache.
 */
package com.zenmevia.android.lib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import com.zenmevia.android.lib.App;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Emoji images of the downloaded emoji pack: each emoji is a PNG in EMOJI_FOLDER named by its
 * code point in lower-case hex (e.g. "1f600.png"). The keyboard shows the names of one category;
 * a picked emoji is inserted as its character and drawn as its image, a picked smiley as its
 * text.
 */
public class EmojiParser {

    /**
     * Computed when the class loads, so App's context must already be available before anything
     * touches this class.
     */
    public static final File EMOJI_FOLDER = new File(App.getContext().getFilesDir(), "emoji");

    public static final File EMOJI_ZIP = new File(App.getContext().getCacheDir(), "emoji.zip");

    /**
     * Smiley image names with the text a picked smiley inserts.
     */
    private static final String[][] SMILEY_TEXTS = {
            {"1f60a", ":-)"}, {"1f61e", ":-("}, {"1f609", ";-)"}, {"1f603", ":-D"}, {"1f61b", ":-P"},
            {"1f632", ":-O"}, {"1f618", ":-*"}, {"1f615", ":-/"}, {"1f610", ":-|"}, {"1f622", ":'("},
            {"1f60e", "8-)"}, {"1f607", "O:-)"}, {"1f620", ">:-("}, {"1f633", ":-$"}
    };

    /**
     * Built from SMILEY_TEXTS, which must stay declared above this field, because static
     * initializers run in source order.
     */
    public static String[] smileys = getSmileyNames();

    /**
     * Each pair of arguments is an inclusive range. For example, emojiFlower spans 21 and then 64
     * code points before undefined ones are dropped.
     */
    public static String[] emojiSmiley = getNames(0x1f600, 0x1f64f);

    public static String[] emojiFlower = getNames(0x1f330, 0x1f344, 0x1f400, 0x1f43f);

    public static String[] emojiBell = getNames(0x1f380, 0x1f3ca, 0x1f4ba, 0x1f4fc);

    public static String[] emojiCar = getNames(0x1f680, 0x1f6c5);

    public static String[] emojiOther = getNames(0x1f191, 0x1f19a, 0x1f500, 0x1f53d);

    private static Set<String> emojiNames;

    /**
     * Decoded images by name. An entry is added only once its file exists, and it is then kept for
     * the life of the process.
     */
    private static final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

    /**
     * Arguments must come as start and end pairs, both inclusive.
     */
    private static String[] getNames(int... ranges) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < ranges.length; i += 2) {
            for (int codePoint = ranges[i]; codePoint <= ranges[i + 1]; codePoint++) {
                if (Character.isDefined(codePoint)) {
                    // Integer.toHexString gives lower-case digits without leading zeros, so
                    // 0x1f600 becomes "1f600", the stem of the image file name.
                    names.add(Integer.toHexString(codePoint));
                }
            }
        }
        return names.toArray(new String[0]);
    }

    private static String[] getSmileyNames() {
        String[] names = new String[SMILEY_TEXTS.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = SMILEY_TEXTS[i][0];
        }
        return names;
    }

    /**
     * Synchronized so the set is built only once, even if two threads make the first call
     * together; later calls only read it.
     */
    private static synchronized boolean isEmoji(String name) {
        if (emojiNames == null) {
            emojiNames = new HashSet<String>();
            // The smiley names need no entry of their own, because they all lie inside the
            // emojiSmiley range.
            for (String[] category : new String[][] {emojiSmiley, emojiFlower, emojiBell, emojiCar, emojiOther}) {
                for (String emojiName : category) {
                    emojiNames.add(emojiName);
                }
            }
        }
        return emojiNames.contains(name);
    }

    public static SpannableStringBuilder addEmojiSpans(Context context, CharSequence text) {
        return addEmojiSpans(context, text, 0);
    }

    /**
     * Draws every emoji of the text whose image is downloaded as that image, one line high
     * (lineSpacing pixels are added to the size of the text). A null text answers null.
     */
    public static SpannableStringBuilder addEmojiSpans(Context context, CharSequence text, int lineSpacing) {
        if (text == null) {
            return null;
        }
        // A SpannableStringBuilder passed in is changed in place and returned; any other text is
        // copied first.
        SpannableStringBuilder builder = text instanceof SpannableStringBuilder ? (SpannableStringBuilder) text : new SpannableStringBuilder(text);
        // 20sp converted to pixels plus lineSpacing. For example, at a scaled density of 2, 20sp
        // is 40px, so a lineSpacing of 4 gives 44px squares.
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, context.getResources().getDisplayMetrics()) + lineSpacing;

        // Stepping by the code point's char count keeps surrogate pairs together, so an emoji two
        // chars long gets one span covering both chars.
        for (int i = 0; i < builder.length(); ) {
            int codePoint = Character.codePointAt(builder, i);
            int end = i + Character.charCount(codePoint);
            String name = Integer.toHexString(codePoint);

            if (isEmoji(name)) {
                Bitmap bitmap = getBitmap(name);
                // An emoji whose image is not downloaded stays a plain character.
                if (bitmap != null) {
                    BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
                    drawable.setBounds(0, 0, size, size);
                    builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), i, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            i = end;
        }
        return builder;
    }

    private static Bitmap getBitmap(String name) {
        synchronized (bitmaps) {
            if (!bitmaps.containsKey(name)) {
                File file = new File(EMOJI_FOLDER, name + ".png");
                // not cached while missing: the pack may be downloaded later
                if (file.exists()) {
                    bitmaps.put(name, BitmapFactory.decodeFile(file.getPath()));
                }
            }
            return bitmaps.get(name);
        }
    }

    /**
     * The image name of an emoji given as text, or null if the text is no known emoji.
     */
    public static String getEmojiName(Context context, String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        // Only the first code point is read, so longer text starting with U+1F600 still gives
        // "1f600".
        String name = Integer.toHexString(text.codePointAt(0));
        return isEmoji(name) ? name : null;
    }

    /**
     * The text of the emoji with the given image name, or null for a name that is no emoji.
     */
    public static String getEmojiText(Context context, String name) {
        if (!isEmoji(name)) {
            return null;
        }
        // Reverses getEmojiName: the hex name is parsed back to a code point and written as one or
        // two chars. The isEmoji check above guarantees the parse cannot fail.
        return new String(Character.toChars(Integer.parseInt(name, 16)));
    }

    /**
     * Linear search over the fourteen pairs; a name that is no smiley gives null.
     */
    public static String getSmileyText(Context context, String name) {
        for (String[] smiley : SMILEY_TEXTS) {
            if (smiley[0].equals(name)) {
                return smiley[1];
            }
        }
        return null;
    }
}
