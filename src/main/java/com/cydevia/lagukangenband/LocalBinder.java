package com.cydevia.lagukangenband;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for clients in this process: it hands them the service itself.
 */
public class LocalBinder<S> extends Binder {
    /** Weak, so a binder kept by the system does not keep a destroyed service alive. */
    public final WeakReference<S> reference;

    public LocalBinder(S service) {
        this.reference = new WeakReference<>(service);
    }
}
