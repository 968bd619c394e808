/*
 * Carries the state of one picker image between the gallery's data and its views: the media store
 * id, the full image and thumbnail paths, the selection flag and the selection order, plus UI
 * bookkeeping. Every field is a plain mutable value with no checks, so keeping count consistent
 * with selected is left to the caller.
 */
package com.zenmevia.android.lib.gallery;

import android.view.View;

/**
 * One image of the gallery picker: its media store id and paths, whether it is selected and its
 * number in the order of selection, the row view showing it while selected, and whether its
 * image is fading in.
 */
public class CustomGalleryItem {

    private long id;

    private String imagePath;

    private String thumbnailPath;

    /**
     * Position in the selection order; nothing here resets it when selected becomes false.
     */
    private int count;

    private boolean selected;

    private boolean animationActive;

    /**
     * Held only as a reference: setting it attaches or detaches nothing, and the item keeps the
     * view reachable for as long as the item itself is reachable.
     */
    private View view;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isAnimationActive() {
        return animationActive;
    }

    public void setAnimationActive(boolean animationActive) {
        this.animationActive = animationActive;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }
}
