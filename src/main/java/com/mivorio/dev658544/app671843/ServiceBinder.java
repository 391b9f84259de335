/*
 * Holding the service weakly lets it be collected once gone, even while a client keeps the binder,
 * so clients must check get() for null.
 */
package com.mivorio.dev658544.app671843;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service hands to the screens that bind it: the service, weakly held. */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
