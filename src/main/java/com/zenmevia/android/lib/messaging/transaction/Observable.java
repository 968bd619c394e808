/*
 * Keeps a list of Observer objects guarded by the list's own monitor; a subclass calls
 * notifyObservers to pass itself to the update method of each observer.
 */
package com.zenmevia.android.lib.messaging.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the observers attached to it and tells each of them when its state changed.
 */
public abstract class Observable
{
    private final List<Observer> observers = new ArrayList<Observer>();

    public void attach(Observer observer)
    {
        synchronized (observers)
        {
            // There is no duplicate check, so an observer attached twice is updated twice, and one
            // detach removes only one of the two entries.
            observers.add(observer);
        }
    }

    public void detach(Observer observer)
    {
        synchronized (observers)
        {
            observers.remove(observer);
        }
    }

    /**
     * Works on a copy, so an observer may detach itself while it is being told.
     */
    public void notifyObservers()
    {
        List<Observer> copy;
        synchronized (observers)
        {
            copy = new ArrayList<Observer>(observers);
        }
        for (Observer observer : copy)
        {
            // Runs outside the lock, so an observer attached during this loop is not updated until
            // the next call.
            observer.update(this);
        }
    }
}
