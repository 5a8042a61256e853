/*
 * Holds the service only weakly, so reference.get() returns null once nothing else keeps the
 * service alive.
 */
package com.quatalor.musicanova;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands out: its clients reach the service through reference. */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> reference;

    public ServiceBinder(T service)
    {
        reference = new WeakReference<T>(service);
    }
}
