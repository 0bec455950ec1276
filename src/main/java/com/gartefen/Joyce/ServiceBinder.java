/*
 * Lets a client in the same process reach the service object itself through getService after
 * binding.
 */
package com.gartefen.Joyce;

import android.os.Binder;

/** Local binder that hands the bound service itself to the client. */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
