package fr.hk.cat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so a client cannot keep
 * a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {

	/**
	 * get() answers null once the service has been collected, so callers must check it.
	 */
	final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		serviceReference = new WeakReference<>(service);
	}
}
