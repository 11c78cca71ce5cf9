package com.solrefen.installation;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A main looper handler that holds its outer instance weakly, so queued messages don't keep a
 * closed activity alive.
 */
public abstract class StaticInnerHandlerWrapper<T> extends Handler {

	private final WeakReference<T> mOuterInstance;

	public StaticInnerHandlerWrapper(T outerInstance) {
		super(Looper.getMainLooper());
		mOuterInstance = new WeakReference<T>(outerInstance);
	}

	/** The outer instance, or null once it has been collected. */
	public T getOuterInstance() {
		return mOuterInstance.get();
	}
}
