package de.evlator.engine.internal;

import android.animation.ValueAnimator;
import android.view.View;

import de.evlator.engine.util.Array;

/**
 * Pooled, reused event holding animators that start together on finish; obtain and finish share
 * one lock.
 */
final class EventObject {

	private static final Object poolMutex = new Object();
	private static EventObject pool;

	private EventObject next;

	private boolean pooled;

	private AbstractEngineView engineView;

	private Array<ValueAnimator> animators;

	static EventObject obtain(View view) {
		final EventObject event;
		synchronized (poolMutex) {
			if (pool != null) {
				event = pool;
				pool = event.next;
				event.next = null;
				event.pooled = false;
			} else {
				event = new EventObject();
			}
		}
		// The engine view is looked up again on every obtain because finish clears it.
		event.engineView = AbstractEngineView.findEngineView(view);
		return event;
	}

	private EventObject() {
	}

	AbstractEngineView getEngineView() {
		return engineView;
	}

	void push(ValueAnimator animator) {
		if (animators == null) {
			animators = new Array<ValueAnimator>();
		}
		animators.push(animator);
	}

	void finish() {
		if (animators != null) {
			// Animators start in reverse push order.
			for (int i = animators.size() - 1; i >= 0; --i) {
				animators.get(i).start();
			}
			animators.clear();
		}
		engineView = null;
		synchronized (poolMutex) {
			// The pooled flag means the object is already in the pool, so it is not added twice.
			// This holds for the last pooled object too, whose next is null.
			if (!pooled) {
				next = pool;
				pool = this;
				pooled = true;
			}
		}
	}
}
