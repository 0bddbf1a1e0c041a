/*
 * Builds text-only rows for items without images. getView inflates a row layout chosen by device
 * type, writes the item's clean name into the title view and tags the row with its item.
 * getDropDownView defers to the base class on tablets and on phones reuses getView with a
 * drop-down layout.
 */
package de.evlator.tvdirekt.model.session;

import android.database.DataSetObservable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.gong.app.AbstractApplication;
import de.evlator.gong.model.AbstractItem;
import de.evlator.gong.model.session.AbstractItemAdapter;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

/** Abstract adapter for items without images */
abstract class AbstractItemAdapterImpl<T extends AbstractItem<?>> extends AbstractItemAdapter<T> {

	/**
	 * <p>
	 * Constructor for AbstractItemAdapterImpl.
	 * </p>
	 * 
	 * @param session a {@link de.evlator.gong.model.session.AbstractSession}
	 *            object.
	 * @param observable a {@link android.database.DataSetObservable} object.
	 */
	AbstractItemAdapterImpl(AbstractSession session, DataSetObservable observable) {
		super(session, observable);
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps the layout it was made with, so the tablet-or-phone choice is made
		// only when a new row is inflated.
		if (convertView == null) {
			if (AbstractApplication.isTabletApp(parent.getContext())) {
				convertView = View.inflate(parent.getContext(), R.layout.dropdownitem, null);
			}
			else {
				convertView = View.inflate(parent.getContext(), R.layout.item, null);
			}
		}
		T item = getItem(position);
		View subView = convertView.findViewById(de.gong.base.R.id.item_title);
		if (subView instanceof TextView) {
			((TextView)subView).setText(Helper.selectNotNull(new String[] { item.getNameClean(), "" }));
		}
		// Storing the item as the row's plain tag lets code that holds only the view find which
		// item it shows.
		convertView.setTag(item);
		return convertView;
	}

	/** {@inheritDoc} */
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (AbstractApplication.isTabletApp(parent.getContext())) {
			return super.getDropDownView(position, convertView, parent);
		}
		// On phones a missing row is inflated from the drop-down layout before calling getView,
		// because getView would otherwise pick the regular row layout.
		return getView(position, convertView != null ? convertView : View.inflate(parent.getContext(), R.layout.dropdownitem, null), parent);
	}

	/** {@inheritDoc} */
	@Override
	public Session getSession() {
		return (Session)super.getSession();
	}

}
