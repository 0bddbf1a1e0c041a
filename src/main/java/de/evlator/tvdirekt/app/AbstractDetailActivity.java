package de.evlator.tvdirekt.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import de.evlator.epg.organizer.WatchItemManager;
import de.evlator.gong.app.NetworkDownActivity;
import de.evlator.httpx.HttpClient;
import de.evlator.base.util.StreamUtil;
import de.evlator.tvdirekt.model.AbstractDetailsAdapter;
import de.evlator.tvdirekt.model.session.AbstractHttpClientTask;
import de.evlator.base.ui.widget.ViewPager;
import de.evlator.base.ui.animation.AlphaAnimationUtils;
import de.evlator.base.ui.animation.AnimationAdapter;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.engine.helper.JSONUtils;
import de.evlator.engine.util.Log;

import dalvodex.tvdirekt.R;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

abstract public class AbstractDetailActivity extends AbstractPhoneKlackActivity
{
	static String EXTRA_DETAILS_ID = "id";
	static String EXTRA_DETAILS_STARTTIME = "startTime";
	static String EXTRA_DETAILS_URL = "url";

	static String EXTRA_DETAILS_CACHE_URL = "_url";
	static String EXTRA_DETAILS_CACHE_IDS = "_ids";
	static String EXTRA_DETAILS_CACHE_STARTTIMES = "_startTimes";

	// request code range start code.
	private static final int REQUEST_CODE_FIRST = 5;
	// request code range end (inclusive)
	static final int REQUEST_CODE_LAST = 5;

	private Handler mHandler;
	private Runnable mHideText;
	private boolean mLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mHandler = new Handler();

		mHideText = new Runnable()
		{
			@Override
			public void run()
			{
				final View pageText = findViewById(R.id.klack_page_text);

				AlphaAnimationUtils.fadeOut(pageText, new AnimationAdapter()
				{
					@Override
					public void onAnimationEnd(Animation animation)
					{
						pageText.setVisibility(View.GONE);
					}
				});
			}
		};
	}

	public void onDetailPageSelected(AdapterView<?> parent, View view, int position, long id)
	{
		final Intent intent = getIntent();

		intent.putExtra(EXTRA_DETAILS_ID, id);

		onShowText(mLoading);
	}

	@Override
	public void onRefresh()
	{
		super.onRefresh();

		AbstractDetailsAdapter adapter = null;

		AdapterView<Adapter> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);
		final Intent intent = getIntent();
		final long id = intent.getLongExtra(EXTRA_DETAILS_ID, -1);
		final int startTime = intent.getIntExtra(EXTRA_DETAILS_STARTTIME, -1);
		long[] ids = intent.getLongArrayExtra(EXTRA_DETAILS_CACHE_IDS);

		// A new URL invalidates the cached id list and start times; clearing them here forces a
		// fresh download below instead of showing the list of the previous URL.
		if (intent.hasExtra(EXTRA_DETAILS_URL) && !intent.getStringExtra(EXTRA_DETAILS_URL).equals(intent.getStringExtra(EXTRA_DETAILS_CACHE_URL)))
		{
			intent.removeExtra(EXTRA_DETAILS_CACHE_URL);
			intent.removeExtra(EXTRA_DETAILS_CACHE_IDS);
			intent.removeExtra(EXTRA_DETAILS_CACHE_STARTTIMES);

			ids = null;
		}

		// StartTime hinzufügen
		if (!intent.hasExtra(EXTRA_DETAILS_CACHE_STARTTIMES) && startTime != -1)
		{
			intent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, new int[] { startTime });
		}

		if (adapterView != null)
		{
			adapter = (AbstractDetailsAdapter)adapterView.getAdapter();

			// Gibt es Rohdaten oder gehen wir von einer URL im Intent aus.
			if (ids == null)
			{
				// Loading is only true while a URL still has to be fetched; it blocks the planner
				// click until the task finishes.
				mLoading = intent.hasExtra(EXTRA_DETAILS_URL);

				if (adapter != null)
				{
					if (id != -1)
					{
						// Es ist eine id gesetzt. --> details anzeigen.
						adapter.setItems(id);
					}
					else
					{
						// Keine id gesetzt. --> leeres flipper zeigen.
						adapter.setItems();
					}
				}
				else // (adapter == null)
				{
					if (id != -1)
					{
						// Es ist eine id gesetzt. --> details anzeigen.
						adapter = createDetailsAdapter(id);
						adapterView.setAdapter(adapter);
					}
					else
					{
						// Keine id gesetzt. --> leeres flipper zeigen.
						adapter = createDetailsAdapter();
						adapterView.setAdapter(adapter);
					}
				}
			}
			else // (ids != null)
			{
				if (adapter != null)
				{
					adapter.setItems(ids);
				}
				else // (adapter == null)
				{
					adapter = createDetailsAdapter(ids);
					adapterView.setAdapter(adapter);
				}
			}

			// Wenn uns ids übergeben wurden, dann sind die entweder gesetzt oder leer gewesen.
			if (ids != null)
			{
				// Ist eine id gesetzt?
				if (id != -1)
				{
					for (int i = 0; i < ids.length; i++)
					{
						if (ids[i] == id)
						{
							if (adapterView.getSelectedItemPosition() != i)
							{
								adapterView.setSelection(i);
							}

							break;
						}
					}
				}
				else if (adapterView.getCount() > 0)
				{
					adapterView.setSelection(0);
				}

				onShowText(false);

				adapter.notifyDataSetChanged();
			}
			// Sind die Details noch nicht von uns geladen?
			else if (ids == null && intent.hasExtra(EXTRA_DETAILS_URL))
			{
				onShowText(true);

				final String url = intent.getStringExtra(EXTRA_DETAILS_URL);

				new ExtraDetailsTask(url, id, startTime, adapterView).execute(3);
			}
			else
			{
				onShowText(false);

				adapter.notifyDataSetChanged();
			}

			// The id extra is written again and the page text refreshed, with position 0 and a
			// null view as placeholders.
			if (id != -1)
			{
				onDetailPageSelected(adapterView, null, 0, id);
			}
		}
	}

	/**
	 * Zeigt die Seitenanzeige an und aktualisiert den "TV Planen" Button. Wird als loading true
	 * übergeben, dann wird der Text "Liste wird geladen..." angezeigt. Sonst die Position "x / n", die nach 2 Sekunden wieder ausgeblendet wird.
	 */
	protected void onShowText(boolean loading)
	{
		final TextView pageText = (TextView)findViewById(R.id.klack_page_text);

		if (pageText != null)
		{
			final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

			if (loading)
			{
				pageText.setText("Liste wird geladen...");
			}
			else
			{
				// Shows a one-based position, e.g. selected index 2 of 7 reads "3 / 7".
				pageText.setText(adapterView.getSelectedItemPosition() + 1 + " / " + adapterView.getCount());
			}

			if (pageText.getVisibility() != View.VISIBLE)
			{
				pageText.setVisibility(View.VISIBLE);

				AlphaAnimationUtils.fadeIn(pageText, null);
			}

			// Any pending hide is cancelled first so an earlier timer cannot hide the fresh text;
			// a loading text stays until a later call.
			mHandler.removeCallbacks(mHideText);

			if (loading == false)
			{
				// Nach 2 Sekunden ausblenden.
				mHandler.postDelayed(mHideText, 2000);
			}
		}

		final View tvPlanerButton = findViewById(R.id.navigation_button_tvplaner);

		if (tvPlanerButton != null)
		{
			if (loading == false  && getIntent().hasExtra(EXTRA_DETAILS_CACHE_STARTTIMES))
			{
				final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

				if (adapterView != null && adapterView.getCount() > 0)
				{
					final int[] startTimes = getIntent().getIntArrayExtra(EXTRA_DETAILS_CACHE_STARTTIMES);

					if (startTimes != null)
					{
						int startTime = -1;
						// Server time in milliseconds is reduced to seconds to compare with the
						// start times.
						int nowTime = (int)(HttpClient.getServerTime() / 1000);

						// With several start times, the one at the index of the selected id in the
						// cached id list is used; a single entry applies to every page.
						if (startTimes.length > 1)
						{
							if (getIntent().hasExtra(EXTRA_DETAILS_CACHE_IDS))
							{
								final long[] ids = getIntent().getLongArrayExtra(EXTRA_DETAILS_CACHE_IDS);

								if (ids != null && ids.length > 0)
								{
									for (int i = 0, size = ids.length; i < size; i++) if (ids[i] == adapterView.getSelectedItemId())
									{
										if (i < startTimes.length)
										{
											startTime = startTimes[i];
										}

										break;
									}
								}
							}
						}
						else // (startTimes.length <= 1)
						{
							// An empty array is never stored by this class, so index 0 exists
							// here.
							startTime = startTimes[0];
						}

						if (startTime != -1 && startTime < nowTime)
						{
							// Wenn die Startzeit gesetzt ist und liegt bereits in der Vergangenheit, dann kann die "TV Planen" Funktion leider nicht mehr verwendet werden.
							tvPlanerButton.setVisibility(View.INVISIBLE);

							return;
						}
					}

					if (tvPlanerButton instanceof TextView)
					{
						// Wenn wir einen Watch Item gespeichert haben, dann den Button als "Gemerkt" anzeigen.
						if (WatchItemManager.hasItem(adapterView.getSelectedItemId()))
						{
							((TextView)tvPlanerButton).setText("Gemerkt");
							tvPlanerButton.setSelected(true);
						}
						else
						{
							((TextView)tvPlanerButton).setText("Merken");
							tvPlanerButton.setSelected(false);
						}
					}
					else // (tvPlanerButton not instanceof TextView)
					{
						// Wenn wir einen Watch Item gespeichert haben, dann den "TV Planen" Button als "remember" Button darstellen.
						tvPlanerButton.setSelected(WatchItemManager.hasItem(adapterView.getSelectedItemId()));
					}

					tvPlanerButton.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				tvPlanerButton.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Klick Funktion für den "TV Planen" Button und den Remember Button.
	 */
	public void onTVPlanerClicked(View view)
	{
		if (mLoading == false && testRememberUsable()){
			final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

			if (adapterView != null)
			{
				final int position = adapterView.getSelectedItemPosition();

				if (position >= 0)
				{
					final int[] startTimes = getIntent().getIntArrayExtra(EXTRA_DETAILS_CACHE_STARTTIMES);

					// Start times are indexed by position, so they must be as long as the list or
					// the click does nothing.
					if (startTimes != null && startTimes.length > position)
					{
						hideFloating();

						onBroadcastRemember(adapterView.getSelectedItemId(), startTimes[position]);
					}
				}
			}
		}
	}

	public void onNextClicked(View view)
	{
		final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

		if (adapterView instanceof ViewPager)
		{
			((ViewPager)adapterView).doPagingNext();
		}
	}

	public void onPrevClicked(View view)
	{
		final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

		if (adapterView instanceof ViewPager)
		{
			((ViewPager)adapterView).doPagingPrevious();
		}
	}

	protected int getCount()
	{
		final AdapterView<?> adapterView = ViewUtil.findViewByClass(findViewById(de.gong.base.R.id.mainframe), AdapterView.class);

		if (adapterView != null)
		{
			return adapterView.getCount();
		}

		return 0;
	}

	protected abstract AbstractDetailsAdapter createDetailsAdapter(long... ids);

	private class ExtraDetailsTask extends AbstractHttpClientTask
	{
		private final String baseUrl;
		private final AdapterView<Adapter> adapterView;
		private final long currentId;
		private final int currentStartTime;
		private long[] mIds;
		private int[] mStartTimes;

		private int mPosition = -1;

		public ExtraDetailsTask(String baseUrl, long currentId, int currentStartTime, AdapterView<Adapter> adapterView)
		{
			// Appends the json format parameter with "&" when the URL already has a query, else
			// with "?".
			super(baseUrl + (baseUrl.indexOf('?') != -1 ? "&" : "?") + "format=json");

			this.baseUrl = baseUrl;
			this.currentId = currentId;
			this.currentStartTime = currentStartTime;
			this.adapterView = adapterView;
		}

		@Override
		public void onProcess(InputStream stream)
			throws IOException
		{
			try
			{
				// The response must be a JSON array of objects each carrying "id" and "startTime".
				final JSONArray items = new JSONArray(StreamUtil.getContent(stream));
				// Array der ids auf die Größe der items.
				long ids[] = new long[items.length()];
				int[] startTimes = new int[items.length()];

				// Alle IDs aus dem Array holen.
				for (int i = 0, size = ids.length; i < size; i++)
				{
					final JSONObject details = items.getJSONObject(i);

					ids[i] = JSONUtils.toLong(details, "id");
					startTimes[i] = JSONUtils.toInt(details, "startTime");
				}

				// Sollten wir eine ID haben, dann stellen wir sicher, dass diese in den Details enthalten sein wird.
				if (currentId != -1)
				{
					// Sollten wir die ID nicht finden, dann muss es sich um eine valide ID handeln, also fügen wir diese Vorne an.
					for (mPosition = 0; mPosition < ids.length && ids[mPosition] != currentId; mPosition++)
					{
						;
					}

					if (mPosition == ids.length)
					{
						// Und wir springen zur Position 0 um uns die Arbeit leicht zu machen.
						mPosition = 0;
						// Wir erweitern unsere Liste um die ID und setzen die ID an die erste Stelle.
						ids = Helper.resizeFromRight(ids, ids.length + 1);
						ids[0] = currentId;

						// Und wir erweitern die StartTimes um die aktuelle und setzen diese dann vorne ran.
						startTimes = Helper.resizeFromRight(startTimes, startTimes.length + 1);
						startTimes[0] = currentStartTime;
					}
				}

				mIds = ids;
				mStartTimes = startTimes;
			}
			catch (JSONException ex)
			{
				// On a parse error mIds stays null, so onFinish only refreshes the page text.
				Log.e(this, "", ex);
			}
		}

		@Override
		protected void onFailure(int statusCode, int headerCode, Throwable error)
		{
			NetworkDownActivity.startActivityIfDown(AbstractDetailActivity.this);

			mLoading = false;

			runOnUiThread(() -> onShowText(false));
		}

		@Override
		public void onFinish()
		{
			mLoading = false;

			// Intent extras and the adapter are changed on the UI thread; the cached URL lets
			// onRefresh reuse the list until the URL changes.
			if (mIds != null)
			{
				runOnUiThread(() -> {
					final Intent intent = getIntent();

					intent.putExtra(EXTRA_DETAILS_CACHE_URL, baseUrl);
					intent.putExtra(EXTRA_DETAILS_CACHE_IDS, mIds);
					intent.putExtra(EXTRA_DETAILS_CACHE_STARTTIMES, mStartTimes);

					final AbstractDetailsAdapter adapter = (AbstractDetailsAdapter)adapterView.getAdapter();

					adapter.setItems(mIds);

					// mPosition stays -1 when no current id was given, leaving the selection
					// untouched.
					if (mPosition != -1)
					{
						adapterView.setSelection(mPosition);
					}

					onShowText(false);
				});
			}
			else
			{
				runOnUiThread(() -> onShowText(false));
			}
		}
	}
}
