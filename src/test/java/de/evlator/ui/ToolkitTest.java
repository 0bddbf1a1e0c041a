package de.evlator.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.res.Configuration;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.app.ContextProvider;

import org.junit.Before;
import org.junit.Test;
import standin.TestServer;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolkitTest {

	@Before
	public void createProviders() {
		// the platform creates the manifest's providers when the process starts
		TestServer.createProviders();
	}

	@Test
	public void dateTimePickerKeepsTheMinuteAndReportsAPickByDismissAlone() {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final Calendar time = Calendar.getInstance();
		time.set(2024, Calendar.MARCH, 9, 20, 15, 42);
		time.set(Calendar.MILLISECOND, 123);

		final DateTimePicker picker = new DateTimePicker(activity);
		picker.setSelectedTimeInMillis(time.getTimeInMillis());
		final long minute = time.getTimeInMillis() - 42123;
		assertEquals(minute, picker.getSelectedTimeInMillis());

		final boolean[] cancelled = new boolean[1];
		final boolean[] dismissed = new boolean[1];
		picker.setOnCancelListener(d -> cancelled[0] = true);
		picker.setOnDismissListener(d -> dismissed[0] = true);
		picker.show();
		final DateTimePickerView view = (DateTimePickerView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		view.setSelectedTimeInMillis(minute + 24L * 3600 * 1000);
		clickButton(view, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dismissed[0]);
		assertFalse(cancelled[0]);
		assertEquals(minute + 24L * 3600 * 1000, picker.getSelectedTimeInMillis());

		final DateTimePicker other = new DateTimePicker(activity);
		other.setOnCancelListener(d -> cancelled[0] = true);
		other.show();
		clickButton((DateTimePickerView) ((ViewGroup) other.findViewById(android.R.id.content)).getChildAt(0), 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled[0]);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	private static void clickButton(final DateTimePickerView view, final int index) {
		((ViewGroup) view.getChildAt(view.getChildCount() - 1)).getChildAt(index).performClick();
	}

	@Test
	public void expandableAdapterFollowsItsObservableWhileObserved() {
		final DataSetObservable session = new DataSetObservable();
		final BaseExpandableListAdapter adapter = new BaseExpandableListAdapter(session) {
			@Override public int getGroupCount() { return 0; }
			@Override public int getChildrenCount(int g) { return 0; }
			@Override public Object getGroup(int g) { return null; }
			@Override public Object getChild(int g, int c) { return null; }
			@Override public long getGroupId(int g) { return g; }
			@Override public long getChildId(int g, int c) { return c; }
			@Override public boolean hasStableIds() { return true; }
			@Override public View getGroupView(int g, boolean e, View v, ViewGroup p) { return v; }
			@Override public View getChildView(int g, int c, boolean l, View v, ViewGroup p) { return v; }
			@Override public boolean isChildSelectable(int g, int c) { return false; }
		};
		final int[] changes = new int[1];
		final DataSetObserver list = new DataSetObserver() {
			@Override public void onChanged() { changes[0]++; }
		};
		final DataSetObserver other = new DataSetObserver() {
		};

		adapter.registerDataSetObserver(list);
		adapter.registerDataSetObserver(other);
		session.notifyChanged();
		assertEquals(1, changes[0]);

		adapter.unregisterDataSetObserver(other);
		session.notifyChanged();
		assertEquals(2, changes[0]);

		adapter.unregisterDataSetObserver(list);
		adapter.registerDataSetObserver(other);
		adapter.unregisterDataSetObserver(other);
		session.notifyChanged();
		assertEquals(2, changes[0]);
	}

	@Test
	public void textScaleIsTheFontScaleAndItsChangesReachTheObservers() {
		Robolectric.setupContentProvider(ContextProvider.Installer.class);
		final List<Float> scales = new ArrayList<Float>();
		final GlobalTextScaleService.IGlobalTextScaleObserver observer = scales::add;
		assertEquals(RuntimeEnvironment.getApplication().getResources().getConfiguration().fontScale,
				GlobalTextScaleService.getTextScale(RuntimeEnvironment.getApplication()), 0f);

		GlobalTextScaleService.registerObserver(observer);
		final Configuration config = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		config.fontScale = 1.3f;
		RuntimeEnvironment.getApplication().onConfigurationChanged(config);
		GlobalTextScaleService.unregisterObserver(observer);
		config.fontScale = 1.5f;
		RuntimeEnvironment.getApplication().onConfigurationChanged(config);

		assertEquals(1, scales.size());
		assertEquals(1.3f, scales.get(0), 0f);
	}

}
