package com.mivorio.dev842139.app983285;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind. It holds the service weakly, so a client may
 * get null from serviceRef.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
