/*
 * One-way volatile flag: once cancel() is called, isCancelled() stays true on every thread.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Set from another thread to stop a running cache load.
 */
public class CancelFlag {
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
