/*
 * Keeps a fade factor set from the latest scroll position and asks the wrapped view to redraw,
 * while touch events are never ignored.
 */
package com.zenmevia.android.lib.view.actioncontent;

import android.view.View;

public class BaseContainerController
{
   private final View view;
   
   private int mFadeFactor = 0;
   
   public BaseContainerController(final View view)
   {
      super();
      
      this.view = view;
   }
   
   public boolean isIgnoringTouchEvents()
   {
      return false;
   }
   
   public void onScroll(final int position)
   {
      mFadeFactor = position;
      view.postInvalidate();
   }
   
   int getFadeFactor()
   {
      return mFadeFactor;
   }
}
