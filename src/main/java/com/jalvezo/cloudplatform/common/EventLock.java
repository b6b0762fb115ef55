/*
 * A flag that blocks an event and is cleared after a delay, after which the handler gets an empty
 * message with the stored what code.
 */
package com.jalvezo.cloudplatform.common;

import android.os.SystemClock;

import com.jalvezo.cloudplatform.ui.xwhHandle;

public class EventLock
{
    private boolean locked = false;
    private int what;
    private xwhHandle handler;

    public EventLock(int what, xwhHandle handler)
    {
        this.what = what;
        this.handler = handler;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public synchronized void releaseLock(final int time)
    {
        // The sleep runs on a new thread, so releaseLock returns at once. synchronized covers only
        // starting that thread, not clearing the flag.
        new Thread()
        {
            @Override
            public void run() {
                SystemClock.sleep(time);
                locked = false;
                handler.sendEmptyMessage(what);
                super.run();
            }
        }.start();
    }
}
