/*
 * Narrows AbstractItemAdapter to items with images; counting, lookup and forwarding session
 * changes all come from AbstractItemAdapter unchanged.
 */
package de.evlator.gong.model.session;

import android.database.DataSetObservable;

import de.evlator.gong.model.AbstractImageItem;

/** An adapter over session items with images. */
public abstract class AbstractImageItemAdapter<T extends AbstractImageItem<?>> extends AbstractItemAdapter<T> {

	protected AbstractImageItemAdapter(final AbstractSession pSession, final DataSetObservable pObservable) {
		super(pSession, pObservable);
	}
}
