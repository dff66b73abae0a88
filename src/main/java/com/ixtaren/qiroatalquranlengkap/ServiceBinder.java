package com.ixtaren.qiroatalquranlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder that a local service returns from onBind: it hands the bound client the service itself. */
public class ServiceBinder<T> extends Binder {

	public final WeakReference<T> serviceReference;

	public ServiceBinder(T service) {
		// Weak, so a client still holding the binder doesn't keep the service alive; get() returns
		// null once it is gone.
		serviceReference = new WeakReference<T>(service);
	}
}
