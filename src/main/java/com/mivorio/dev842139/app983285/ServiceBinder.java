package com.mivorio.dev842139.app983285;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * What a service hands to the screens that bind it: a weak reference to itself, so a binder kept
 * by the system does not keep the service alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(T service) {
		serviceRef = new WeakReference<>(service);
	}
}
