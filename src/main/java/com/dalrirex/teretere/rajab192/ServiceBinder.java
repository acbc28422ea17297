package com.dalrirex.teretere.rajab192;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that the services hand to their clients: it keeps only a weak reference to the service,
 * so a client may find the reference empty once the service is gone.
 */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
