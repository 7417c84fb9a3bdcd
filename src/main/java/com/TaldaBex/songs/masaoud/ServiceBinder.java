/*
 * Lets a client bound in the same process cast the returned Binder and call the service object
 * directly. The held reference is the live service, as the tests use with AudioCacheService.
 */
package com.TaldaBex.songs.masaoud;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind, handing the service itself to a bound client in
 * this process.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
