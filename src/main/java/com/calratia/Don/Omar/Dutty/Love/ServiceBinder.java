/*
 * Holds the service weakly, so the binder does not keep it alive, and get() may return null once
 * the service is collected.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind; the bound screen takes the service from it.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
