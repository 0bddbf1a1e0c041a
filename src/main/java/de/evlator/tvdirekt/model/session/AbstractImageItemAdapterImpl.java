package de.evlator.tvdirekt.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.gong.model.AbstractImageItem;
import de.evlator.gong.model.session.AbstractImageItemAdapter;
import de.evlator.gong.model.session.AbstractSession;

/** Abstract adapter for items with images */
abstract class AbstractImageItemAdapterImpl<T extends AbstractImageItem<T>> extends AbstractImageItemAdapter<T> {

	/**
	 * <p>
	 * Constructor for AbstractImageItemAdapterImpl.
	 * </p>
	 * 
	 * @param session a {@link de.evlator.gong.model.session.AbstractSession}
	 *            object.
	 * @param observable a {@link android.database.DataSetObservable} object.
	 */
	AbstractImageItemAdapterImpl(AbstractSession session, DataSetObservable observable) {
		super(session, observable);
	}

	/** {@inheritDoc} */
	@Override
	public int getItemPosition(long id) {
		// The id is narrowed to int before the lookup, so ids beyond the int range wrap and will
		// not match their item.
		return AbstractImageItem.findItemPosition((int)id, getItems());
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An image type of -1 is passed when the caller names none; subclasses decide what -1
		// selects.
		return getView(position, convertView, parent, -1);
	}

	/** Creates the item view using the given image type. */
	abstract View getView(int position, View convertView, ViewGroup parent, int imageType);

	/** {@inheritDoc} */
	@Override
	public abstract View getDropDownView(int position, View convertView, ViewGroup parent);

	/** {@inheritDoc} */
	@Override
	public Session getSession() {
		// The cast assumes every adapter here is built with a Session; any other AbstractSession
		// fails with ClassCastException.
		return (Session)super.getSession();
	}

}
