/*
 * Lazily starts one minimum-priority background thread named PDFCore and hands out its Looper; the
 * synchronized getter ensures concurrent first calls still create only that one thread.
 */
package de.evlator.pdfreader;

import android.os.HandlerThread;
import android.os.Looper;

public final class PDFCoreLooper {
    
    static Looper sLooper;

    private PDFCoreLooper() {
        super();
    }

    public synchronized static Looper getLooperInstance() {
        if (sLooper == null) {
            HandlerThread looperThread = new HandlerThread("PDFCore");
            looperThread.setPriority(Thread.MIN_PRIORITY);
            looperThread.start();
            sLooper = looperThread.getLooper();
        }

        return sLooper;
    }
}
