/*
 * Hands the object given to the constructor to any client in the same process that binds. The
 * client casts the IBinder from onBind to LocalBinder<T> and calls getService(), as
 * AudioCacheServiceTest does.
 */
package com.RalvaLix.dirchihaja;

import android.os.Binder;

/**
 A binder for clients in the same process that hands back the object it holds.
 @param <T> Type of the object held.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;

	/**
	 Constructor.
	 @param service Object to hand to the clients that bind.
	 */
	public LocalBinder(T service)
	{
		this.service = service;
	}

	/**
	 Return the object held by this binder.
	 @return the object given to the constructor.
	 */
	public T getService()
	{
		return service;
	}
}
