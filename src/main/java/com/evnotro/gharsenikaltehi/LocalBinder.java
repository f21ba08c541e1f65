package com.evnotro.gharsenikaltehi;

import android.os.Binder;

/**
 * The binder that a local service returns from onBind: it hands the service itself to its
 * client.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
