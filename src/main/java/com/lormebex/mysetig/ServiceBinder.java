/*
 * Binder for a local bound service that lets a client reach the service object through a weak
 * reference, so holding the binder does not keep the service from being collected.
 */
package com.lormebex.mysetig;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client a weak reference to the service instance.
 *
 * @param <T> listener type of the service; the binder itself holds none.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<Service> serviceReference;

	public ServiceBinder(Service service)
	{
		serviceReference = new WeakReference<Service>(service);
	}
}
