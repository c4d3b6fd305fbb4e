/*
 * Binder for local services; clients read serviceRef and must handle get() returning null once the
 * service is gone.
 */
package com.dravonex.songs.lasthits;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak so a binder kept by a client
 * does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
