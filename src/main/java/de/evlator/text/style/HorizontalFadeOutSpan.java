/*
 * Puts one precomputed horizontal gradient shader on the paint of the covered text.
 */
package de.evlator.text.style;

import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

/**
 * Fades the text it covers out from the colour to transparent, across fadeWidth pixels starting at
 * fadeStart pixels from the left of the layout; text left of that keeps the colour, text right of
 * it is not seen.
 */
public class HorizontalFadeOutSpan extends CharacterStyle implements UpdateAppearance {

	private final Shader shader;

	public HorizontalFadeOutSpan(final int color, final float fadeWidth, final float fadeStart) {
		super();
		// The end colour has the same RGB with alpha cleared. The width is at least 1 px, so the
		// start and end points never coincide; fadeStart 100 with fadeWidth 0 fades across 100 to
		// 101. CLAMP keeps full colour left of the start and full transparency right of the end.
		shader = new LinearGradient(fadeStart, 0f, fadeStart + Math.max(fadeWidth, 1f), 0f, color, color & 0x00FFFFFF,
		        Shader.TileMode.CLAMP);
	}

	@Override
	public void updateDrawState(final TextPaint paint) {
		paint.setShader(shader);
	}

}
