/*
 * Static helpers for Android view trees: pre-order searches downward by tag, class or id, upward
 * walks to ancestors, sibling lookup, child slicing, measuring and scrolling. parseAttributes
 * reads the ViewUtil styleable from layout XML and applies each attribute that is present, most of
 * them only when the view implements the matching interface or type. It can also build adapters by
 * reflection from the session singleton and attach listeners. The listeners are private delegate
 * classes that hold only a method name. They look up that public method on the view's context
 * class by reflection, and do so again whenever the context changes. They then invoke it on the
 * context and log, rather than throw, on failure.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ExpandableListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import de.evlator.gong.base.R;
import de.evlator.gong.model.KlackViewEnum;
import de.evlator.base.ui.util.IViewOrientationVisibility;
import de.evlator.gong.model.session.AbstractSession;
import de.evlator.ui.util.IViewVisibilityChangeSupport.OnVisibilityChangedListener;
import de.evlator.util.Helper;
import de.evlator.engine.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedList;

/**
 * Holds no state; the private constructor keeps it from being instantiated.
 */
public class ViewUtil {

	private ViewUtil() {
	}

	/**
	 * Collects, in pre-order, every view in root's subtree, root included, whose tag under tagKey
	 * is non-null; the list is empty when none match.
	 */
	public static Collection<View> findViewsWithTagKey(final View root, final int tagKey) {

		final Collection<View> views = new LinkedList<View>();

		findViewsWithTagKey(root, tagKey, views);

		return views;

	}

	/**
	 * A view is added before its children, so a parent always precedes its descendants; a match
	 * does not stop the descent, so nested tagged views are all collected.
	 */
	private static void findViewsWithTagKey(final View current, final int tagKey, final Collection<View> views) {

		if (current.getTag(tagKey) != null) {
			views.add(current);
		}

		if (current instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) current;
			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				findViewsWithTagKey(parent.getChildAt(i), tagKey, views);
			}
		}

	}

	/**
	 * Returns the first view in pre-order whose tag under tagKey is the very same object as
	 * tagValue; the test is reference identity, not equals, so an equal but distinct object does
	 * not match. A null root or tagValue yields null.
	 */
	public static View findViewByTag(final View root, final int tagKey, final Object tagValue) {

		if (root == null || tagValue == null) {
			return null;
		}else if (root.getTag(tagKey) == tagValue) {
			return root;
		}else if (root instanceof ViewGroup) {

			final ViewGroup parent = (ViewGroup) root;
			final int childCount = parent.getChildCount();
			View v;
			for (int i = 0; i < childCount; i++) {
				// The first child subtree that yields a hit ends the search, so earlier children
				// win over later ones.
				if ((v = findViewByTag(parent.getChildAt(i), tagKey, tagValue)) != null) {
					return v;
				}
			}

		}

		return null;

	}

	/**
	 * Scans the array in order, returning the first element that is an instance of viewClass or
	 * else the first match inside that element's subtree, before moving on to the next element; a
	 * null array yields null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(final View[] viewArray, final Class<T> viewClass) {

		if (viewArray != null) {
			for (View root : viewArray) {
				if (viewClass.isInstance(root)) {
					return (T) root;
				}else if (root instanceof ViewGroup) {

					final ViewGroup parent = (ViewGroup) root;
					final int childCount = parent.getChildCount();
					T v;
					for (int i = 0; i < childCount; i++) {
						if ((v = findViewByClass(parent.getChildAt(i), viewClass)) != null) {
							return v;
						}
					}

				}
			}
		}

		return null;

	}

	/**
	 * Pre-order search in which root itself is returned when it already matches; a null root is
	 * neither an instance nor a ViewGroup, so it yields null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T findViewByClass(final View root, final Class<T> viewClass) {

		if (viewClass.isInstance(root)) {
			return (T) root;
		}else if (root instanceof ViewGroup) {

			final ViewGroup parent = (ViewGroup) root;
			final int childCount = parent.getChildCount();
			T v;
			for (int i = 0; i < childCount; i++) {
				if ((v = findViewByClass(parent.getChildAt(i), viewClass)) != null) {
					return v;
				}
			}

		}

		return null;

	}

	/**
	 * Returns a list, possibly empty, of the topmost views in the subtree that are instances of
	 * viewClass.
	 */
	public static <T> Collection<T> findViewsByClass(final View root, final Class<T> viewClass) {

		final Collection<T> views = new LinkedList<T>();

		findViewsByClass(root, viewClass, views);

		return views;

	}

	@SuppressWarnings("unchecked")
	private static <T> void findViewsByClass(final View current, final Class<T> viewClass, final Collection<T> views) {

		// A matching view is not searched further, so a match nested inside another match is left
		// out; e.g. asking for ViewGroup on a layout returns just that layout.
		if (viewClass.isInstance(current)) {
			views.add((T) current);
		}else if (current instanceof ViewGroup) {
			final ViewGroup parent = (ViewGroup) current;
			final int childCount = parent.getChildCount();
			for (int i = 0; i < childCount; i++) {
				findViewsByClass(parent.getChildAt(i), viewClass, views);
			}
		}

	}

	/**
	 * Walks upward from root itself until a view of viewClass is found; returns null when the
	 * parent chain ends first.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findParentViewByClass(View root, final Class<T> viewClass) {

		while (root != null && !(viewClass.isInstance(root))) {

			ViewParent p = root.getParent();

			// Parents that are not Views are skipped over rather than ending the walk.
			while (p != null && !(p instanceof View)) {
				p = p.getParent();
			}

			root = (View) p;

		}

		return (T) (root);

	}

	/**
	 * Walks upward from root, root included, comparing ids; unlike findParentViewByClass, the
	 * first parent that is not a View ends the walk with null.
	 */
	public static View findParentViewById(View root, final int id) {

		while (root != null && root.getId() != id) {
			root = root.getParent() instanceof View ? (View) root.getParent() : null;
		}

		return root;

	}

	/**
	 * Searches only the direct children of node's parent, so node itself is returned when it
	 * carries the id; a parent that is not a ViewGroup yields null.
	 */
	public static View findSiblingViewById(final View node, final int id) {

		final ViewParent parent = node.getParent();

		if (parent instanceof ViewGroup) {

			final ViewGroup group = (ViewGroup) parent;
			final int childCount = group.getChildCount();

			for (int i = 0; i < childCount; i++) {

				final View current = group.getChildAt(i);

				if (current.getId() == id) {
					return current;
				}

			}

		}

		return null;

	}

	/**
	 * Delegates to each element's own findViewById in array order and returns the first hit.
	 */
	public static View findViewById(final View[] viewArray, final int id) {

		if (viewArray != null) {
			View v;
			for (View root : viewArray) {
				if ((v = root.findViewById(id)) != null) {
					return v;
				}
			}
		}

		return null;

	}

	public static View[] getViews(final ViewGroup group) {
		return getViews(group, 0);
	}

	/**
	 * Returns the children from index onward as a new array, e.g. five children and index 2 give
	 * children 2, 3 and 4; null when group is null or has no child at index.
	 */
	public static View[] getViews(final ViewGroup group, final int index) {

		if (group != null && group.getChildCount() > index) {

			final View[] array = new View[group.getChildCount() - index];

			for (int i = 0; i < array.length; i++) {
				array[i] = group.getChildAt(i + index);
			}

			return array;

		}

		return null;

	}

	/**
	 * Same as the four-argument form with no default style resource.
	 */
	public static void parseAttributes(final View view, final AttributeSet attrs, final int defaultStyle) {
		parseAttributes(view, attrs, defaultStyle, 0);
	}

	/**
	 * Reads the ViewUtil styleable from attrs, with defaultStyle as the theme attribute and
	 * defaultStyleResId as the fallback style.
	 */
	public static void parseAttributes(final View view, final AttributeSet attrs, final int defaultStyle, final int defaultStyleResId) {

		final Context context = view.getContext();
		final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ViewUtil, defaultStyle, defaultStyleResId);

		// getIndexCount and getIndex enumerate only attributes that have a value, so absent
		// attributes trigger no setter and the view keeps its own defaults.
		final int attributes = array.getIndexCount();

		int attr;
		for (int i = 0; i < attributes; i++) {

			attr = array.getIndex(i);

			if (attr == R.styleable.ViewUtil_klackView) {

				// The integer attribute value is used as an ordinal into KlackViewEnum.
				final KlackViewEnum klackView = KlackViewEnum.values()[array.getInt(attr, -1)];
				final View klackViewParent  = view;

				// The enum is stored under the klackViewTag key, where findViewsWithTagKey or
				// findViewByTag can find it again.
				klackViewParent.setTag(R.id.klackViewTag, klackView);

				// Only a missing or empty content description is filled in, preferring the enum's
				// text resource over its toString.
				if (klackViewParent.getContentDescription() == null || klackViewParent.getContentDescription().length() == 0) {
					if (klackView.textResId != 0) {
						klackViewParent.setContentDescription(context.getText(klackView.textResId));
					}else {
						klackViewParent.setContentDescription(klackView.toString());
					}
				}

				if (klackViewParent instanceof TextView) {
					final TextView klackViewTextView = (TextView) klackViewParent;
					// Likewise, only text views that have no text yet get the label.
					if (klackViewTextView.length() == 0) {
						if (klackView.textResId != 0) {
							klackViewTextView.setText(klackView.textResId);
						}else {
							klackViewTextView.setText(klackView.toString());
						}
					}

				}

			}else if (attr == R.styleable.ViewUtil_android_maxWidth) {
				if (view instanceof IViewMaxSize) {
					((IViewMaxSize) view).setMaxWidth(array.getDimensionPixelSize(attr, -1));
				}
			}else if (attr == R.styleable.ViewUtil_android_maxHeight) {
				if (view instanceof IViewMaxSize) {
					((IViewMaxSize) view).setMaxHeight(array.getDimensionPixelSize(attr, -1));
				}
			}else if (attr == R.styleable.ViewUtil_maxWidthStretch) {
				if (view instanceof IViewMaxSize) {
					((IViewMaxSize) view).setMaxWidthStretch(array.getBoolean(attr, false));
				}
			}else if (attr == R.styleable.ViewUtil_maxHeightStretch) {
				if (view instanceof IViewMaxSize) {
					((IViewMaxSize) view).setMaxHeightStretch(array.getBoolean(attr, false));
				}
			}else if (attr == R.styleable.ViewUtil_largestScreenWidth) {
				// The screen-size attributes are passed as plain integers, with no dimension
				// conversion.
				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setLargestMaxWidth(array.getInt(attr, -1));
				}
			}else if (attr == R.styleable.ViewUtil_largestScreenHeight) {
				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setLargestMaxHeight(array.getInt(attr, -1));
				}
			}else if (attr == R.styleable.ViewUtil_smallestScreenWidth) {
				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setSmallestMaxWidth(array.getInt(attr, -1));
				}
			}else if (attr == R.styleable.ViewUtil_smallestScreenHeight) {
				if (view instanceof IViewScreenSize) {
					((IViewScreenSize) view).setSmallestMaxHeight(array.getInt(attr, -1));
				}
			}else if (attr == R.styleable.ViewUtil_orientationVisibility) {
				if (view instanceof IViewOrientationVisibility) {
					((IViewOrientationVisibility) view).setOrientationVisibility(array.getInteger(attr, 0));
				}
			}else if (attr == R.styleable.ViewUtil_onVisibilityChanged) {
				// The string attribute is a method name, resolved later on the view's context by
				// the delegate.
				if (view instanceof IViewVisibilityChangeSupport) {
					((IViewVisibilityChangeSupport) view).setOnVisibilityChangedListener(new OnVisibilityChangedDelegate(array.getString(attr)));
				}
			}else if (attr == R.styleable.ViewUtil_onItemClick) {
				// The plain and dereferenced click variants both set the item click listener, so
				// when both are present the one enumerated later replaces the other.
				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemClickListener(new OnItemClickDelegate(array.getString(attr)));
				}
			}else if (attr == R.styleable.ViewUtil_onItemClickDereferenced) {
				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemClickListener(new OnItemClickDereferencedDelegate(array.getString(attr)));
				}
			}else if (attr == R.styleable.ViewUtil_onItemSelected) {
				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemSelectedListener(new OnItemSelectedDelegate(array.getString(attr)));
				}
			}else if (attr == R.styleable.ViewUtil_onItemSelectedDereferenced) {
				if (view instanceof AdapterView<?>) {
					((AdapterView<?>) view).setOnItemSelectedListener(new OnItemSelectedDereferencedDelegate(array.getString(attr)));
				}
			}else if (attr == R.styleable.ViewUtil_adapter && view instanceof AdapterView<?>) {

				// Two forms are understood. In "AdapterClass@Session:method", a session method
				// supplies the host object passed to the adapter constructor. In "Session:method",
				// the session method returns the adapter itself. Any other string leaves adapter
				// null and the view untouched.
				String adapterString = array.getString(attr);
				Object adapter = null;

				if(adapterString.indexOf('@') != -1) {

					final String[] adapterStringTokens = Helper.split(adapterString, '@');
					Object adapterHost = null;

					// Only exactly two tokens are handled; with an empty host part, adapterHost
					// stays null and the adapter is built from the session instead.
					if(adapterStringTokens.length == 2) {
						if(adapterStringTokens[1].length() > 0) {
							final AbstractSession session = AbstractSession.getInstance();
							try {
								// The host token's first eight characters, the length of the
								// "Session:" prefix, are cut off unchecked. The rest names a
								// public session method, which is tried first with a Context
								// argument and then without.
								adapterHost = session.getClass().getMethod(adapterStringTokens[1].substring("Session:".length()), Context.class).invoke(session, new Object[]{ context });
							}catch (Throwable ta) {
								try {
									adapterHost = session.getClass().getMethod(adapterStringTokens[1].substring("Session:".length())).invoke(session);
								}catch (Throwable tb) {
									Log.e("ViewUtil", ".parseAttributes(..., ...) - failed to load adapter", tb);
								}
							}
						}

						if (adapterHost != null) {
							try {
								// The class is loaded and initialised through ViewUtil's own class
								// loader.
								final Class<?> adapterClass = Class.forName(adapterStringTokens[0], true, ViewUtil.class.getClassLoader());
								Class<?> adapterHostClass = adapterHost.getClass();
								// walk up the host's class hierarchy until a matching constructor is found
								while(adapterHostClass != Object.class && adapter == null) {
									try {
										// getConstructor needs an exact public parameter type,
										// hence the walk; e.g. a host of class B extends A is
										// tried as B, then A, stopping before Object. If none
										// matches, adapter stays null and nothing is logged.
										adapter = adapterClass.getConstructor(adapterHostClass).newInstance(new Object[]{ adapterHost });
									}catch (Throwable t) {
										adapterHostClass = adapterHostClass.getSuperclass();
									}
								}
							}catch (Throwable t) {
								Log.e(ViewUtil.class, t);
							}
						}else {
							try {
								final Class<?> adapterClass = Class.forName(adapterStringTokens[0], true, ViewUtil.class.getClassLoader());
								// Without a host, the adapter class needs a public constructor
								// taking AbstractSession.
								adapter = adapterClass.getConstructor(AbstractSession.class).newInstance(new Object[]{ AbstractSession.getInstance() });
							}catch (Throwable t) {
								Log.e(ViewUtil.class, t);
							}
						}
					}

				}else if (adapterString.startsWith("Session:")) {

					final AbstractSession session = AbstractSession.getInstance();
					try {
						// Same two-step lookup as for the host, but the session method's result is
						// used directly as the adapter.
						adapter = session.getClass().getMethod(adapterString.substring("Session:".length()), Context.class).invoke(session, new Object[]{ context });
					}catch (Throwable ta) {
						try {
							adapter = session.getClass().getMethod(adapterString.substring("Session:".length())).invoke(session);
						}catch (Throwable tb) {
							Log.e("ViewUtil", ".parseAttributes(..., ...) - failed to load adapter", tb);
						}
					}
				}

				if (adapter != null) {
					// AdapterView.setAdapter takes an Adapter, so an ExpandableListAdapter is set
					// through a reflective setAdapter(ExpandableListAdapter) on the view's class,
					// such as the one ExpandableListView declares.
					if(adapter instanceof ExpandableListAdapter) {
						try {
							view.getClass().getMethod("setAdapter", ExpandableListAdapter.class).invoke(view, adapter);
						}catch (Throwable t) {
							Log.e(ViewUtil.class, t);
						}
					}else {
						((AdapterView<Adapter>) view).setAdapter((Adapter) adapter);
					}
				}
			}

		}

		// A TypedArray must be recycled once read and must not be used afterwards.
		array.recycle();

	}

	/**
	 * Returns the laid-out height, or the last measured height while the view has not been laid
	 * out (height 0); returns 0 for null.
	 */
	public static int getHeight(final View root) {

		if (root != null) {
			final int height = root.getHeight();
			return height > 0 ? height : root.getMeasuredHeight();
		}

		return 0;

	}

	/**
	 * Like getHeight(View), but when there is no laid-out height it first measures the view
	 * against the given bounds, so the measured height returned is current.
	 */
	public static int getHeight(final View root, final int maxWidth, final int maxHeight) {

		if (root != null) {
			final int height = root.getHeight();
			if (height > 0) {
				return height;
			}else {
				ViewUtil.measure(root, maxWidth, maxHeight);
				return root.getMeasuredHeight();
			}
		}

		return 0;

	}

	/**
	 * Builds both measure specs from the view's layout params, treating a view without params as
	 * wrap_content in both directions.
	 */
	public static void measure(final View view, final int maxWidth, final int maxHeight) {

		final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

		if (layoutParams != null) {
			view.measure(
			        prepareMeasureSpec(maxWidth, layoutParams.width),
			        prepareMeasureSpec(maxHeight, layoutParams.height));
		}else {
			view.measure(
			        prepareMeasureSpec(maxWidth, LayoutParams.WRAP_CONTENT),
			        prepareMeasureSpec(maxHeight, LayoutParams.WRAP_CONTENT));
		}

	}

	/**
	 * Maps a layout dimension to a MeasureSpec under the available size. With size 500,
	 * wrap_content gives at most 500 and match_parent gives exactly 500. An explicit 120 gives
	 * exactly 120 regardless of size, and any other negative value gives an unspecified spec of 0.
	 */
	public static int prepareMeasureSpec(final int size, final int layoutSpec) {

		if (layoutSpec == LayoutParams.WRAP_CONTENT) {
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.AT_MOST);
		}else if (layoutSpec == LayoutParams.MATCH_PARENT) {
			return MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
		}else if (layoutSpec >= 0) {
			return MeasureSpec.makeMeasureSpec(layoutSpec, MeasureSpec.EXACTLY);
		}else {
			return MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}

	}

	/**
	 * Scrolls the first scrollable view found in pre-order back to its top-left corner and reports
	 * whether one was found; only that one view is scrolled.
	 */
	public static boolean scrollToBegin(final View view) {

		if (view instanceof WebView) {
			view.scrollTo(0, 0);
			return true;
		}else if (view instanceof ScrollView) {
			view.scrollTo(0, 0);
			return true;
		}else if (view.isScrollContainer()) {
			view.scrollTo(0, 0);
			return true;
		}else if (view instanceof ViewGroup) {

			final ViewGroup viewGroup = (ViewGroup) view;
			final int children = viewGroup.getChildCount();

			for (int i = 0; i < children; i++) {
				if (scrollToBegin(viewGroup.getChildAt(i))) {
					return true;
				}
			}

		}

		return false;

	}

	/**
	 * Forwards item selection to a public method of the hosting context with the signature
	 * (AdapterView, View, int, long), named by the layout attribute.
	 */
	private static class OnItemSelectedDelegate implements OnItemSelectedListener {

		private final String methodName;
		/**
		 * Cached lookup result for the context below; while null, events do nothing.
		 */
		private Method method;
		/**
		 * Context the method was resolved against. It is compared by identity, so a view shown in
		 * another context triggers a new lookup.
		 */
		private Context context;

		private OnItemSelectedDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

			if (parent.getContext() != this.context) {

				this.context = parent.getContext();
				this.method = null;

				try {
					// getMethod finds only public methods, inherited ones included; a missing
					// method is logged once per context.
					this.method = this.context.getClass().getMethod(this.methodName, AdapterView.class, View.class, Integer.TYPE, Long.TYPE);
				}catch (SecurityException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}catch (NoSuchMethodException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}

			}

			if (this.method != null) {
				try {
					this.method.invoke(parent.getContext(), parent, view, position, id);
				}catch (IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}catch (IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}catch (InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}

		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {

			if (parent.getContext() != this.context) {

				this.context = parent.getContext();
				this.method = null;

				try {
					this.method = this.context.getClass().getMethod(this.methodName, AdapterView.class, View.class, Integer.TYPE, Long.TYPE);
				}catch (SecurityException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}catch (NoSuchMethodException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}

			}

			if (this.method != null) {
				try {
					// With nothing selected, the same handler receives a null view,
					// INVALID_POSITION and INVALID_ROW_ID, which it can test to tell this case
					// apart.
					this.method.invoke(parent.getContext(), parent, null, android.widget.AdapterView.INVALID_POSITION, android.widget.AdapterView.INVALID_ROW_ID);
				}catch (IllegalArgumentException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}catch (IllegalAccessException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}catch (InvocationTargetException e) {
					Log.e(this, ".onNothingSelected(...)", e);
				}
			}

		}

	}

	/**
	 * Forwards selection to a one-argument public method of the context that takes the selected
	 * adapter item itself.
	 */
	private static class OnItemSelectedDereferencedDelegate implements OnItemSelectedListener {

		private final String methodName;
		private Method method;
		private Context context;

		private OnItemSelectedDereferencedDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {

			Object adapterItem = null;

			if (parent.getContext() != this.context) {

				this.context = parent.getContext();
				this.method = null;

				// The item is fetched here because its runtime class picks the method; on later
				// events it is fetched at invocation time instead.
				adapterItem = parent.getItemAtPosition(position);

				if (adapterItem != null) {
					try {
						// Matching uses the item's exact runtime class, so a method declared for a
						// supertype or interface of the item is not found.
						this.method = this.context.getClass().getMethod(this.methodName, adapterItem.getClass());
					}catch (SecurityException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					}catch (NoSuchMethodException e) {
						Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
					}
				}

			}

			if (this.method != null) {
				try {
					this.method.invoke(parent.getContext(), adapterItem == null ? parent.getItemAtPosition(position) : adapterItem);
				}catch (IllegalArgumentException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}catch (IllegalAccessException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}catch (InvocationTargetException e) {
					Log.e(this, ".onItemSelected(..., ..., " + position + ", " + id + ")", e);
				}
			}

		}

		@Override
		public void onNothingSelected(final AdapterView<?> parent) {
			// Nothing to do here
		}

	}

	/**
	 * Click counterpart of OnItemSelectedDelegate, with the same signature and the same
	 * per-context caching.
	 */
	private static class OnItemClickDelegate implements OnItemClickListener {

		private final String methodName;
		private Method method;
		private Context context;

		private OnItemClickDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

			if (parent.getContext() != this.context) {

				this.context = parent.getContext();
				this.method = null;

				try {
					this.method = this.context.getClass().getMethod(this.methodName, AdapterView.class, View.class, Integer.TYPE, Long.TYPE);
				}catch (SecurityException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}catch (NoSuchMethodException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}

			}

			if (this.method != null) {
				try {
					this.method.invoke(parent.getContext(), parent, view, position, id);
				}catch (IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}catch (IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}catch (InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}

		}

	}

	/**
	 * Passes the clicked adapter item to a one-argument public method of the context.
	 */
	private static class OnItemClickDereferencedDelegate implements OnItemClickListener {

		private final String methodName;
		private Method method;
		private Context context;

		private OnItemClickDereferencedDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

			Object adapterItem = null;

			if (parent.getContext() != this.context) {

				this.context = parent.getContext();
				this.method = null;

				adapterItem = parent.getItemAtPosition(position);

				if (adapterItem == null) {

					// no item to match the parameter type against: take the first public non-static one-argument method of that name
					for (Method method : this.context.getClass().getMethods()) {
						if (((method.getModifiers() & (Modifier.PUBLIC | Modifier.STATIC)) == Modifier.PUBLIC)
						        && method.getName().equals(this.methodName)
						        && method.getParameterTypes().length == 1) {
							this.method = method;
							break;
						}
					}

				}else {

					try {
						this.method = this.context.getClass().getMethod(this.methodName, adapterItem.getClass());
					}catch (SecurityException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					}catch (NoSuchMethodException e) {
						Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
					}

				}

			}

			if (this.method != null) {
				try {
					// adapterItem is non-null only on events that performed a lookup with a
					// non-null item; otherwise the item is read again at the clicked position.
					this.method.invoke(parent.getContext(), adapterItem == null ? parent.getItemAtPosition(position) : adapterItem);
				}catch (IllegalArgumentException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}catch (IllegalAccessException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}catch (InvocationTargetException e) {
					Log.e(this, ".onItemClick(..., ..., " + position + ", " + id + ")", e);
				}
			}

		}

	}

	/**
	 * Forwards visibility changes to a public method of the view's context taking (View, int).
	 */
	private static class OnVisibilityChangedDelegate implements OnVisibilityChangedListener {

		private final String methodName;
		private Method method;
		private Context context;

		private OnVisibilityChangedDelegate(final String methodName) {
			super();
			this.methodName = methodName;
		}

		@Override
		public void onVisibilityChanged(final View view, final int visibility) {

			if (view.getContext() != this.context) {

				this.context = view.getContext();
				this.method = null;

				try {
					this.method = this.context.getClass().getMethod(this.methodName, View.class, Integer.TYPE);
				}catch (SecurityException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}catch (NoSuchMethodException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}

			}

			if (this.method != null) {
				try {
					// view.getContext() is the cached context here, since the check above
					// re-resolves whenever they differ.
					this.method.invoke(view.getContext(), view, visibility);
				}catch (IllegalArgumentException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}catch (IllegalAccessException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}catch (InvocationTargetException e) {
					Log.e(this, ".onVisibilityChanged(..., " + visibility + ")", e);
				}
			}

		}

	}

}
