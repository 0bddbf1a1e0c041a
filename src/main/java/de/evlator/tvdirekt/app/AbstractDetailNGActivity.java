package de.evlator.tvdirekt.app;

import android.view.View;
import android.widget.AdapterView;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.model.broadcast.BroadcastDataNG;
import de.evlator.gong.model.broadcast.BroadcastFactoryNG;
import de.evlator.gong.model.broadcast.BroadcastNG;
import de.evlator.gong.model.broadcast.IBroadcastDataNGListener;
import de.evlator.tvdirekt.model.AbstractDetailsNGAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import dalvodex.tvdirekt.R;

/**
 * Detail screen fed by a BroadcastDataNG listener; every data event triggers a refresh.
 */
abstract public class AbstractDetailNGActivity extends AbstractPhoneKlackActivity implements IBroadcastDataNGListener
{
	static String EXTRA_DETAILS_ID = "id";

	// request code range start code.
	private static final int REQUEST_CODE_FIRST = 5;
	// request code range end (inclusive)
	static final int REQUEST_CODE_LAST = 5;

	private Runnable mHideText;
	private boolean aLoading;

	private long aId;
	protected BroadcastDataNG aData;
	private boolean aDataNew;
	protected AbstractDetailsNGAdapter aAdapter;

	public AbstractDetailNGActivity()
	{
		aId = -1L;
	}

	/**
	 * Swaps the listener from the old data object to the new one and marks new data so onRefresh
	 * rebuilds the adapter; the same id and data is a no-op.
	 */
	protected void setData(long id, BroadcastDataNG data)
	{
		if (aData == data && aId == id)
		{
			return;
		}

		// Altes Objekt behandeln.
		if (aData != null)
		{
			aData.removeListener(this);
		}

		aId = id;
		aData = data;

		// Ggf. neues Objekt behandeln.
		if (aData != null)
		{
			aData.addListener(this);

			aDataNew = true;
		}
		else
		{
			aDataNew = false;
		}
	}

	public void onDetailPageSelected(AdapterView<?> parent, View view, int position, long id)
	{
		// Only a real selection updates the remembered id, so an invalid row cannot overwrite it.
		if (position != -1 && id != (long)AdapterView.INVALID_ROW_ID)
		{
			// Die aktuelle ID merken und im Intent ablegen.
			getIntent().putExtra(EXTRA_DETAILS_ID, aId = id);
		}

		bumpPosition(parent);
	}

	protected void bumpPosition(AdapterView<?> parent)
	{
		final View tvPlanerButton = findViewById(R.id.navigation_button_tvplaner);
		final long selectedId = parent.getSelectedItemId();

		// Type 5 is treated as complete from the start, so its position text is shown at once.
		if (aData != null && aData.rowCount != aData.done && aData.type != 5)
		{
			// Solange die Liste noch nicht vollständig geladen ist, löschen wir den Inhalt der Informationszeile.
			setSecondaryTitle(null);
		}
		else if (selectedId != (long)AdapterView.INVALID_ROW_ID)
		{
			setSecondaryTitle((parent.getSelectedItemPosition() + 1) + " / " + parent.getCount());
		}

		if (selectedId != (long)AdapterView.INVALID_ROW_ID)
		{
			// The button is shown only when the selected page already holds a broadcast; otherwise
			// it is hidden.
			final AbstractDetailsNGAdapter.AbstractDetailHolder holder = aAdapter.getDetailHolder(parent.getSelectedView());

			if (holder != null && holder.getBroadcast() != null)
			{
				// Wenn wir einen Watch Item gespeichert haben, dann den "TV Planen" Button als "remember" Button darstellen.
				tvPlanerButton.setSelected(WatchItemManager.hasItem(selectedId));
				tvPlanerButton.setVisibility(View.VISIBLE);

				return;
			}
		}

		// Ansonsten verbergen wir den Button.
		tvPlanerButton.setVisibility(View.GONE);
	}

	protected abstract void onRefreshData();

	@SuppressWarnings("unchecked")
	@Override
	public final void onRefresh()
	{
		super.onRefresh();

		onRefreshData();

		final AdapterView<AbstractDetailsNGAdapter> adapterView = (AdapterView<AbstractDetailsNGAdapter>)ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

		// Wenn wir eine Liste zu holen haben, Enqueue machen.
		if (aData != null && aData.type != 5)
		{
			BroadcastFactoryNG.enqueue(aData);
		}

		if (adapterView != null)
		{
			if (aData != null && aDataNew)
			{
				long[] ids = aData.getBroadcastIds();
				int selection = -1;

				if (aId != -1)
				{
					int i = 0;

					for (; i < ids.length; i++)
					{
						if (ids[i] == aId)
						{
							selection = i;

							break;
						}
					}

					// Sollten wir die ID nicht finden, dann muss es sich um eine valide ID handeln, also fügen wir diese Vorne an.
					if (i == ids.length)
					{
						// Wir erweitern unsere Liste um die ID und setzen die ID an die erste Stelle.
						ids = Helper.resizeFromRight(ids, ids.length + 1);
						ids[0] = aId;
						selection = 0;
					}
				}

				if (aAdapter != null)
				{
					aAdapter.setItems(ids);

					if (selection >= 0 && ids.length > selection)
					{
						adapterView.setSelection(selection);
					}
				}
				else
				{
					adapterView.setAdapter(aAdapter = createDetailsAdapter(ids));

					if (selection >= 0 && ids.length > selection)
					{
						adapterView.setSelection(selection);
					}
				}

				// Sind die Daten komplett geladen oder handelt es sich um nur einen Datensatz, dann kommen keine neuen Items mehr.
				if (aData.rowCount == aData.done || aData.type == 5)
				{
					aDataNew = false;
				}
			}
			else if (aId != -1 && aAdapter == null)
			{
				adapterView.setAdapter(aAdapter = createDetailsAdapter(aId));
			}

			bumpPosition(adapterView);
		}
	}

	protected abstract AbstractDetailsNGAdapter createDetailsAdapter(long... ids);

	/**
	 * Klick Funktion für den "Merken" Button.
	 */
	public void onTVPlanerClicked(View view)
	{
		if (testRememberUsable())
		{
			final AdapterView<?> adapterView = (AdapterView<?>)ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

			if (adapterView != null)
			{
				final AbstractDetailsNGAdapter.AbstractDetailHolder holder = aAdapter.getDetailHolder(adapterView.getSelectedView());

				if (holder != null)
				{
					final BroadcastNG broadcast = holder.getBroadcast();

					if (broadcast != null)
					{
						onBroadcastRemember(broadcast);
					}
				}
			}
		}
	}

	@Override
	public void onBroadcastDataStart(BroadcastDataNG data)
	{
		doRefresh();
	}

	@Override
	public void onBroadcastDataUpdate(BroadcastDataNG data)
	{
		doRefresh();
	}

	@Override
	public void onBroadcastDataFailed(BroadcastDataNG data, String error, int progress)
	{
		doRefresh();
	}

	@Override
	public void onBroadcastDataDone(BroadcastDataNG data)
	{
		doRefresh();
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		if (aData != null)
		{
			aData.strengthen();
		}
	}

	@Override
	protected void onStop()
	{
		// The data is dequeued and weakened while stopped; onStart strengthens it again.
		if (aData != null)
		{
			BroadcastFactoryNG.remove(aData);
			aData.weaken();
		}

		super.onStop();
	}

	@Override
	protected void onResume()
	{
		// Refreshes pages on return, for example after the watch list changed elsewhere.
		if (aAdapter != null)
		{
			aAdapter.notifyDataSetChanged();
		}

		super.onResume();
	}
}
