/*
 * Fades a view in or out by building an alpha animation from fully transparent to opaque or back,
 * then handing it to the shared animate helper, which starts it.
 */
package de.evlator.base.ui.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class AlphaAnimationUtils extends AnimationUtils {

	private AlphaAnimationUtils() {
	}

	public static AlphaAnimation fadeIn(View view, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new AlphaAnimation(0f, 1f));
	}

	public static AlphaAnimation fadeOut(View view, Animation.AnimationListener animationListener) {
		return animate(view, animationListener, new AlphaAnimation(1f, 0f));
	}

}
