/*
 * Slides a view off or onto the screen in one compass direction, using pixel-based translate
 * animations started through the shared animate helper. Distances come from selectWidth and
 * selectHeight, whose mask argument chooses between the view's own size and screen-based extents.
 * The moveOutFrom and moveInFrom methods only forward to the To method for the opposite direction.
 * The height-based moves can also take an extra offset that is added to the distance travelled.
 */
package de.evlator.base.ui.animation;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationUtils extends AnimationUtils {

	/**
	 * Bit flags for the mask argument: NONE (also DEFAULT) sizes moves by the view itself, and
	 * MAP_TO_SCREEN sizes them by screen metrics.
	 */
	public static final int NONE = 0;
	public static final int DEFAULT = NONE;
	public static final int MAP_TO_SCREEN = 1;

	private TranslateAnimationUtils() {
	}

	/**
	 * Returns the horizontal distance: with MAP_TO_SCREEN the full display width in pixels,
	 * otherwise the laid-out width, or the measured width before layout; a null view yields 0.
	 */
	private static int selectWidth(View view, int mask) {
		if (view != null) {
			if ((mask & MAP_TO_SCREEN) != 0) {
				final Resources resources = view.getResources();
				final DisplayMetrics displayMetrics = resources.getDisplayMetrics();
				return displayMetrics.widthPixels;
			} else {
				if (view.getWidth() > 0) {
					return view.getWidth();
				} else {
					return view.getMeasuredWidth();
				}
			}
		}
		return 0;
	}

	/**
	 * Returns the vertical distance as the view height (the measured height before layout), plus
	 * the view's top on screen when MAP_TO_SCREEN is set; e.g. a top at 300 and a height of 100
	 * give 400, so moving up by that much puts the bottom edge at the top of the screen.
	 */
	private static int selectHeight(View view, int mask) {
		if (view != null) {
			int y = 0;
			if ((mask & MAP_TO_SCREEN) != 0) {
				final int[] location = new int[2];
				view.getLocationOnScreen(location);
				y = location[1];
			}
			int height;
			if (view.getHeight() > 0) {
				height = view.getHeight();
			} else {
				height = view.getMeasuredHeight();
			}
			return y + height;
		}
		return 0;
	}

	/**
	 * Leaving from the north means travelling south, so this only forwards to moveOutToSouth.
	 */
	public static TranslateAnimation moveOutFromNorth(View view, int mask, Animation.AnimationListener animationListener) {
		return moveOutToSouth(view, mask, animationListener);
	}

	public static TranslateAnimation moveOutFromEast(View view, int mask, Animation.AnimationListener animationListener) {
		return moveOutToWest(view, mask, animationListener);
	}

	public static TranslateAnimation moveOutFromSouth(View view, int mask, Animation.AnimationListener animationListener) {
		return moveOutToNorth(view, mask, animationListener);
	}

	public static TranslateAnimation moveOutFromWest(View view, int mask, Animation.AnimationListener animationListener) {
		return moveOutToEast(view, mask, animationListener);
	}

	/**
	 * Ends shifted up by the full selected height, starting from the view's current position.
	 */
	public static TranslateAnimation moveOutToNorth(View view, int mask, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new TranslateAnimation(0, 0, 0, -selectHeight(view, mask)));
	}

	public static TranslateAnimation moveOutToEast(View view, int mask, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new TranslateAnimation(0, selectWidth(view, mask), 0, 0));
	}

	public static TranslateAnimation moveOutToSouth(View view, int mask, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new TranslateAnimation(0, 0, 0, selectHeight(view, mask)));
	}

	public static TranslateAnimation moveOutToWest(View view, int mask, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new TranslateAnimation(0, -selectWidth(view, mask), 0, 0));
	}

	public static TranslateAnimation moveInFromNorth(View view, int mask, Animation.AnimationListener animationListener) {
		return moveInToSouth(view, mask, animationListener);
	}

	public static TranslateAnimation moveInFromNorth(View view, int offset, int mask, Animation.AnimationListener animationListener) {
		return moveInToSouth(view, offset, mask, animationListener);
	}

	public static TranslateAnimation moveInFromEast(View view, int mask, Animation.AnimationListener animationListener) {
		return moveInToWest(view, mask, animationListener);
	}

	public static TranslateAnimation moveInFromSouth(View view, int mask, Animation.AnimationListener animationListener) {
		return moveInToNorth(view, 0, mask, animationListener);
	}

	public static TranslateAnimation moveInFromSouth(View view, int offset, int mask, Animation.AnimationListener animationListener) {
		return moveInToNorth(view, offset, mask, animationListener);
	}

	public static TranslateAnimation moveInFromWest(View view, int mask, Animation.AnimationListener animationListener) {
		return moveInToEast(view, mask, animationListener);
	}

	public static TranslateAnimation moveInToNorth(View view, int mask, Animation.AnimationListener animationListener) {
		return moveInToNorth(view, 0, mask, animationListener);
	}

	/**
	 * Starts the view height plus offset below its place and slides up into it; e.g. a height of
	 * 100 and an offset of 20 start it 120 pixels down.
	 */
	public static TranslateAnimation moveInToNorth(View view, int offset, int mask,
			Animation.AnimationListener animationListener) {
		final int height = selectHeight(view, mask) + offset;
		return animate(view, animationListener, new TranslateAnimation(0, 0, height, 0));
	}

	/**
	 * Starts one selected width to the left and slides right into place.
	 */
	public static TranslateAnimation moveInToEast(View view, int mask, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new TranslateAnimation(-selectWidth(view, mask), 0, 0, 0));
	}

	public static TranslateAnimation moveInToSouth(View view, int mask, Animation.AnimationListener animationListener) {
		return moveInToSouth(view, 0, mask, animationListener);
	}

	/**
	 * Mirror of moveInToNorth: both terms are negated, so the view starts height plus offset above
	 * its place and slides down to rest.
	 */
	public static TranslateAnimation moveInToSouth(View view, int offset, int mask,
			Animation.AnimationListener animationListener) {
		final int height = -selectHeight(view, mask) - offset;
		return animate(view, animationListener, new TranslateAnimation(0, 0, height, 0));
	}

	public static TranslateAnimation moveInToWest(View view, int mask, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new TranslateAnimation(selectWidth(view, mask), 0, 0, 0));
	}

}
