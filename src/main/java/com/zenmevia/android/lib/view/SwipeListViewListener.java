/*
 * Callback contract for a swipeable list. Implementers hear about rows opening and closing with
 * their direction, drag moves, clicks on a row's front or back view, dismissals, reaching the
 * first or last item, animation counts and choice mode changes. They also return a swipe mode for
 * each row.
 */
package com.zenmevia.android.lib.view;

public interface SwipeListViewListener {

    void onOpened(int position, boolean toRight);
    
    void onClosed(int position, boolean fromRight);
    
    void onListChanged();
    
    void onMove(int position, float x);
    
    void onStartOpen(int position, int action, boolean right);

    void onStartClose(int position, boolean right);
    
    void onClickFrontView(int position);
    
    void onClickBackView(int position);
    
    void onDismiss(int[] reverseSortedPositions);
    
    void onFirstListItem();
    
    void onLastListItem();
    
    void onAnimationStarted(int animatedCount);
    
    void onAnimationFinished(int remainingAnimations);

    int onChangeSwipeMode(int position);
    
    void onChoiceChanged(int position, boolean selected);
    
    void onChoiceStarted();
    
    void onChoiceEnded();
}
