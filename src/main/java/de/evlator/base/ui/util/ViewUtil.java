package de.evlator.base.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewStub;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import de.evlator.base.ui.widget.helper.IViewMaxSize;
import de.evlator.engine.util.Log;
import de.evlator.engine.util.ResourceLookup;
import de.evlator.ui.util.TypefaceCache;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;

/**
 * This is a static helper which will help you to find (tagged) views or attributes of views.
 *
 */
public class ViewUtil {

	/**
	 * Use static methods!
	 */
	private ViewUtil() {
		super();
	}

	private static int[] STYLEABLE_ADAPTERVIEW;
	private static int STYLEABLE_ADAPTERVIEW_ADAPTER;
	private static int STYLEABLE_ADAPTERVIEW_ONITEMCLICK;
	private static int STYLEABLE_ADAPTERVIEW_ONITEMCLICKDEREFERENCED;
	private static int STYLEABLE_ADAPTERVIEW_ONITEMSELECTED;
	private static int STYLEABLE_ADAPTERVIEW_ONITEMSELECTEDDEREFERENCED;
	private static int[] STYLEABLE_EDITTEXT;
	private static int STYLEABLE_EDITTEXT_ONSUBMIT;
	private static int[] STYLEABLE_TEXTVIEW;
	private static int STYLEABLE_TEXTVIEW_ASSETFONT;
	private static int STYLEABLE_TEXTVIEW_RAWFONT;
	private static int STYLEABLE_TEXTVIEW_UNDERLINE;
	private static int[] STYLEABLE_VIEW;
	private static int STYLEABLE_VIEW_ORIENTATION_VISIBILITY;

	private static void init(Context context) {
		// All lookups run once, on the first call, and are keyed on the adapterView array alone;
		// the fields are static and unsynchronized, so this is meant for the UI thread only.
		if (ViewUtil.STYLEABLE_ADAPTERVIEW == null) {
			final String packageName = context.getPackageName();

			ViewUtil.STYLEABLE_ADAPTERVIEW = ResourceLookup.getStyleableAttributesArray(
					packageName,
					"adapterView");
			ViewUtil.STYLEABLE_ADAPTERVIEW_ADAPTER = ResourceLookup.getStyleableAttribute(
					packageName,
					"adapterView",
					"adapter");
			ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMCLICK = ResourceLookup.getStyleableAttribute(
					packageName,
					"adapterView",
					"onItemClick");
			ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMCLICKDEREFERENCED = ResourceLookup.getStyleableAttribute(
					packageName,
					"adapterView",
					"onItemClickDereferenced");
			ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMSELECTED = ResourceLookup.getStyleableAttribute(
					packageName,
					"adapterView",
					"onItemSelected");
			ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMSELECTEDDEREFERENCED = ResourceLookup.getStyleableAttribute(
					packageName,
					"adapterView",
					"onItemSelectedDereferenced");
			ViewUtil.STYLEABLE_EDITTEXT = ResourceLookup.getStyleableAttributesArray(
					packageName,
					"editText");
			ViewUtil.STYLEABLE_EDITTEXT_ONSUBMIT = ResourceLookup.getStyleableAttribute(
					packageName,
					"editText",
					"onSubmit");
			ViewUtil.STYLEABLE_TEXTVIEW = ResourceLookup.getStyleableAttributesArray(
					packageName,
					"TextView");
			ViewUtil.STYLEABLE_TEXTVIEW_ASSETFONT = ResourceLookup.getStyleableAttribute(
					packageName,
					"TextView",
					"assetFont");
			ViewUtil.STYLEABLE_TEXTVIEW_RAWFONT = ResourceLookup.getStyleableAttribute(
					packageName,
					"TextView",
					"rawFont");
			ViewUtil.STYLEABLE_TEXTVIEW_UNDERLINE = ResourceLookup.getStyleableAttribute(
					packageName,
					"TextView",
					"underline");
			ViewUtil.STYLEABLE_VIEW = ResourceLookup.getStyleableAttributesArray(
					packageName,
					"View");
			ViewUtil.STYLEABLE_VIEW_ORIENTATION_VISIBILITY = ResourceLookup.getStyleableAttribute(
					packageName,
					"View",
					"orientationVisibility");
		}
	}

	/**
	 * This is the reversive approach of {@link View#findViewById(int)}.
	 * The id is replaced by a tagged object.
	 *
	 * @param v
	 * @param key
	 * @param tag
	 * @return
	 */
	public static View findViewByTag(final View v, final int key, final Object tag) {
		// A null tag never matches, even though untagged views return null from getTag.
		if (tag == null) {
			return null;
		}
		// Tags are compared by identity, not equals(), so callers must pass the very object that
		// was stored. The search is depth first and returns the first match in child order.
		if (v.getTag(key) == tag) {
			return v;
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup)v;
			final int c = g.getChildCount();

			View s;
			for (int i = 0; i < c; i++) {
				if ((s = ViewUtil.findViewByTag(g.getChildAt(i), key, tag)) != null) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Searches for a {@link View} of the given class in the whole UI hierarchy
	 * and retrieves the first occurence.
	 *
	 * @param v view to start from
	 * @param clazz class of the searched view
	 * @return a matching {@link View} instance or <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(final View v, final Class<T> clazz) {
		if (clazz.isInstance(v)) {
			return (T)v;
		}
		if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup)v;
			final int c = g.getChildCount();

			T s;
			for (int i = 0; i < c; i++) {
				if ((s = ViewUtil.findViewByClass(g.getChildAt(i), clazz)) != null) {
					return s;
				}
			}
		}
		return null;
	}

	/**
	 * Searches for {@link View}s of the given class in the whole UI hierarchy.
	 *
	 * @param v view to start from
	 * @param clazz class of the searched views
	 * @return a {@link Collection} of matching {@link View} instances, is never {@code null}
	 */
	public static <T> Collection<T> findViewsByClass(final View v, final Class<T> clazz) {
		final Collection<T> result = new LinkedList<T>();

		ViewUtil.findViewsByClass(v, clazz, result);

		return result;
	}

	/**
	 * Searches for {@link View}s of the given class in the whole UI hierarchy.
	 * Results will be added to the given result collection.
	 *
	 * @param v view to start from
	 * @param clazz class of the searched views
	 * @param s collection for the results
	 */
	@SuppressWarnings("unchecked")
	private static <T> void findViewsByClass(final View v, final Class<T> clazz, final Collection<T> s) {
		// Children of a matching group are not searched, so matches nested inside another match
		// are left out.
		if (clazz.isInstance(v)) {
			s.add((T)v);
		} else if (v instanceof ViewGroup) {
			final ViewGroup g = (ViewGroup)v;
			final int c = g.getChildCount();

			for (int i = 0; i < c; i++) {
				ViewUtil.findViewsByClass(g.getChildAt(i), clazz, s);
			}
		}
	}

	/**
	 * Returns the parent of the given view if it is a {@link View}, otherwise <code>null</code>.
	 *
	 * @param v view whose parent is requested
	 * @return the parent {@link View} or <code>null</code>
	 */
	private static View getParentView(final View v) {
		final ViewParent p = v.getParent();
		return p instanceof View ? (View)p : null;
	}

	/**
	 * Searches the first view of the given class which is a parent or the same of the given view.
	 *
	 * @param v view to start from
	 * @param clazz class of the searched view
	 * @return a matching {@link View} instance or <code>null</code>
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findParentViewByClass(View v, final Class<T> clazz) {
		// The walk includes the start view itself and stops at the first ancestor that is not a
		// View, returning null.
		while (v != null && !clazz.isInstance(v)) {
			v = ViewUtil.getParentView(v);
		}
		return (T)v;
	}

	/**
	 * Searches the first view with the searched id which is a parent or the same view.
	 *
	 * @param v view to start from
	 * @param id id of the searched view
	 * @return a matching {@link View} instance or <code>null</code>
	 */
	public static View findParentViewById(View v, final int id) {
		while (v != null && v.getId() != id) {
			v = ViewUtil.getParentView(v);
		}
		return v;
	}

	/**
	 * This little method reads standard attributes and applies them to the standard
	 * attributes of a {@link View}. The list of types and attrs are: <ol>
	 * <li>{@link AdapterView}
	 * <ul>
	 * <li>adapter (app_adapter)
	 * <li>onItemClick, onItemClickDereferenced (app_onItemClick, app_onItemClickDereferenced)
	 * <li>onItemSelected, onItemSelectedDereferenced (app_onItemSelected, app_onItemSelectedDereferenced)
	 * </ul>
	 * </li>
	 * <li>{@link EditText}
	 * <ul>
	 * <li>onSubmit (app_onSubmit)
	 * </ul>
	 * </li>
	 * <li>{@link IViewMaxSize}
	 * <ul>
	 * <li>maxWidth (android)
	 * <li>maxHeight (android)
	 * </ul>
	 * </li>
	 * <li>{@link IViewOrientationVisibility}
	 * <ul>
	 * <li>orientationVisibility (app_orientationVisibility)
	 * </ul>
	 * </li>
	 * <li>{@link TextView}
	 * <ul>
	 * <li>assetFont (app_assetFont)
	 * <li>rawFont (app_rawFont)
	 * <li>underline (app_underline)
	 * </ul>
	 * </li>
	 * </ol>
	 *
	 * @param v
	 * @param attrs
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	public static void parseAttributes(final View v, final AttributeSet attrs) {
		if (attrs == null || v == null) {
			return;
		}
		final Context c = v.getContext();

		// The styleable ids are resolved from the app package of the view's context, so they must
		// exist as declare-styleable entries in that package.
		ViewUtil.init(c);
		// The type checks below are independent, not exclusive; an EditText is also a TextView, so
		// it gets both the onSubmit and the font and underline handling.
		if (v instanceof AdapterView<?>) {
			// adapter
			final TypedArray a = c.obtainStyledAttributes(
					attrs,
					ViewUtil.STYLEABLE_ADAPTERVIEW);
			if (a.hasValue(ViewUtil.STYLEABLE_ADAPTERVIEW_ADAPTER)) {
				final String name = a.getString(ViewUtil.STYLEABLE_ADAPTERVIEW_ADAPTER);
				// An adapter value of the form "factory:name" picks a named factory and passes the
				// part after the first ':'; without ':' the default factory gets the whole string.
				// Example: "lists:items" selects factory "lists" and adapter "items".
				final int index = name.indexOf(':');
				final AdapterFactory factory = index == -1
						? AdapterFactory.getInstance(c)
						: AdapterFactory.getInstance(c, name.substring(0, index));
				if (factory != null) {
					final Adapter adapter = factory.getAdapter(
							c,
							index != -1
									? name.substring(index + 1)
									: name);
					if (adapter != null) {
						((AdapterView)v).setAdapter(adapter);
					}
				}
			}
			if (a.hasValue(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMCLICK)) {
				((AdapterView<?>)v).setOnItemClickListener(new OnItemClickDelegate(
						a.getString(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMCLICK)));
			}
			// The dereferenced listener is set after the plain one, so when both attributes are
			// present it replaces it; the same holds for onItemSelected.
			if (a.hasValue(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMCLICKDEREFERENCED)) {
				((AdapterView<?>)v).setOnItemClickListener(new OnItemClickDereferencedDelegate(
						a.getString(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMCLICKDEREFERENCED)));
			}
			if (a.hasValue(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMSELECTED)) {
				((AdapterView<?>)v).setOnItemSelectedListener(new OnItemSelectedDelegate(
						a.getString(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMSELECTED)));
			}
			if (a.hasValue(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMSELECTEDDEREFERENCED)) {
				((AdapterView<?>)v).setOnItemSelectedListener(new OnItemSelectedDereferencedDelegate(
						a.getString(ViewUtil.STYLEABLE_ADAPTERVIEW_ONITEMSELECTEDDEREFERENCED)));
			}
			a.recycle();
		}
		if (v instanceof EditText) {
			final TypedArray a = c.obtainStyledAttributes(
					attrs,
					ViewUtil.STYLEABLE_EDITTEXT);
			if (a.hasValue(ViewUtil.STYLEABLE_EDITTEXT_ONSUBMIT)) {
				((EditText)v).setOnEditorActionListener(new OnSubmitDelegate(
						a.getString(ViewUtil.STYLEABLE_EDITTEXT_ONSUBMIT)));
			}
			a.recycle();
		}
		if (v instanceof TextView) {
			// typeface
			final TypedArray a = c.obtainStyledAttributes(
					attrs,
					ViewUtil.STYLEABLE_TEXTVIEW);
			// assetFont takes precedence; rawFont is read only when no asset font is given.
			if (a.hasValue(ViewUtil.STYLEABLE_TEXTVIEW_ASSETFONT)) {
				final String name = a.getString(ViewUtil.STYLEABLE_TEXTVIEW_ASSETFONT);
				final TextView t = (TextView)v;
				final Typeface old = t.getTypeface();
				// The style already set on the view, for example from textStyle, is kept and
				// passed on so the cache can pick a matching face.
				final int style = old != null ? old.getStyle() : Typeface.NORMAL;
				final Typeface tf = TypefaceCache.getAssetTypeface(
						c,
						name,
						style);
				if (tf != null) {
					t.setTypeface(tf);

					final TextPaint p = t.getPaint();

					// emulate bold and italic if the font itself does not provide them
					if (style == Typeface.BOLD || style == Typeface.BOLD_ITALIC) {
						p.setFakeBoldText(!tf.isBold());
					} else {
						p.setFakeBoldText(false);
					}
					if (style == Typeface.ITALIC || style == Typeface.BOLD_ITALIC) {
						if (tf.isItalic()) {
							p.setTextSkewX(0.0f);
						} else {
							p.setTextSkewX(-0.25f);
						}
					} else {
						p.setTextSkewX(0.0f);
					}
				}
			} else if (a.hasValue(ViewUtil.STYLEABLE_TEXTVIEW_RAWFONT)) {
				// A missing resource id yields -1, which is handed to the cache as it is.
				final int resId = a.getResourceId(
						ViewUtil.STYLEABLE_TEXTVIEW_RAWFONT,
						-1);
				final Typeface tf = TypefaceCache.getRawTypeface(c, resId);

				if (tf != null) {
					((TextView)v).setTypeface(tf);
				}
			}
			// underline
			if (a.hasValue(ViewUtil.STYLEABLE_TEXTVIEW_UNDERLINE)) {
				((TextView)v).getPaint().setUnderlineText(a.getBoolean(
						ViewUtil.STYLEABLE_TEXTVIEW_UNDERLINE,
						false));
			}
			a.recycle();
		}
		if (v instanceof IViewMaxSize) {
			final TypedArray a = c.obtainStyledAttributes(
					attrs,
					new int[] {
							android.R.attr.maxWidth,
							android.R.attr.maxHeight
					});
			final IViewMaxSize s = (IViewMaxSize)v;
			// Missing maxWidth or maxHeight are passed as -1, so implementations must treat -1 as
			// no limit.
			s.setMaxWidth(a.getDimensionPixelSize(0, -1));
			s.setMaxHeight(a.getDimensionPixelSize(1, -1));
			a.recycle();
		}
		if (v instanceof IViewOrientationVisibility) {
			final TypedArray a = c.obtainStyledAttributes(
					attrs,
					ViewUtil.STYLEABLE_VIEW);
			// Without the attribute the current orientation visibility of the view is left
			// untouched.
			if (a.hasValue(ViewUtil.STYLEABLE_VIEW_ORIENTATION_VISIBILITY)) {
				((IViewOrientationVisibility)v).setOrientationVisibility(a.getInt(
						ViewUtil.STYLEABLE_VIEW_ORIENTATION_VISIBILITY,
						0));
			}
			a.recycle();
		}
	}

	/**
	 * Gets an inflated view from the {@link View} hierarchy.
	 * If the given id belongs to a {@link ViewStub}, the return value is the inflated
	 * {@link View} and the id will be swapped. The visibility of the inflated {@link View}
	 * is set to the visibility of the {@link ViewStub}, though. Note that after search
	 * by id you will get another {@link View}.
	 *
	 * @param view
	 * @param viewId
	 * @return the inflated view
	 */
	public static View findInflatedViewById(final View view, final int viewId) {
		return ViewUtil.findInflatedViewById(
				view,
				viewId,
				null);
	}
	/**
	 * Gets an inflated view from the {@link View} hierarchy.
	 * If the given id belongs to a {@link ViewStub}, the return value is the inflated
	 * {@link View} and the id will be swapped. The visibility of the inflated {@link View}
	 * is set to the visibility of the {@link ViewStub}, though. Note that after search
	 * by id you will get another {@link View}.
	 *
	 * @param view
	 * @param viewId
	 * @param adapter
	 * @return the inflated view
	 */
	public static View findInflatedViewById(final View view, final int viewId, final Adapter adapter) {
		return ViewUtil.mangleInflatedViewById(
				view.findViewById(viewId),
				viewId,
				adapter);
	}
	/**
	 * Gets an inflated view from the {@link View} hierarchy.
	 * If the given id belongs to a {@link ViewStub}, the return value is the inflated
	 * {@link View} and the id will be swapped. The visibility of the inflated {@link View}
	 * is set to the visibility of the {@link ViewStub}, though. Note that after search
	 * by id you will get another {@link View}.
	 *
	 * @param activity
	 * @param viewId
	 * @return the inflated view
	 */
	public static View findInflatedViewById(final Activity activity, final int viewId) {
		return ViewUtil.findInflatedViewById(
				activity,
				viewId,
				null);
	}
	/**
	 * Gets an inflated view from the {@link View} hierarchy.
	 * If the given id belongs to a {@link ViewStub}, the return value is the inflated
	 * {@link View} and the id will be swapped. The visibility of the inflated {@link View}
	 * is set to the visibility of the {@link ViewStub}, though. Note that after search
	 * by id you will get another {@link View}.
	 *
	 * @param activity
	 * @param viewId
	 * @param adapter
	 * @return the inflated view
	 */
	public static View findInflatedViewById(final Activity activity, final int viewId, final Adapter adapter) {
		return ViewUtil.mangleInflatedViewById(
				activity.findViewById(viewId),
				viewId,
				adapter);
	}
	/**
	 * Mangles the result from View#findViewById().
	 *
	 * @param v view which is searched
	 * @param searchViewId view id which was searched, assigned to the inflated view if it has no id
	 * @param adapter assigned adapter
	 * @return inflated result
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static View mangleInflatedViewById(View v, final int searchViewId, final Adapter adapter) {
		// Only a ViewStub is changed; any other result, including null from findViewById, is
		// returned as it is, so callers get the same view they would get without this helper.
		if (v instanceof ViewStub) {
			// get outer
			final int visibility = v.getVisibility();
			final Drawable background = v.getBackground();

			// inflate
			v = ((ViewStub)v).inflate();
			if (v != null) {
				// set outer
				v.setVisibility(visibility);
				if (background != null) {
					v.setBackground(background);
				}

				// The searched id is given only when the inflated root has none, so a later
				// findViewById with the same id still finds it; an id set in the inflated layout
				// is kept.
				if (v.getId() == View.NO_ID) {
					v.setId(searchViewId);
				}

				if (adapter != null) {
					if (v instanceof AdapterView) {
						((AdapterView)v).setAdapter(adapter);
					} else {
						// For views that are not AdapterView the adapter is set through a public
						// setAdapter method that takes exactly the adapter's runtime class; a
						// method declared for a supertype or interface is not found, and every
						// failure is only printed, never rethrown.
						try {
							v.getClass().getMethod(
									"setAdapter",
									adapter.getClass()).invoke(
									v,
									adapter);
						} catch (final Throwable t) {
							t.printStackTrace();
						}
					}
				}
			}
		}
		return v;
	}

	/**
	 * This is the reversive approach of {@link View#findViewById(int)}.
	 * It return the first view above the current view with the given tag.
	 *
	 * @param v
	 * @param tag
	 * @return
	 */
	public static View findParentViewByTag(View v, final Object tag) {
		// Like the other parent searches this starts at v itself; getTag() without a key is used
		// and compared by identity, so a null tag matches the first untagged view.
		while (v != null && v.getTag() != tag) {
			v = ViewUtil.getParentView(v);
		}
		return v;
	}

	private static class OnItemClickDelegate implements AdapterView.OnItemClickListener {

		private final String methodName;

		private Context context;

		private Method method;

		public OnItemClickDelegate(final String methodName) {
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The reflected Method is cached per Context instance and looked up again only when
			// the AdapterView reports a different Context, so one delegate can serve views of
			// several activities. The method must be public on the context class and take
			// (AdapterView, View, int, long).
			if (parent.getContext() != this.context) {
				// The cache is cleared before the lookup so that a failed lookup leaves no method
				// from the previous context; events then do nothing until the context changes
				// again.
				this.method = null;
				try {
					this.method = (this.context = parent.getContext()).getClass().getMethod(
							this.methodName,
							AdapterView.class,
							View.class,
							int.class,
							long.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
			if (this.method != null) {
				try {
					this.method.invoke(
							parent.getContext(),
							parent,
							view,
							position,
							id);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

	}

	private static class OnItemSelectedDelegate implements AdapterView.OnItemSelectedListener {

		private final String methodName;

		private Context context;

		private Method method;

		public OnItemSelectedDelegate(final String methodName) {
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// Same per-context caching as the click delegate; onItemSelected and onNothingSelected
			// share one method, so the target must take (AdapterView, View, int, long).
			if (parent.getContext() != this.context) {
				this.method = null;
				try {
					this.method = (this.context = parent.getContext()).getClass().getMethod(
							this.methodName,
							AdapterView.class,
							View.class,
							int.class,
							long.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
			if (this.method != null) {
				try {
					this.method.invoke(
							parent.getContext(),
							parent,
							view,
							position,
							id);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			// onNothingSelected calls the same method with view null, position -1 and id
			// Long.MIN_VALUE, which the target can test to tell "nothing selected" apart from a
			// real selection.
			if (parent.getContext() != this.context) {
				this.method = null;
				try {
					this.method = (this.context = parent.getContext()).getClass().getMethod(
							this.methodName,
							AdapterView.class,
							View.class,
							int.class,
							long.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}
			if (this.method != null) {
				try {
					this.method.invoke(
							parent.getContext(),
							parent,
							null,
							-1,
							Long.MIN_VALUE);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}
		}

	}

	private static class OnItemSelectedDereferencedDelegate implements AdapterView.OnItemSelectedListener {

		private final String methodName;

		private Context context;

		private Method method;

		public OnItemSelectedDereferencedDelegate(final String methodName) {
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
			// The dereferenced delegates pass the adapter item instead of the position; the method
			// is looked up by the exact runtime class of the item at the time the context changes.
			Object obj = null;

			if (parent.getContext() != this.context) {
				this.context = parent.getContext();
				this.method = null;
				obj = parent.getItemAtPosition(position);
				// A null item at the first event for a context leaves no method, and the lookup is
				// not retried until the context changes, so later events for that context are
				// dropped.
				if (obj != null) {
					try {
						this.method = this.context.getClass().getMethod(
								this.methodName,
								obj.getClass());
					} catch (final SecurityException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					} catch (final NoSuchMethodException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					}
				}
			}
			if (this.method != null) {
				// The item is fetched again only when the lookup branch did not already fetch it;
				// an item of another class than the one first seen makes invoke throw
				// IllegalArgumentException, which is only logged.
				if (obj == null) {
					obj = parent.getItemAtPosition(position);
				}
				try {
					this.method.invoke(
							parent.getContext(),
							obj);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

		/**
		 * Nothing is called here because there is no item to pass to the target method.
		 */
		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
		}

	}

	private static class OnItemClickDereferencedDelegate implements AdapterView.OnItemClickListener {

		private final String methodName;

		private Context context;

		private Method method;

		public OnItemClickDereferencedDelegate(final String methodName) {
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
			Object obj = null;

			if (parent.getContext() != this.context) {
				this.context = parent.getContext();
				this.method = null;
				obj = parent.getItemAtPosition(position);
				if (obj != null) {
					try {
						this.method = this.context.getClass().getMethod(
								this.methodName,
								obj.getClass());
					} catch (final SecurityException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					} catch (final NoSuchMethodException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					}
				}
			}
			if (this.method != null) {
				if (obj == null) {
					obj = parent.getItemAtPosition(position);
				}
				try {
					this.method.invoke(
							parent.getContext(),
							obj);
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}
		}

	}

	private static class OnSubmitDelegate implements TextView.OnEditorActionListener {

		private final String methodName;

		private Context context;

		private Method method;

		public OnSubmitDelegate(final String methodName) {
			this.methodName = methodName;
		}

		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
			// The target method must be public on the context class and take a single View; a
			// false result leaves the editor action to the default handling.
			if (v.getContext() != this.context) {
				this.method = null;
				try {
					this.method = (this.context = v.getContext()).getClass().getMethod(
							this.methodName,
							View.class);
				} catch (final SecurityException e) {
					Log.e(this, ".onEditorAction(..., " + actionId + ", " + event + ")", e);
				} catch (final NoSuchMethodException e) {
					Log.e(this, ".onEditorAction(..., " + actionId + ", " + event + ")", e);
				}
			}
			if (this.method != null) {
				try {
					this.method.invoke(
							v.getContext(),
							v);
					// The action counts as handled only when the call succeeded, for any actionId,
					// not only for a submit action.
					return true;
				} catch (final IllegalArgumentException e) {
					Log.e(this, ".onEditorAction(..., " + actionId + ", " + event + ")", e);
				} catch (final IllegalAccessException e) {
					Log.e(this, ".onEditorAction(..., " + actionId + ", " + event + ")", e);
				} catch (final InvocationTargetException e) {
					Log.e(this, ".onEditorAction(..., " + actionId + ", " + event + ")", e);
				}
			}
			return false;
		}

	}

}
