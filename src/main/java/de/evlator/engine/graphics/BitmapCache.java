/*
 * Caches decoded images per file, shared through a lazily created singleton, and hands out
 * EntryDrawable objects that hold weak references back to a shared Entry. An acquire call finds or
 * creates the Entry by the file's hash code, then loads it at once, queues it for the background
 * HandlerThread, or leaves it EMPTY, depending on the mode bits in the flags. Loading decodes
 * images larger than 512 pixels per side into a grid of 512x512 tiles, marks the Entry LOADED and
 * pulses every live holder on the callback looper. purge frees entries that no attached drawable
 * still uses, and holdLoading/pushLoading bracket phases in which loading is postponed and then
 * caught up.
 */
package de.evlator.engine.graphics;

import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.widget.ImageView;

import de.evlator.graphics.ScaleLevelDrawable;
import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class BitmapCache {

	/**
	 * Growth step of the reusable bitmap pool: offerBitmaps enlarges the array in multiples of
	 * this count.
	 */
	private static final int DEFAULT_BITMAP_SIZE = 16;
	/**
	 * Chooses between handing freed bitmaps to the reuse pool and recycling them straight away in
	 * offerBitmaps, purge and load.
	 */
	private static boolean BITMAP_REUSE_ENABLED;

	/**
	 * Message codes for the background handler; MESSAGE_LOAD and MESSAGE_CROP carry the entry key
	 * in arg1.
	 */
	private static final int MESSAGE_LOAD = 1;
	private static final int MESSAGE_PURGE = 2;
	private static final int MESSAGE_CROP = 3;

	private static final Bitmap.Config DEFAULT_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
	private static final boolean DEFAULT_DITHER = false;

	/**
	 * Bilder werden ohne Alphakanal (RGB_565) geladen.
	 */
	public static final int FLAG_OPAQUE = 0x20;
	public static final int FLAG_FIT_ASPECT = 0x10;
	/**
	 * Transparente Ränder der Bilder werden abgeschnitten.
	 */
	public static final int FLAG_CROP = 0x8;
	/**
	 * Bilder werden erst beim {@code draw(Canvas)} geladen und anschliessend gequeued.
	 */
	public static final int FLAG_ON_DRAW_QUEUED = 0x3;
	/**
	 * Bilder werden erst beim {@code draw(Canvas)} geladen und anschliessend gequeued.
	 */
	public static final int FLAG_ON_DRAW_QUEUED_PREFETCH_SIZE = 0x4 | 0x3;
	/**
	 * Bild werden erst beim {@code draw(Canvas)} geladen.
	 */
	public static final int FLAG_ON_DRAW	= 0x1;
	/**
	 * Bilder werden zum Laden (Asynchron) in die Queue eingehängt.
	 */
	public static final int FLAG_QUEUED = 0x2;
	/**
	 * Bilder werden zum Laden (Asynchron) in die Queue eingehängt.
	 */
	public static final int FLAG_QUEUED_PREFETCH_SIZE = 0x4 | 0x2;
	/**
	 * Bilder werden direkt beim {@code acquire(...)} geladen.
	 */
	public static final int FLAG_IMMEDIATE = 0;
	/**
	 * Beim Aufrufen des {@code acquire(...)} wird zuerst nur die Bildgröße geladen.<br>
	 * Diese Flag kann mit anderen kombiniert werden.
	 */
	public static final int FLAG_PREFETCH_SIZE = 0x4;

	/**
	 * Bits kept in Entry.flags, a separate set from the public FLAG_ values: crop already
	 * computed, crop requested, some tile has alpha, alpha already tested.
	 */
	static final int ENTRY_FLAG_CROP_PASSED = 0x8;
	static final int ENTRY_FLAG_CROP_REQUEST = 0x4;
	static final int ENTRY_FLAG_HAS_ALPHA = 0x2;
	static final int ENTRY_FLAG_ALPHA_TESTED = 0x1;

	/**
	 * Shared zero-length holder array; addHolder always replaces it with a new array rather than
	 * writing into it.
	 */
	private static final WeakReference<EntryDrawable>[] EMPTY_HOLDERS = new WeakReference[0];

	private static BitmapCache aInstance;

	/**
	 * Entries keyed by File.hashCode(); a key can map to null, which records that creating or
	 * loading that file failed.
	 */
	private SparseArray<Entry> aEntries;
	private BitmapCacheQueueHandler aBackgroundHandler;
	private PulseHandler aPulseHandler;
	/**
	 * Stays false after construction.
	 */
	final boolean aUseDP;
	/**
	 * Lock that guards the pool array and its fill count aReuseableBitmapSize.
	 */
	private Object aReuseableBitmapMutex;
	private Bitmap[] aReuseableBitmaps;
	private int aReuseableBitmapSize;
	/**
	 * Nesting counter of holdLoading calls; while it is above zero, immediate loads are skipped
	 * and queued entries are not posted.
	 */
	private int aHoldImmediate;
	/**
	 * Held softly so that, under memory pressure, the collector can drop the Finalizer, whose
	 * finalize recycles the whole pool.
	 */
	private SoftReference<Finalizer> aReuseableBitmapsFinalizer;
	/**
	 * Scratch point filled by sizeOf; it is only used inside getEntry while aEntries is locked.
	 */
	private Point aSize;
	Resources aResources;
	/**
	 * Decode scratch buffer for loads running on the caller's thread; the background handler keeps
	 * its own buffer, so the two threads never decode into the same array.
	 */
	byte[] aTempStorage;

	public BitmapCache(Resources res, Looper callbackLooper) {
		super();

		aUseDP = false;
		aSize = new Point();
		aEntries = new SparseArray<Entry>();
		aReuseableBitmapMutex = new Object();
		aReuseableBitmaps = new Bitmap[0];
		aTempStorage = new byte[32 * 1024];
		aResources = res;
		
		// Priority 10 is Android's background thread priority, so queued decoding yields to the UI
		// thread.
		HandlerThread aBackgroundThread = new HandlerThread("BitmapCacheQueue", 10);
		aBackgroundThread.start();
		Looper aBackgroundLooper = aBackgroundThread.getLooper();
		// getLooper blocks until the thread's looper exists and returns null only if the thread
		// did not start.
		if(aBackgroundLooper == null) throw new RuntimeException("failed to create bitmap cache queue");

		this.aBackgroundHandler = new BitmapCacheQueueHandler(aBackgroundLooper, this);
		// Pulses to holders are delivered on the caller-supplied looper, so drawables are notified
		// on that thread after a background load.
		this.aPulseHandler = new PulseHandler(callbackLooper);
	}

	public static BitmapCache getInstance() {
		return aInstance;
	}

	/**
	 * Only the first call's resources and looper are used; later calls return the existing
	 * instance until destroy clears it.
	 */
	public static BitmapCache getInstance(Resources res, Looper callbackLooper) {
		if(aInstance == null) {
			synchronized(BitmapCache.class) {
				if(aInstance == null) {
					aInstance = new BitmapCache(res, callbackLooper);
				}
			}
		}
		return aInstance;
	}

	private static class PulseHandler extends Handler {
		public PulseHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the Entry that load just switched from LOADING to LOADED.
			pulseHolders((Entry)msg.obj);
		}
	}

	private static class BitmapCacheQueueHandler extends Handler {
		private BitmapCache aBitmapCache;
		/**
		 * Own 32 KB decode buffer for the background thread, kept apart from the cache's buffer
		 * used by synchronous loads.
		 */
		private byte[] aTempStorage;

		private BitmapCacheQueueHandler(Looper looper, BitmapCache bitmapCache) {
			super(looper);
			this.aTempStorage = new byte[32 * 1024];
			this.aBitmapCache = bitmapCache;
		}

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MESSAGE_LOAD:
					Entry entry;
					// Looks the entry up again by key because purge, destroy or a failed acquire
					// may have replaced or removed it since the message was posted.
					synchronized(aBitmapCache.aEntries) {
						entry = aBitmapCache.aEntries.get(msg.arg1);
					}
					if(entry != null) {
						synchronized(entry) {
							if(entry.state != EntryState.LOADING) return;
							// Nobody attached still wants the image, so the load is dropped and
							// the entry returns to EMPTY; a later enqueue will post a new message.
							if(!BitmapCache.hasHolders(entry)) {
								entry.state = EntryState.EMPTY;
								return;
							}
						}
						// Runs outside the entry lock so the decode does not block threads that
						// add or remove holders.
						if(!aBitmapCache.load(entry, aTempStorage)) {
							synchronized(entry) {
								// A failed load that did not mark the entry BROKEN (for example
								// after running out of memory) goes back to EMPTY so it can be
								// queued again.
								if(entry.state == EntryState.LOADING) entry.state = EntryState.EMPTY;
							}
						}
					}
					return;

				case MESSAGE_PURGE:
					aBitmapCache.purge(false);
					return;

				case MESSAGE_CROP:
					Entry entry2;
					synchronized(aBitmapCache.aEntries) {
						entry2 = aBitmapCache.aEntries.get(msg.arg1);
					}
					if(entry2 != null) {
						synchronized(entry2) {
							// Cropping needs the decoded pixels and is skipped when no attached
							// drawable uses the entry.
							if(entry2.state != EntryState.LOADED) return;
							if(!BitmapCache.hasHolders(entry2)) return;
						}
						entry2.crop(aBitmapCache);
					}
					return;
			}

			super.handleMessage(msg);
		}
	}

	/**
	 * Returns a pooled bitmap of exactly the requested size for use as inBitmap, or null so the
	 * decoder allocates a new one.
	 */
	private Bitmap requestBitmap(int width, int height) {
		if(BITMAP_REUSE_ENABLED) {
			synchronized(aReuseableBitmapMutex) {
				for(int i = 0; i < aReuseableBitmapSize; i++) {
					Bitmap bmp = aReuseableBitmaps[i];

					if(bmp.getWidth() == width && bmp.getHeight() == height) {
						// remove from pool
						// and return (unsafe!)
						if(i + 1 < aReuseableBitmapSize) {
							// Removal swaps the last pooled bitmap into the freed slot; e.g. with
							// 3 pooled and a match at 0, slot 0 gets the former slot 2 and the
							// count drops to 2.
							aReuseableBitmaps[i] = aReuseableBitmaps[aReuseableBitmapSize - 1];
						}

						aReuseableBitmapSize--;
						aReuseableBitmaps[aReuseableBitmapSize] = null;

						Log.d(this, ".requestBitmap(" + width + ", " + height + ") " + aReuseableBitmapSize + " entries remaining");
						return bmp;
					}
				}

				// only if memory is getting low
				final Runtime runtime = Runtime.getRuntime();

				// With no size match, the whole pool is recycled when free heap is below 8 bytes
				// per requested pixel, e.g. under 80,000 bytes for 100x100.
				if(runtime.freeMemory() < width * height * 8) {
					Log.d(this, ".requestBitmap(" + width + ", " + height + ") kick in recycling (" + runtime.freeMemory() + " / " + runtime.totalMemory() + ")");
					recycleBitmaps();
				}
			}
		}
		return null;
	}

	/**
	 * Takes the first size bitmaps of the array: with reuse on they join the pool, otherwise they
	 * are recycled and their slots set to null.
	 */
	private void offerBitmaps(Bitmap[] bitmaps, int size) {
		if(BITMAP_REUSE_ENABLED) {
			synchronized(aReuseableBitmapMutex) {
				int dstPos = aReuseableBitmapSize;

				if(dstPos + size > aReuseableBitmaps.length) {
					// Adds room in steps of DEFAULT_BITMAP_SIZE: an empty pool offered 5 bitmaps
					// grows from 0 to 16 slots, offered 20 it grows to 32.
					Bitmap[] newBitmaps = new Bitmap[aReuseableBitmaps.length + ((size / DEFAULT_BITMAP_SIZE) + 1) * DEFAULT_BITMAP_SIZE];
					System.arraycopy(aReuseableBitmaps, 0, newBitmaps, 0, dstPos);
					aReuseableBitmaps = newBitmaps;
				}

				for(int i = 0; i < size; i++) {
					aReuseableBitmaps[aReuseableBitmapSize++] = bitmaps[i];
				}

				// Recreates the soft-held Finalizer when absent or already collected, so pool
				// contents stay tied to memory pressure.
				if(aReuseableBitmapsFinalizer == null || (aReuseableBitmapsFinalizer != null && aReuseableBitmapsFinalizer.get() == null)) {
					aReuseableBitmapsFinalizer = new SoftReference<BitmapCache.Finalizer>(new Finalizer());
				}

				Log.d(this, ".offerBitmaps(...) " + aReuseableBitmapSize + " entries remaining");
			}
		}
		else {
			for(int i = 0; i < size; i++) {
				bitmaps[i].recycle();
				bitmaps[i] = null;
			}
		}
	}

	/**
	 * Returns true only when reuse is on and the pool held at least one bitmap; load's
	 * out-of-memory retries use this result to decide whether a retry can help.
	 */
	private boolean recycleBitmaps() {
		if(BITMAP_REUSE_ENABLED) {
			synchronized(aReuseableBitmapMutex) {
				if(aReuseableBitmapSize > 0) {
					for(int i = 0; i < aReuseableBitmapSize; i++) {
						aReuseableBitmaps[i].recycle();
						aReuseableBitmaps[i] = null;
					}

					aReuseableBitmapSize = 0;
					Log.d(this, ".recycleBitmaps() 0 entries remaining");
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the existing entry for the file's hash code unchanged, whatever size or flags are
	 * passed now; only the first request's parameters shape a new entry.
	 */
	private Entry getEntry(File file, int maxWidth, int maxHeight, int flags, byte[] tempStorage, boolean isAssetFile) {
		synchronized(aEntries) {
			final int key = file.hashCode();
			final int i = aEntries.indexOfKey(key);
			if(i >= 0) return aEntries.valueAt(i);

			// A size limit needs the real dimensions to pick a sample size, so prefetching the
			// size is forced whenever both limits are positive.
			if(maxWidth > 0 && maxHeight > 0) flags |= FLAG_PREFETCH_SIZE;

			Entry entry = null;

			// Only the two mode bits decide: 0 loads now, 1 or 3 waits for drawing, 2 queues;
			// prefetch, crop and the other bits do not change the case.
			switch(flags & (FLAG_ON_DRAW | FLAG_QUEUED)) {
				case FLAG_IMMEDIATE:

					entry = new Entry();
					entry.key = key;
					entry.file = file;
					entry.asset = isAssetFile;
					entry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;

					if(maxWidth > 0 && maxHeight > 0) {
						// load and check size

						if(sizeOf(file, aSize, isAssetFile)) {
							entry.sampleSize = calculateSampleSize(maxWidth, maxHeight, aSize.x, aSize.y);
							entry.setSize(this, aSize.x / entry.sampleSize, aSize.y / entry.sampleSize);
						}
						else {
							// The file's bounds could not be read, so null is stored and later
							// requests for this file return null.
							entry = null;
						}
					}
					else {
						entry.sampleSize = 1;
					}

					if(entry != null) {
						// While loading is held the entry stays EMPTY and pushLoading loads it
						// later; it is dropped only when the load failed and marked it BROKEN, not
						// after a recoverable out-of-memory failure.
						if(aHoldImmediate == 0 && !load(entry, tempStorage) && (entry.state == EntryState.BROKEN)) {
							entry = null;
						}
					}
					break;

				case FLAG_ON_DRAW:
				case FLAG_ON_DRAW | FLAG_QUEUED:
				case FLAG_QUEUED:
					// With prefetch, an entry exists only if the bounds can be read; otherwise
					// null is stored under the key.
					if((flags & FLAG_PREFETCH_SIZE) != 0) {
						// just load and check size for scaling
						if(sizeOf(file, aSize, isAssetFile)) {
							entry = new Entry();
							entry.key = key;
							entry.file = file;
							entry.asset = isAssetFile;
							entry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
							entry.sampleSize = calculateSampleSize(maxWidth, maxHeight, aSize.x, aSize.y);
							entry.setSize(this, aSize.x / entry.sampleSize, aSize.y / entry.sampleSize);
						}
					}
					else {
						entry = new Entry();
						entry.key = key;
						entry.file = file;
						entry.asset = isAssetFile;
						entry.flags = (flags & FLAG_CROP) == FLAG_CROP ? ENTRY_FLAG_CROP_REQUEST : 0;
						// Without a size limit the full image is decoded, and its dimensions stay
						// -1 until load sets them.
						entry.sampleSize = 1;
					}
					break;
			}

			aEntries.put(key, entry);
			return entry;
		}
	}

	/**
	 * Returns true when the entry ends up LOADED; marks it BROKEN (and drops its file) on
	 * unreadable data, but leaves the state alone after out-of-memory failures so a later attempt
	 * can succeed.
	 */
	boolean load(Entry entry, byte[] tempStorage) {
		if(entry.state == EntryState.BROKEN) return false;
		if(entry.state == EntryState.LOADED) return true;

		// loadIsActive flags a second load of the same entry while one is still running; the state
		// check above does not rule that out.
		if(entry.loadIsActive) {
			Log.e(this, "EY, DA LÄUFT NOCH EINER!!!!");
		}

		entry.loadIsActive = true;
		try {
			boolean isDecoded = false;
			boolean isOOM = false;

			// Files (not assets) whose size is still unknown (-1 x -1) or exceeds 2048 on either
			// side go through BitmapRegionDecoder, so a 3000x1000 file is decoded region by region
			// instead of as one full bitmap.
			if(!entry.asset && ((entry.realWidth < 0 && entry.realHeight < 0) || entry.realWidth > 2048 || entry.realHeight > 2048)) {
				BitmapRegionDecoder decoder = null;
				try {
					try {
						decoder = BitmapRegionDecoder.newInstance(entry.file.toString(), false);
					}
					catch(OutOfMemoryError oom) {
						// Gives up unless freeing memory helped: recycling the pool (when reuse is
						// on) or purging unused entries must free something, and after a purge the
						// pool is recycled again because purge may have filled it.
						if((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || (BITMAP_REUSE_ENABLED && !recycleBitmaps()))) {
							Log.e(this, oom);
							return false;
						}

						// nach dem recycling nochmal probieren
						try {
							decoder = BitmapRegionDecoder.newInstance(entry.file.toString(), true);
						}
						catch(OutOfMemoryError oom2) {
							Log.e(this, oom2);
							return false;
						}
					}

					// Set as soon as newInstance returns, even with a null decoder; only an
					// IOException leaves it false and falls through to the BitmapFactory path
					// below.
					isDecoded = true;
				}
				catch(IOException e) {
					Log.e(this, e);
				}

				if(isDecoded) {
					if(decoder == null) {
						synchronized(entry) {
							entry.state = EntryState.BROKEN;
							entry.file = null;
						}
						return false;
					}

					try {
						// The decoder reports the true pixel size, which replaces any -1
						// placeholders or prefetched, sample-scaled values.
						entry.setSize(this, decoder.getWidth(), decoder.getHeight());

						final BitmapFactory.Options options = new BitmapFactory.Options();
						options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
						options.inDither = DEFAULT_DITHER;
						options.inPreferQualityOverSpeed = true;
						options.inSampleSize = 1;
						options.inTempStorage = tempStorage;

						if((entry.flags & FLAG_OPAQUE) != 0) options.inPreferredConfig = Bitmap.Config.RGB_565;
						options.inMutable = true;

						// Images up to 512x512 become a single bitmap whose width serves as
						// tileSize.
						if((entry.realWidth <= 512) && (entry.realHeight <= 512)) {
							final Rect rect = new Rect(0, 0, entry.realWidth, entry.realHeight);
							options.inBitmap = requestBitmap(rect.width(), rect.height());

							Bitmap bitmap;
							try {
								bitmap = decoder.decodeRegion(rect, options);
							}
							catch(OutOfMemoryError oom) {
								if(!BITMAP_REUSE_ENABLED || !recycleBitmaps()) {
									if(!purge(false) || (BITMAP_REUSE_ENABLED && !recycleBitmaps())) {
										Log.e(this, oom);
										return false;
									}

									// nach dem recycling nochmal probieren
									try {
										bitmap = decoder.decodeRegion(rect, options);
									}
									catch(OutOfMemoryError oom2) {
										Log.e(this, oom2);
										return false;
									}
								}
								else {
									try {
										bitmap = decoder.decodeRegion(rect, options);
									}
									catch(OutOfMemoryError oom2) {
										Log.e(this, oom2);
										return false;
									}
								}
							}

							// A pooled bitmap taken for inBitmap is no longer in the pool; if
							// decoding failed or the result is not sameAs it, the pooled bitmap is
							// recycled here.
							if(options.inBitmap != null) {
								if(bitmap == null) {
									options.inBitmap.recycle();
									Log.d(this, ".load(...) recycled requested bitmap");
								}
								else if(!bitmap.sameAs(options.inBitmap)) {
									options.inBitmap.recycle();
									Log.d(this, ".load(...) recycled requested bitmap");
								}
							}

							if(bitmap != null) {
								entry.columns = 1;
								entry.bitmaps = new Bitmap[1];
								entry.bitmaps[0] = bitmap;
								entry.tileSize = bitmap.getWidth();
							}
							else {
								entry.state = EntryState.BROKEN;
								entry.file = null;
								return false;
							}
						}
						else {
							// Larger images are decoded as 512x512 regions row by row, clipped at
							// the right and bottom edges.
							final Rect rect = new Rect(0, 0, 512, Math.min(512, entry.realHeight));

							// Columns and rows round up: a 1300x600 image gives 3 columns and 2
							// rows, so 6 tiles of widths 512, 512, 276 and heights 512, 88.
							entry.columns = entry.realWidth / 512 + (entry.realWidth % 512 != 0 ? 1 : 0);
							Bitmap[] bitmaps = new Bitmap[entry.columns * (entry.realHeight / 512 + (entry.realHeight % 512 != 0 ? 1 : 0))];

							for(int i = 0; i < bitmaps.length;) {
								// Each row starts again at the left edge after the previous row
								// moved the rectangle past the right edge.
								rect.left = 0;
								rect.right = Math.min(512, entry.realWidth);

								while(rect.left < entry.realWidth) {
									Bitmap bitmap = null;
									options.inBitmap = requestBitmap(rect.width(), rect.height());

									try {
										bitmap = decoder.decodeRegion(rect, options);
									}
									catch(OutOfMemoryError oom) {
										if((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || (BITMAP_REUSE_ENABLED && !recycleBitmaps()))) {
											Log.e(this, oom);
											isOOM = true;
										}
										else {
											// nach dem recycling nochmal probieren
											try {
												bitmap = decoder.decodeRegion(rect, options);
											}
											catch(OutOfMemoryError oom2) {
												Log.e(this, oom2);
												isOOM = true;
											}
										}
									}

									if(options.inBitmap != null) {
										if(bitmap == null) {
											options.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										}
										else if(!bitmap.sameAs(options.inBitmap)) {
											options.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										}
									}

									if(bitmap == null) {
										// Tiles decoded so far (the first i) are handed back
										// before giving up, and the entry keeps no partial tile
										// grid.
										offerBitmaps(bitmaps, i);
										entry.columns = 0;
										entry.bitmaps = null;
										// Only a decode that returned null without running out of
										// memory is treated as a broken file.
										if(!isOOM) {
											entry.state = EntryState.BROKEN;
											entry.file = null;
										}
										return false;
									}

									bitmaps[i] = bitmap;
									rect.offset(512, 0);
									rect.right = Math.min(rect.right, entry.realWidth);
									i++;
								}

								// Moves to the next 512-pixel row and clips the bottom to the
								// image height; rect.right is reset at the top of the loop.
								rect.offset(0, 512);
								rect.bottom = Math.min(rect.bottom, entry.realHeight);
							}
							entry.bitmaps = bitmaps;
							entry.tileSize = 512;
						}
					}
					finally {
						if(decoder != null) decoder.recycle();
					}
				}
			}

			if(!isDecoded) {
				InputStream is = null;
				Bitmap bitmap;

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inTempStorage = tempStorage;
				options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
				options.inDither = DEFAULT_DITHER;
				// This path honours the sample size chosen in getEntry, e.g. 2 halves both
				// dimensions of the decoded bitmap.
				options.inSampleSize = entry.sampleSize;

				if((entry.flags & FLAG_OPAQUE) != 0) options.inPreferredConfig = Bitmap.Config.RGB_565;
				options.inPreferQualityOverSpeed = true;
				options.inMutable = true;
				options.inBitmap = requestBitmap(entry.realWidth, entry.realHeight);

				if(entry.asset) {
					AssetManager assets = aResources.getAssets();
					bitmap = null;
					if(assets != null) {
						try {
							is = assets.open("appdata/" + entry.file.toString());
							try {
								try {
									bitmap = BitmapFactory.decodeStream(is, null, options);
								}
								catch(OutOfMemoryError oom) {
									if((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || (BITMAP_REUSE_ENABLED && !recycleBitmaps()))) {
										Log.e(this, oom);
										return false;
									}

									// nach dem recycling nochmal probieren
									is.close();
									is = assets.open("appdata/" + entry.file.toString());
									try {
										bitmap = BitmapFactory.decodeStream(is, null, options);
									}
									catch(OutOfMemoryError oom2) {
										Log.e(this, oom2);
										return false;
									}
								}
							}
							finally {
								is.close();
							}
						}
						catch(FileNotFoundException e) {
							// ignore
						}
						catch(IOException e) {
							Log.e(this, e);
						}
					}
				}
				else {
					try {
						bitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
					}
					catch(OutOfMemoryError oom) {
						if((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || (BITMAP_REUSE_ENABLED && !recycleBitmaps()))) {
							Log.e(this, oom);
							return false;
						}

						// nach dem recycling nochmal probieren
						try {
							bitmap = BitmapFactory.decodeFile(entry.file.toString(), options);
						}
						catch(OutOfMemoryError oom2) {
							Log.e(this, oom2);
							return false;
						}
					}
				}

				if(options.inBitmap != null) {
					if(bitmap == null) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					}
					else if(!bitmap.sameAs(options.inBitmap)) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					}
				}

				if(bitmap == null) {
					synchronized(entry) {
						entry.state = EntryState.BROKEN;
						entry.file = null;
					}
					return false;
				}

				// Sizes come from the decoded bitmap, so they already include the sample size.
				entry.setSize(this, bitmap.getWidth(), bitmap.getHeight());
				if(entry.realWidth <= 512 && entry.realHeight <= 512) {
					entry.columns = 1;
					entry.bitmaps = new Bitmap[1];
					entry.bitmaps[0] = bitmap;
					entry.tileSize = 512;
				}
				else {
					// Bitmaps larger than 512 on either side are cut into 512-pixel tiles with the
					// same rounding as the region path, after which the full bitmap is recycled.
					entry.columns = entry.realWidth / 512 + (entry.realWidth % 512 != 0 ? 1 : 0);
					entry.bitmaps = new Bitmap[entry.columns * (entry.realHeight / 512 + (entry.realHeight % 512 != 0 ? 1 : 0))];

					for(int y = 0, i = 0; i < entry.bitmaps.length; y += 512) {
						for(int x = 0; x < entry.realWidth; x += 512, i++) {
							try {
								// The last column and row are narrower: for realWidth 1300 the
								// tile at x 1024 is 276 wide.
								entry.bitmaps[i] = Bitmap.createBitmap(bitmap, x, y, (x + 512 > entry.realWidth ? entry.realWidth - x : 512), (y + 512 > entry.realHeight ? entry.realHeight - y : 512));
							}
							catch(OutOfMemoryError oom) {
								if((!BITMAP_REUSE_ENABLED || !recycleBitmaps()) && (!purge(false) || (BITMAP_REUSE_ENABLED && !recycleBitmaps()))) {
									Log.e(this, oom);
									isOOM = true;
								}
								else {
									try {
										entry.bitmaps[i] = Bitmap.createBitmap(bitmap, x, y, (x + 512 > entry.realWidth ? entry.realWidth - x : 512), (y + 512 > entry.realHeight ? entry.realHeight - y : 512));
									}
									catch(OutOfMemoryError oom2) {
										Log.e(this, oom2);
										isOOM = true;
									}
								}
							}

							if(entry.bitmaps[i] == null) {
								// The full bitmap is recycled and the tiles made so far are handed
								// back, so a failed slicing leaves nothing allocated on the entry.
								bitmap.recycle();

								offerBitmaps(entry.bitmaps, i);
								entry.columns = 0;
								entry.bitmaps = null;
								if(!isOOM) {
									entry.state = EntryState.BROKEN;
									entry.file = null;
								}
								return false;
							}
						}
					}
					bitmap.recycle();
					entry.tileSize = 512;
				}
			}

			// The alpha test runs once per entry and persists across reloads; one tile with alpha
			// is enough to set ENTRY_FLAG_HAS_ALPHA.
			if((entry.flags & ENTRY_FLAG_ALPHA_TESTED) != ENTRY_FLAG_ALPHA_TESTED) {
				for(Bitmap bitmap : entry.bitmaps) {
					if(bitmap.hasAlpha()) {
						entry.flags |= ENTRY_FLAG_HAS_ALPHA;
						break;
					}
				}
				entry.flags |= ENTRY_FLAG_ALPHA_TESTED;
			}

			if((entry.flags & ENTRY_FLAG_CROP_REQUEST) == ENTRY_FLAG_CROP_REQUEST) entry.crop(this);
			synchronized(entry) {
				// LOADING means a background load triggered through enqueue, whose holders must be
				// pulsed on the callback looper; a synchronous load pulses on the current thread.
				if(entry.state == EntryState.LOADING) {
					// pulse on the callback looper
					entry.state = EntryState.LOADED;
					Message.obtain(aPulseHandler, 0, entry).sendToTarget();
				}
				else {
					// pulse directly
					entry.state = EntryState.LOADED;
					pulseHolders(entry);
				}
			}
		}
		finally {
			entry.loadIsActive = false;
		}
		return true;
	}

	/**
	 * Creates and registers a drawable for the entry according to its state; returns null for a
	 * broken entry or a failed immediate load.
	 */
	private EntryDrawable acquire(Entry entry, int flags) {
		switch(entry.state) {
			case LOADED:
				// An already loaded entry is cropped here only if this caller asks for it; crop
				// does nothing more once ENTRY_FLAG_CROP_PASSED is set.
				if((flags & FLAG_CROP) == FLAG_CROP) entry.crop(this);
				EntryDrawable drawable = new EntryDrawable(this, entry, flags);
				addHolder(entry, drawable);
				return drawable;

			case EMPTY:
				// Immediate mode with loading not held decodes synchronously on the calling thread
				// using the cache's scratch buffer.
				if(aHoldImmediate == 0 && (flags & (FLAG_ON_DRAW | FLAG_QUEUED)) == FLAG_IMMEDIATE) {
					if(load(entry, aTempStorage)) {
						drawable = new EntryDrawable(this, entry, flags);
						addHolder(entry, drawable);

						return drawable;
					}
					else {
						return null;
					}
				}
				else {
					drawable = new EntryDrawable(this, entry, flags);
					addHolder(entry, drawable);

					// Only the pure queued mode (2) starts a background load here; modes with
					// FLAG_ON_DRAW leave the entry EMPTY.
					if(aHoldImmediate == 0 && (flags & FLAG_ON_DRAW) == 0 && (flags & FLAG_QUEUED) != 0) {
						enqueue(entry, drawable);
					}

					return drawable;
				}

			case LOADING:
				drawable = new EntryDrawable(this, entry, flags);
				addHolder(entry, drawable);

				// The holder is already registered, and enqueue's addHolder finds the same
				// drawable and returns, so it is not listed twice.
				enqueue(entry, drawable);
				return drawable;

			case BROKEN:
				// bild nicht vorhanden oder fehler beim decoden
				synchronized(aEntries) {
					// The broken entry is replaced by null, so later acquires of this file return
					// null from getEntry without decoding again.
					aEntries.put(entry.key, null);
				}
				break;
		}
		return null;
	}

	public EntryDrawable acquire(int key, int flags) {
		// The key is the File.hashCode() of the image, as used by getEntry.
		final Entry entry = aEntries.get(key);
		if(entry == null) return null;
		return acquire(entry, flags);
	}

	public EntryDrawable acquire(File file, int flags) {
		return acquire(file, -1, -1, flags, false);
	}

	public EntryDrawable acquire(File file, int flags, boolean isAssetFile) {
		return acquire(file, -1, -1, flags, isAssetFile);
	}

	public EntryDrawable acquire(File file, int maxWidth, int maxHeight, int flags, boolean isAssetFile) {
		if(file == null) return null;

		final Entry entry = getEntry(file, maxWidth, maxHeight, flags, aTempStorage, isAssetFile);
		if(entry == null) return null;

		return acquire(entry, flags);
	}

	public boolean acquire(ImageView imageView, File file, int flags) {
		if(imageView == null || file == null) return false;

		final Drawable d0 = imageView.getDrawable();
		final Drawable d1 = acquire(d0, file, flags);

		// When the view already shows an entry for this file the same drawable comes back and
		// nothing changes; otherwise the new one, possibly null, replaces it and the old one is
		// released.
		if(d0 != d1) {
			imageView.setImageDrawable(d1);
			release(d0);
		}

		return d1 != null;
	}

	public Drawable acquire(Drawable drawable, File file, int flags) {
		return acquire(drawable, file, -1, -1, flags, false);
	}

	public Drawable acquire(Drawable drawable, File file, int maxWidth, int maxHeight, int flags) {
		return acquire(drawable, file, maxWidth, maxHeight, flags, false);
	}

	public Drawable acquire(Drawable drawable, File file, int flags, boolean isAssetFile) {
		return acquire(drawable, file, -1, -1, flags, isAssetFile);
	}

	public Drawable acquire(Drawable drawable, File file, int maxWidth, int maxHeight, int flags, boolean isAssetFile) {
		if(file == null) return null;

		if(drawable instanceof EntryDrawable) {
			// Files are identified only by hash code, so a drawable is kept whenever its entry's
			// key equals this file's hash code.
			if(((EntryDrawable) drawable).aEntry.key == file.hashCode()) {
				return drawable;
			}
		}
		return acquire(file, maxWidth, maxHeight, flags, isAssetFile);
	}

	public static void release(ImageView imageView) {
		final Drawable d = imageView.getDrawable();
		if(d != null) {
			imageView.setImageDrawable(null);
			release(d);
		}
	}

	/**
	 * Unregisters EntryDrawables directly, releases every child of a ScaleLevelDrawable, and
	 * follows getCurrent() of other drawables until it yields null or the drawable itself.
	 */
	public static void release(Drawable drawable) {
		if(drawable != null) {
			if(drawable instanceof EntryDrawable) {
				final EntryDrawable ed = (EntryDrawable)drawable;
				removeHolder(ed.aEntry, ed);
			}
			else if(drawable instanceof ScaleLevelDrawable) {
				final ScaleLevelDrawable sd = (ScaleLevelDrawable)drawable;
				for(Drawable d : sd.getDrawables()) {
					release(d);
				}
			}
			else {
				Drawable d = drawable.getCurrent();
				if(d != null && d != drawable) release(d);
			}
		}
	}

	/**
	 * Reads only the image bounds into point; returns false when the file or asset cannot be read
	 * or reports a non-positive size.
	 */
	private boolean sizeOf(File file, Point point, boolean isAssetFile) {
		BitmapFactory.Options options;

		options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		if(isAssetFile) {
			AssetManager assets = aResources.getAssets();
			try {
				if(assets != null) {
					InputStream inputStream = assets.open("appdata/" + file.toString());
					try {
						BitmapFactory.decodeStream(inputStream, null, options);
					} finally {
						inputStream.close();
					}
				}
			}
			catch (FileNotFoundException e) {
				// ignore
			}
			catch (IOException e) {
				Log.e(this, e);
			}
		}
		else {
			BitmapFactory.decodeFile(file.toString(), options);
		}

		if(options.outWidth > 0 && options.outHeight > 0) {
			point.x = options.outWidth;
			point.y = options.outHeight;
			return true;
		}

		return false;
	}

	/**
	 * Registers the drawable and, when the entry is EMPTY, switches it to LOADING and posts one
	 * load message; later calls while LOADING post nothing more.
	 */
	boolean enqueue(Entry entry, EntryDrawable drawable) {
		synchronized(entry) {
			if(entry.state == EntryState.LOADED) {
				addHolder(entry, drawable);
				return true;
			}
			else if(entry.state == EntryState.BROKEN) {
				return false;
			}
			else {
				addHolder(entry, drawable);

				if(entry.state == EntryState.EMPTY) {
					entry.state = EntryState.LOADING;
					Message.obtain(aBackgroundHandler, MESSAGE_LOAD, entry.key, 0).sendToTarget();
				}
				return true;
			}
		}
	}

	public boolean purge() {
		return purge(true);
	}

	public boolean purge(boolean deferred) {
		return purge(deferred, 0);
	}

	public boolean purge(int delay) {
		return purge(true, delay);
	}

	/**
	 * Deferred purges post MESSAGE_PURGE so the background thread later runs purge(false); an
	 * immediate purge cancels pending ones and frees memory at once.
	 */
	public boolean purge(boolean deferred, int delay) {
		synchronized(aEntries) {
			if(deferred) {
				// A purge is already pending, so nothing is posted twice and true is reported.
				if(aBackgroundHandler.hasMessages(MESSAGE_PURGE)) {
					return true;
				}
			}
			else {
				aBackgroundHandler.removeMessages(MESSAGE_PURGE);
			}

			int hits = 0;

			for(int size = aEntries.size(), i = 0; i < size; i++) {
				Entry entry = aEntries.valueAt(i);
				if(entry == null) continue;

				synchronized(entry) {
					// Only loaded entries with no attached holder (see hasHolders) are freed.
					if(entry.state == EntryState.LOADED && !hasHolders(entry)) {
						if(BITMAP_REUSE_ENABLED) {
							offerBitmaps(entry.bitmaps, entry.bitmaps.length);
						}
						else {
							if(deferred) {
								// Posting happens on the first candidate found, and the method
								// returns whether the message was queued.
								return delay > 0
									? aBackgroundHandler.sendEmptyMessageDelayed(MESSAGE_PURGE, delay)
									: aBackgroundHandler.sendEmptyMessage(MESSAGE_PURGE);
							}

							for(int j = 0; j < entry.bitmaps.length; j++) {
								entry.bitmaps[j].recycle();
								entry.bitmaps[j] = null;
							}
							entry.bitmaps = null;
							// A freed entry returns to EMPTY with its sizes kept, so the next
							// acquire reloads it.
							entry.state = EntryState.EMPTY;
							hits++;
						}
					}
				}
			}

			if(hits != 0) System.gc();

			// Deferred calls that get this far found nothing to free and return false; immediate
			// calls report whether any entry was freed, which load relies on to retry after
			// running out of memory.
			return deferred ? false : hits != 0;
		}
	}

	/**
	 * Reuses the first empty or cleared slot and clears dead references on the way; a drawable
	 * already present is not added again, and a full array grows by 4, e.g. from 0 to 4 slots.
	 */
	static void addHolder(Entry entry, EntryDrawable drawable) {
		synchronized(entry) {
			WeakReference<EntryDrawable> weakRef;
			int index = -1;

			for(int i = 0; i < entry.holders.length; i++) {
				weakRef = entry.holders[i];
				if(weakRef != null) {
					EntryDrawable refDrawable = weakRef.get();
					if(refDrawable == null) {
						if(index == -1) index = i;
						entry.holders[i] = null;
					}
					else if(refDrawable == drawable) {
						return;
					}
				}
				else if(index == -1) {
					index = i;
				}
			}

			if(index == -1) {
				index = entry.holders.length;
				WeakReference<EntryDrawable>[] newHolders = new WeakReference[index + 4];

				System.arraycopy(entry.holders, 0, newHolders, 0, index);

				entry.holders = newHolders;
			}

			entry.holders[index] = new WeakReference<EntryDrawable>(drawable);
		}
	}

	/**
	 * Stops at the first slot holding the drawable; dead references met before it are cleared.
	 */
	private static void removeHolder(Entry entry, EntryDrawable drawable) {
		synchronized(entry) {
			WeakReference<EntryDrawable> weakRef;
			for(int i = 0; i < entry.holders.length; i++) {
				weakRef = entry.holders[i];
				if(weakRef != null) {
					EntryDrawable refDrawable = weakRef.get();
					if(refDrawable == null) {
						entry.holders[i] = null;
					}
					else if(refDrawable == drawable) {
						entry.holders[i] = null;
						return;
					}
				}
			}
		}
	}

	/**
	 * A holder counts only while it is still reachable and has a callback set, so drawables that
	 * are no longer attached do not keep an entry loaded.
	 */
	private static boolean hasHolders(Entry entry) {
		synchronized(entry) {
			WeakReference<EntryDrawable> weakRef;
			EntryDrawable drawable;

			for(int i = 0; i < entry.holders.length; i++) {
				weakRef = entry.holders[i];
				if(weakRef != null) {
					drawable = weakRef.get();
					if(drawable != null) {
						if(drawable.getCallback() != null) {
							return true;
						}
					}
					else {
						entry.holders[i] = null;
					}
				}
			}

			return false;
		}
	}

	/**
	 * Runs under the entry lock, so holders cannot change while each live drawable's pulse() is
	 * called.
	 */
	private static void pulseHolders(Entry entry) {
		synchronized(entry) {
			WeakReference<EntryDrawable> weakRef;
			EntryDrawable drawable;

			for(int i = 0; i < entry.holders.length; i++) {
				weakRef = entry.holders[i];
				if(weakRef != null) {
					drawable = weakRef.get();
					if(drawable == null) {
						entry.holders[i] = null;
					}
					else {
						drawable.pulse();
					}
				}
			}
		}
	}

	public void destroy() {
		synchronized(BitmapCache.class) {
			// Clears the singleton first, so a later getInstance(res, looper) builds a new cache.
			if(this == aInstance) aInstance = null;
		}

		// Quitting the looper ends the background thread; pending load, crop and purge messages
		// are not handled.
		aBackgroundHandler.getLooper().quit();
		recycleBitmaps();

		synchronized(aEntries) {
			for(int size = aEntries.size(), i = 0; i < size; i++) {
				Entry entry = aEntries.valueAt(i);
				if(entry == null) continue;

				synchronized(entry) {
					if(entry.state == EntryState.LOADED) {
						entry.holders = EMPTY_HOLDERS;
						for(int j = 0; j < entry.bitmaps.length; j++) {
							entry.bitmaps[j].recycle();
							entry.bitmaps[j] = null;
						}
						entry.bitmaps = null;
						// Loaded entries become BROKEN, so load and enqueue refuse them if a
						// surviving drawable asks again.
						entry.state = EntryState.BROKEN;
					}

					entry.holders = EMPTY_HOLDERS;
				}
			}
			aEntries.clear();
		}
	}

	/**
	 * Calls nest; each must be matched by one pushLoading.
	 */
	public void holdLoading() {
		aHoldImmediate++;
	}

	public void pushLoading() {
		if(aHoldImmediate == 0) return;
		// Only the outermost pushLoading catches up, while the counter is still 1: first
		// synchronously loading EMPTY entries that have an immediate-mode holder, then enqueuing
		// EMPTY entries that have a queued-only holder.
		if(aHoldImmediate == 1) {
			synchronized(aEntries) {
				for(int size = aEntries.size(), i = 0; i < size; i++) {
					Entry entry = aEntries.valueAt(i);
					if(entry == null) continue;

					synchronized(entry) {
						if(entry.state == EntryState.EMPTY) {
							WeakReference<EntryDrawable> weakRef;
							EntryDrawable drawable;

							for(int j = 0; j < entry.holders.length; j++) {
								weakRef = entry.holders[j];
								if(weakRef != null) {
									drawable = weakRef.get();
									if(drawable == null) {
										entry.holders[j] = null;
									}
									else {
										if((drawable.aFlags & (FLAG_ON_DRAW | FLAG_QUEUED)) == FLAG_IMMEDIATE) {
											// Once the first immediate holder has loaded the
											// entry, further load calls return at once because the
											// state is LOADED.
											load(entry, aTempStorage);
										}
									}
								}
							}
							
						}
					}
				}
				for(int size = aEntries.size(), i = 0; i < size; i++) {
					Entry entry = aEntries.valueAt(i);
					if(entry == null) continue;

					synchronized(entry) {
						if(entry.state == EntryState.EMPTY) {
							WeakReference<EntryDrawable> weakRef;
							EntryDrawable drawable;

							for(int j = 0; j < entry.holders.length; j++) {
								weakRef = entry.holders[j];
								if(weakRef != null) {
									drawable = weakRef.get();
									if(drawable == null) {
										entry.holders[j] = null;
									}
									else {
										if((drawable.aFlags & FLAG_ON_DRAW) == 0 && (drawable.aFlags & FLAG_QUEUED) != 0) {
											enqueue(entry, drawable);
										}
									}
								}
							}

						}
					}
				}
			}
		}
		aHoldImmediate--;
	}

	/**
	 * Inner class, so it keeps the cache reachable; it exists only to recycle the pool when the
	 * collector finalizes it.
	 */
	class Finalizer {
		@Override
		protected void finalize() throws Throwable {
			Log.d(this, ".finalize()");
			recycleBitmaps();
			super.finalize();
		}
	}

	/**
	 * Returns the largest power of two not exceeding the larger width or height ratio, and 1 when
	 * any argument is non-positive or the image already fits.
	 */
	static int calculateSampleSize(int maxWidth, int maxHeight, int width, int height) {
		if(maxWidth > 0 && maxHeight > 0 && width > 0 && height > 0) {
			// Ratios use integer division: 1000x700 limited to 300x300 gives max(3, 2) = 3, and
			// the loop below then returns 2.
			int newSampleSize = Math.max(width / maxWidth, height / maxHeight);
			if(newSampleSize > 1) {
				// highest power of two not above newSampleSize
				int bit = 0x80000000;
				// The signed shift fills with ones, so the mask keeps all bits from the top down
				// to the current one; it stops at the highest set bit of newSampleSize, which the
				// and then isolates.
				while((bit & newSampleSize) == 0) {
					bit >>= 1;
				}
				return bit & newSampleSize;
			}
		}
		return 1;
	}

	public boolean isLoaded(File file) {
		if(file != null) {
			final Entry entry = aEntries.get(file.hashCode());
			if(entry == null) return false;
			// An entry that is EMPTY, LOADING or BROKEN reports false.
			if(entry.state == EntryState.LOADED) return true;
		}
		return false;
	}

	public boolean isFile(Drawable drawable, File file) {
		if(file != null && drawable instanceof EntryDrawable) {
			final Entry entry = aEntries.get(file.hashCode());
			if(entry == null) return false;
			// Matches only the very entry now stored for the file's hash code; a drawable of an
			// entry that was replaced does not match.
			if(((EntryDrawable) drawable).aEntry == entry) return true;
		}
		return false;
	}

	enum EntryState {
		EMPTY,
		LOADING,
		LOADED,
		BROKEN;
	}

	/**
	 * Shared state for one image file: load state, tile bitmaps in row-major order with columns
	 * per row, sizes, crop box and the drawables holding it; guarded by its own monitor.
	 */
	static class Entry {
		/**
		 * Weak references, so the cache never keeps a drawable alive; slots may be null and are
		 * reused by addHolder.
		 */
		private WeakReference<EntryDrawable>[] holders;
		int flags;
		EntryState state;
		File file;
		Bitmap[] bitmaps;
		int columns;
		int key;
		int cropX;
		int cropY;
		/**
		 * -1 until getEntry sets it; the load path without a region decoder passes it to
		 * BitmapFactory.
		 */
		int sampleSize;
		/**
		 * real sizes are pixels of the decoded bitmap; width and height are those divided by the
		 * density taken from the file name.
		 */
		int realWidth;
		int realHeight;
		int width;
		int height;
		int cropWidth;
		int cropHeight;
		int realCropWidth;
		int realCropHeight;
		/**
		 * Edge length of one tile; bitmaps[row * columns + col] covers that many pixels per side,
		 * except at the right and bottom edges.
		 */
		int tileSize;
		boolean asset;
		private boolean loadIsActive;

		Entry() {
			holders = EMPTY_HOLDERS;
			state = EntryState.EMPTY;
			sampleSize = -1;
			// -1 marks sizes as unknown, which sends non-asset files to the region decoder in
			// load.
			realWidth = width = realHeight = height = cropWidth = cropHeight = realCropWidth = realCropHeight = -1;
		}

		private void setSize(BitmapCache bitmapCache, int w, int h) {
			if(w != realWidth || h != realHeight) {
				int density = (file != null && file.getName().contains("@2x")) ? 2 : 1;

				realWidth = w;
				width = w / density;
				realHeight = h;
				height = h / density;
				flags &= ~ENTRY_FLAG_CROP_PASSED;
				cropWidth = cropHeight = -1;
			}
		}

		/**
		 * Computes the bounding box of all pixels with non-zero alpha, once per size; the request
		 * flag is cleared even when nothing was computed.
		 */
		synchronized void crop(BitmapCache bitmapCache) {
			if((flags & ENTRY_FLAG_CROP_PASSED) != ENTRY_FLAG_CROP_PASSED) {
				// Only a single-bitmap entry is scanned; tiled or unloaded entries report their
				// full size as the crop.
				if(bitmaps != null && bitmaps.length == 1) {
					final Bitmap bitmap = bitmaps[0];
					int x, y;
					boolean b0 = false;
					boolean b1 = false;
					boolean b2 = false;
					boolean b3 = false;

					// Scans rows from the top for the first pixel with any alpha; the bottom row,
					// then the left and right columns within those rows, are found the same way.
					for(y = 0; y < realHeight; y++) {
						for(x = 0; x < realWidth; x++) {
							if((bitmap.getPixel(x, y) & 0xff000000) != 0) {
								b1 = true;
								break;
							}
						}
						if(b1) break;
					}

					cropY = y;
					if(b1) {
						for(y = realHeight - 1; y >= 0; y--) {
							for(x = 0; x < realWidth; x++) {
								if((bitmap.getPixel(x, y) & 0xff000000) != 0) {
									b2 = true;
									break;
								}
							}
							if(b2) break;
						}
						// Example: in a 10x10 image with opaque pixels only at (3,2) and (6,7),
						// cropY is 2 and the height 6; the column scans then give cropX 3 and
						// width 4.
						realCropHeight = y - cropY + 1;

						for(x = 0; x < realWidth; x++) {
							for(y = cropY; y < cropY + realCropHeight; y++) {
								if((bitmap.getPixel(x, y) & 0xff000000) != 0) {
									b0 = true;
									break;
								}
							}
							if(b0) break;
						}

						cropX = x;
						for(x = realWidth - 1; x >= 0; x--) {
							for(y = cropY; y < cropY + realCropHeight; y++) {
								if((bitmap.getPixel(x, y) & 0xff000000) != 0) {
									b3 = true;
									break;
								}
							}
							if(b3) break;
						}

						realCropWidth = x - cropX + 1;

						int density = (file != null && file.getName().contains("@2x")) ? 2 : 1;

						cropWidth = realCropWidth / density;
						cropHeight = realCropHeight / density;
					}
					else {
						// A fully transparent image gets a zero-sized crop box, with cropY equal
						// to realHeight.
						cropX = 0;
						realCropHeight = 0;
						cropWidth = cropHeight = realCropWidth = 0;
					}
				}
				else {
					cropX = 0;
					cropWidth = width;
					cropHeight = height;
					realCropWidth = realWidth;
					realCropHeight = realHeight;
				}

				// Marks the result as valid until setSize sees a different size.
				flags |= ENTRY_FLAG_CROP_PASSED;
			}

			flags &= ~ENTRY_FLAG_CROP_REQUEST;
		}

	}
}
