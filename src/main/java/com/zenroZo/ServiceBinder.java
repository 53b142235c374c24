/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * object alive; serviceRef.get() may return null.
 */
package com.zenroZo;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by the app's services: it hands the bound service back to its clients.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
