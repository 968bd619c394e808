/*
 * Builds the emoji keyboard from a row of tab views, a backspace key and a ViewPager with one page
 * per EmojiTab, each page holding an EmojiView grid. A page change, whether from a swipe or a tab
 * tap, goes through onPageSelected to setSelectedTab. setSelectedTab highlights the tab and stores
 * its tabId in AccountPreferences, and onFinishInflate restores that tab. Emoji picks from any
 * page are forwarded to the Callbacks. A pick outside the Recent tab sets updateRecents, so the
 * Recent page reloads its list when next selected. Page position equals enum ordinal, and tabId is
 * ordinal plus one.
 */
package com.zenmevia.android.lib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.zenmevia.android.lib.App;
import com.zenmevia.android.lib.R;
import com.zenmevia.android.lib.account.AccountPreferences;
import com.zenmevia.android.lib.util.EmojiParser;

import java.util.ArrayList;
import java.util.List;

public class EmojiKeyboardView extends LinearLayout implements View.OnClickListener, EmojiView.OnEmojiSelectedListener
{
    public interface Callbacks
    {
        public void onEmojiSelected(String featureType, boolean smiley);
        public void onBackspaceSelected();
    }
    
    /**
     * Declaration order is the page order. tabId is the value stored as the last tab, and resId is
     * the id of the tab view in the layout.
     */
    public enum EmojiTab
    {
        SMILEY(1, R.id.smileyTab),
        RECENT(2, R.id.recentlyTab),
        EMOJI(3, R.id.emojiTab),
        FLOWER(4, R.id.flowerTab),
        BELL(5, R.id.bellTab),
        CAR(6, R.id.carTab),
        ETC(7, R.id.etcTab);
        
        public final int tabId;
        public final int resId;
        
        private EmojiTab(int tabId, int resId) {
            this.tabId = tabId;
            this.resId = resId;
        }
        
        /**
         * Linear search that returns null for an unknown tabId, such as a stored value outside 1
         * to 7; onFinishInflate checks for that.
         */
        public static EmojiTab from(int tabId)
        {
            for (EmojiTab tab : EmojiTab.values()) {
                if (tabId == tab.tabId) {
                    return tab;
                }
            }
            return null;
        }
    }
    
    private ViewPager viewPager;
    private View backspace = null;
    private View selectedTab = null;
    /**
     * True when an emoji was picked on a tab other than Recent since the Recent page last loaded
     * its names.
     */
    private boolean updateRecents = false;
    private Callbacks callbacks = null;
    
    public EmojiKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns early when the view is already selected; a null view only clears the old selection.
     * For any other view, the matching tab's tabId is saved. A view that matches no tab still
     * becomes selected, but nothing is saved.
     */
    private void setSelectedTab(View view)
    {
        if (view == selectedTab) {
            return;
        }
        
        if (selectedTab != null) {
            selectedTab.setSelected(false);
        }
        
        if (view == null) {
            return;
        }
        
        AccountPreferences accountPreferences = App.getAccountPreferences();
        
        for (EmojiTab tab : EmojiTab.values()) {
            if (tab.resId == view.getId()) {
                accountPreferences.setLastEmojiTab(tab.tabId);
                break;
            }
        }
        
        selectedTab = view;
        updateActiveState();
    }
    
    /**
     * Builds each page on demand and tags it with its tabId, so onPageSelected can find it with
     * findViewWithTag.
     */
    class EmojiPageAdapter extends PagerAdapter
    {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            container.removeView((View) object);
        }
        
        @Override
        public int getCount()
        {
            return EmojiTab.values().length;
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            View view = LayoutInflater.from(EmojiKeyboardView.this.getContext()).inflate(R.layout.emoji_view, container, false);
            
            EmojiView emojiView = (EmojiView) view.findViewById(R.id.emojis);
            // Going from position to tabId and back to the enum yields the same constant as
            // values()[position].
            updateNamesForView(EmojiTab.from(EmojiTab.values()[position].tabId), emojiView);
            emojiView.setOnEmojiSelectedListener(EmojiKeyboardView.this);
            view.setTag(Integer.valueOf(EmojiTab.values()[position].tabId));
            container.addView(view);
            return view;
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }
    }
    
    /**
     * The fixed tabs take a name array from EmojiParser. RECENT builds its array from the
     * space-separated recently-used string, keeping only the names for which
     * EmojiParser.getEmojiName returns non-null, so a null string gives an empty grid.
     */
    private void updateNamesForView(EmojiTab tab, EmojiView emojiView)
    {
        switch (tab)
        {
            case EMOJI: emojiView.setEmojiNames(EmojiParser.emojiSmiley); break;
            case FLOWER: emojiView.setEmojiNames(EmojiParser.emojiFlower); break;
            case BELL: emojiView.setEmojiNames(EmojiParser.emojiBell); break;
            case CAR: emojiView.setEmojiNames(EmojiParser.emojiCar); break;
            case ETC: emojiView.setEmojiNames(EmojiParser.emojiOther); break;
            case RECENT:
                String emojiAllNames = App.getAccountPreferences().getRecentlyUsedEmojis();
                
                List<String> emojiNames = new ArrayList<String>();
                String[] emojiName = null;
                Context context = EmojiKeyboardView.this.getContext();
                
                if (emojiAllNames != null) {
                    // Entries keep their stored order, most recent first, as EmojiView writes
                    // them; for example, "b a" gives the names for b, then a.
                    emojiName = emojiAllNames.split(" ");
                    for (String aEmojiName : emojiName) {
                        String fileName = EmojiParser.getEmojiName(context, aEmojiName);
                        if (fileName != null) {
                            emojiNames.add(fileName);
                        }
                    }
                }
                
                emojiName = new String[emojiNames.size()];
                int counter = 0;
                
                for (String emojiFile : emojiNames) {
                    emojiName[counter++] = emojiFile;
                }
                
                emojiView.setEmojiNames(emojiName);
                // Clearing the flag here means the Recent page is reloaded on selection only after
                // a pick on another tab.
                updateRecents = false;
                break;
            // Passing the EmojiParser.smileys array itself lets EmojiView detect smiley mode by
            // identity.
            case SMILEY: emojiView.setEmojiNames(EmojiParser.smileys); break;
        }
    }

    @Override
    public void onClick(View view)
    {
        // Tab views are recognised by holding a tabIcon child. A tap only changes the page; the
        // highlight and the saved tab follow from onPageSelected when the page actually changes.
        if (view.equals(backspace)) {
            if (callbacks != null) {
                callbacks.onBackspaceSelected();
            }
        }
        else if (view.findViewById(R.id.tabIcon) != null) {
            for (EmojiTab tab : EmojiTab.values()) {
                if (tab.resId == view.getId()) {
                    // Page position is the enum ordinal.
                    viewPager.setCurrentItem(EmojiTab.from(tab.tabId).ordinal());                    
                    return;
                }
            }
        }
    }

    /**
     * Forwards the pick first, then marks Recent stale. A pick made on the Recent page leaves that
     * grid as it is.
     */
    @Override
    public void onEmojiSelected(String featureType, boolean smiley)
    {
        if (callbacks != null) {
            callbacks.onEmojiSelected(featureType, smiley);
        }
        
        EmojiTab currentTab = EmojiTab.values()[viewPager.getCurrentItem()];
        if (currentTab != EmojiTab.RECENT) {
            updateRecents = true;
        } 
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        
        final View smileyTabView = findViewById(R.id.smileyTab);
        final View recentTabView = findViewById(R.id.recentlyTab);
        final View emojiTabView = findViewById(R.id.emojiTab);
        final View flowerTabView = findViewById(R.id.flowerTab);
        final View bellTabView = findViewById(R.id.bellTab);
        final View carTabView = findViewById(R.id.carTab);
        final View etcTabView = findViewById(R.id.etcTab);
        
        backspace = findViewById(R.id.backspace);
        
        smileyTabView.setOnClickListener(this);
        recentTabView.setOnClickListener(this);
        emojiTabView.setOnClickListener(this);
        flowerTabView.setOnClickListener(this);
        bellTabView.setOnClickListener(this);
        carTabView.setOnClickListener(this);
        etcTabView.setOnClickListener(this);
        backspace.setOnClickListener(this);
        
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new EmojiPageAdapter());
        // Only neighbouring pages are kept; others are destroyed and rebuilt by instantiateItem,
        // which also reloads Recent's names.
        viewPager.setOffscreenPageLimit(1);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrollStateChanged(int state)
            {
            }
            
            @Override
            public void onPageScrolled(int position, float arg1, int arg2)
            {
            }
            
            @Override
            public void onPageSelected(int position)
            {
                EmojiTab currentTab = EmojiTab.values()[position];
                EmojiTab targetTab = EmojiTab.from(currentTab.tabId);
                View newTab = findViewById(targetTab.resId);
                EmojiKeyboardView.this.setSelectedTab(newTab);
                
                View targetView = viewPager.findViewWithTag(Integer.valueOf(targetTab.tabId));
                if (targetView != null) {
                    targetView.scrollTo(0, 0);
                    
                    if (targetView.getTag().equals(Integer.valueOf(EmojiTab.RECENT.tabId)) && updateRecents) {
                        EmojiView emojiView = (EmojiView) targetView.findViewById(R.id.emojis);
                        if (emojiView != null) {
                            EmojiKeyboardView.this.updateNamesForView(EmojiTab.from(EmojiTab.RECENT.tabId), emojiView);
                        }
                    }
                }
            }
        });
        
        // setSelectedTab is called directly because setCurrentItem causes no page change when the
        // stored tab is already the current page, such as page 0.
        int lastTab = App.getAccountPreferences().getLastEmojiTab();
        EmojiTab tab = EmojiTab.from(lastTab);
        if (tab != null) {
            viewPager.setCurrentItem(EmojiTab.from(lastTab).ordinal());
            setSelectedTab(findViewById(tab.resId));
        }
    }
    
    public void setCallbacks(Callbacks callbacks)
    {
        this.callbacks = callbacks;
    }
    
    /**
     * Fades each tab icon over 200 ms, to full opacity for the selected tab and half for the
     * others, skipping icons already at their target. Does nothing before any tab is selected; the
     * container calls it again each time the popup is shown or moved.
     */
    public void updateActiveState()
    {
        if (selectedTab == null) {
            return;
        }
        
        for (EmojiTab tab : EmojiTab.values()) {
            float alpha = (tab.resId == selectedTab.getId()) ? 1f : 0.5f;
            
            View imageView = findViewById(tab.resId).findViewById(R.id.tabIcon);
            if (imageView.getAlpha() != alpha) {
                imageView.animate().alpha(alpha).setDuration(200).start();
            }
        }
        
        selectedTab.setSelected(true);
    }
}
