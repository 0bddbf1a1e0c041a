/*
 * Holds the geometry of one page region in nine int slots plus a scale, filled by
 * PDFPage.adjustViewPort and read by PDFReader.renderPage; slot 0 starts at -1, slots 1 and 2 hold
 * the origin, 3 and 4 the bitmap size, 5 and 6 the scaled content size and 7 and 8 the unscaled
 * origin. Instances come from obtain and go back through recycle into a linked pool of at most 10,
 * guarded by sPoolMutex.
 */
package de.evlator.pdfreader;

import android.graphics.drawable.Drawable;

public final class PDFViewPort {
	
	private static final Object sPoolMutex = new Object();

	private static PDFViewPort sPool;
	private static int aPoolSize;

	public static PDFViewPort obtain() {
		synchronized(sPoolMutex) {
			if (aPoolSize > 0) {
				PDFViewPort port = sPool;
				sPool = sPool.next;
				port.next = null;
				aPoolSize--;
				return port;
			}
		}
		return new PDFViewPort();
	}

	/* package */float scale;
	/* package */final int[] data = new int[9];

	public int getScaledContentWidth() {
		return data[5];
	}

	public int getScaledContentHeight() {
		return data[6];
	}

	private int getViewPortX() {
		return data[7];
	}

	private int getViewPortY() {
		return data[8];
	}

	private float getScale() {
		return scale;
	}

	private PDFViewPort() {
		super();
		data[0] = -1;
	}
	
	public void recycle() {
		clear();
		synchronized(sPoolMutex) {
			// A pooled instance can be handed to another caller by obtain, so it must not be used
			// after recycle.
			if (aPoolSize < 10) {
				next = sPool;
				sPool = this;
				aPoolSize++;
			}
		}
	}

	private PDFViewPort clear() {
		data[0] = -1;
		for (int i=1;i<data.length;i++) {
			data[i] = 0;
		}
		scale = 0;
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (!(obj instanceof PDFViewPort)) {
			return false;
		}

		PDFViewPort port = (PDFViewPort) obj;
		if (port.scale != scale) {
			return false;
		}

		for (int i=0;i<data.length;i++) {
			if (port.data[i] != data[i]) {
				return false;
			}
		}

		return true;
	}

	private PDFViewPort next;
	public PDFViewPort set(PDFViewPort port) {
		System.arraycopy(port.data, 0, data, 0, data.length);
		scale = port.scale;
		return this;
	}

	public Drawable copyBounds(Drawable drawable) {
		// Bounds are in unscaled units: origin 100,50 from slots 7 and 8 with scale 2 maps a
		// 400x300 drawable to 100,50,300,200.
		drawable.setBounds(getViewPortX(), getViewPortY(),
				getViewPortX() + Math.round(drawable.getIntrinsicWidth() / getScale()),
				getViewPortY() + Math.round(drawable.getIntrinsicHeight() / getScale())
		);
		return drawable;
	}
}
