package com.melrefen.tusa;

import android.os.Binder;

/** The Binder a local service returns from onBind; it hands the bound service to the client. */
public class ServiceBinder<S> extends Binder {
    private final S service;

    public ServiceBinder(final S service) {
        this.service = service;
    }

    public S getService() {
        return service;
    }
}
