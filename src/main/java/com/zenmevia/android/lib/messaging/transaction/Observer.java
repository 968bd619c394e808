/*
 * Callback contract whose single method receives the Observable passed by the caller.
 */
package com.zenmevia.android.lib.messaging.transaction;

public interface Observer
{
  public void update(Observable observable);
}
