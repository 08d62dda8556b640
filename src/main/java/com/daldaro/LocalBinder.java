/*
 * Gives same-process clients a way back to the service object while holding it only weakly.
 * serviceRef.get() therefore returns null once the service has been collected.
 */
package com.daldaro;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to clients in this process; they reach the service through serviceRef.
 */
public class LocalBinder extends Binder {
    final WeakReference<Object> serviceRef;

    LocalBinder(Object service) {
        serviceRef = new WeakReference<Object>(service);
    }
}
