package com.zenmevia.android.lib.util;

/**
 * A non-reentrant binary lock. Any thread may unlock it, so a worker thread can release a lock
 * its starter took.
 */
public class Lock {

    private boolean locked = false;

    /**
     * If the wait is interrupted, it returns without taking the lock.
     */
    public synchronized void lock() {
        try {
            while (locked) {
                wait();
            }
            locked = true;
        } catch (InterruptedException e) {
        }
    }

    public synchronized void unlock() {
        locked = false;
        notify();
    }
}
