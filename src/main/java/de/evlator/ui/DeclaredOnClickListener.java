/*
 * Resolves the handler lazily on the first click by reflection and caches the method together with
 * the context it was found on. Later clicks invoke it directly.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import de.evlator.engine.util.Log;

import java.lang.reflect.Method;

/**
 * Calls the public method of the given name, taking the clicked View, on the view's context or
 * the first context it wraps that has such a method; this is what android:onClick declares.
 */
public class DeclaredOnClickListener implements View.OnClickListener {

	private final View host;
	private final String methodName;
	private Method method;
	private Context methodContext;

	public DeclaredOnClickListener(final View host, final String methodName) {
		this.host = host;
		this.methodName = methodName;
	}

	@Override
	public void onClick(final View v) {
		if (method == null) {
			// Walks from the view's context through each ContextWrapper's base context until a
			// class has a public name(View) method. getMethod also finds inherited public methods.
			for (Context context = host.getContext(); context != null;
			        context = context instanceof ContextWrapper ? ((ContextWrapper) context).getBaseContext() : null) {
				try {
					method = context.getClass().getMethod(methodName, View.class);
					methodContext = context;
					break;
				} catch (NoSuchMethodException e) {
					// try the wrapped context
				}
			}
			if (method == null) {
				// When no context has the method, nothing is cached, so each later click repeats
				// the search and logs again.
				Log.e(this, "no method " + methodName + "(View) in the context of the view " + host.getId());
				return;
			}
		}

		try {
			method.invoke(methodContext, v);
		} catch (Exception e) {
			// Exceptions thrown by the handler, which reflection wraps, and access errors are
			// logged, not rethrown.
			Log.e(this, ".onClick(...) - " + methodName, e);
		}
	}

}
