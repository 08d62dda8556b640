/*
 * Typed LocalBinder that only accepts an Android Service, which it keeps through the inherited
 * weak serviceRef.
 */
package com.daldaro;

import android.app.Service;

public class ServiceBinder<T extends Service> extends LocalBinder {
    ServiceBinder(T service) {
        super(service);
    }
}
