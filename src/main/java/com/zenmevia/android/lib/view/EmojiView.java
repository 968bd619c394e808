/*
 * Shows a grid of emoji images whose names come from setEmojiNames; each cell is an ImageView
 * tagged with its name and loaded from EmojiParser.EMOJI_FOLDER + "/" + name + ".png". A tap turns
 * the tag into text through EmojiParser and passes it to the listener. The text is smiley text
 * when the grid was given the EmojiParser.smileys array itself. Non-smiley picks are also moved to
 * the front of the recently-used list in AccountPreferences.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.util.EmojiParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class EmojiView extends GridView implements View.OnClickListener
{
    /**
     * Computed once, from the App context's density. At density 2, cells are 64 by 104 pixels with
     * 20 pixels of top and bottom padding.
     */
    private static final float DENSITY = App.getContext().getResources().getDisplayMetrics().density;
    private static final int EMOJI_HEIGHT = (int) (52f * DENSITY);
    private static final int EMOJI_SIZE = (int) (32f * DENSITY);
    private static final int EMOJI_HEIGHT_PADDING = (EMOJI_HEIGHT - EMOJI_SIZE) / 2;
    
    private boolean isSmiley = false;
    
    public EmojiView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    private final class GridAdapter extends BaseAdapter
    {
        final ArrayList<String> emojis;
        
        private GridAdapter(String[] content) {
            this.emojis = new ArrayList<String>(Arrays.asList(content));
        }
        
        @Override
        public int getCount() {
            return emojis.size();
        }
        
        @Override
        public String getItem(int index) {
            return emojis.get(index);
        }
        
        @Override
        public long getItemId(int index) {
            return index;
        }
        
        /**
         * Recycles cells: a recycled view already tagged with this name is returned untouched;
         * otherwise it is retagged and its bitmap reloaded. New cells get this grid as their click
         * listener, so onClick reads the name from the tag.
         */
        @Override
        public View getView(int index, View view, ViewGroup parent) {
            final String name = getItem(index);
            if (view == null) {
                view = new ImageView(parent.getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(EMOJI_SIZE, EMOJI_HEIGHT));
                view.setPadding(0, EMOJI_HEIGHT_PADDING, 0, EMOJI_HEIGHT_PADDING);
                view.setOnClickListener(EmojiView.this);
            }
            else if (view.getTag().equals(name)) {
                return view;
            }
            
            view.setTag(name);
            BitmapDrawable drawable = new BitmapDrawable(EmojiView.this.getResources(), EmojiParser.EMOJI_FOLDER + "/" + name + ".png");
            if (view instanceof ImageView) {
                ((ImageView) view).setImageDrawable(drawable);
            }
            return view;
        }
    }
    
    @Override
    protected void onFinishInflate() {
        setClickable(true);
    }
    
    @Override
    public void onClick(View view)
    {
        String text = null;
        
        // Either lookup may return null, and then the tap is ignored.
        if (isSmiley) {
            text = EmojiParser.getSmileyText(getContext(), view.getTag().toString());
        } else {
            text = EmojiParser.getEmojiText(getContext(), view.getTag().toString());
        }
        
        if (text != null) {
            handleEmojiSelected(text, isSmiley);
        }
    }
    
    private OnEmojiSelectedListener onEmojiSelectedListener = null;

    public void setOnEmojiSelectedListener(OnEmojiSelectedListener onEmojiSelectedListener)
    {
        this.onEmojiSelectedListener = onEmojiSelectedListener;
    }
    
    private void handleEmojiSelected(String featureType, boolean smiley)
    {
        if (onEmojiSelectedListener != null) {
            onEmojiSelectedListener.onEmojiSelected(featureType, smiley);
        }
        
        if (!smiley) {
            AccountPreferences prefs = App.getAccountPreferences();
            String recentlyUsed = prefs.getRecentlyUsedEmojis();
            // Moves featureType to the front and removes its first earlier entry; padding with
            // spaces makes the quoted pattern match whole entries only. For example, "b a c" with
            // pick a: " b a c " becomes " b c ", trimmed to "b c", and "a b c" is stored.
            prefs.setRecentlyUsedEmojis(featureType + " " + (" " + recentlyUsed + " ").replaceFirst(" " + Pattern.quote(featureType) + " ", " ").trim());
        }
    }

    protected interface OnEmojiSelectedListener
    {
        public void onEmojiSelected(String featureType, boolean smiley);
    }

    public void setEmojiNames(String[] emojiNames)
    {
        // Identity comparison: only the EmojiParser.smileys array itself turns smiley mode on, not
        // an array with equal contents.
        this.isSmiley = (emojiNames == EmojiParser.smileys);
        setAdapter(new GridAdapter(emojiNames));
    }
}
