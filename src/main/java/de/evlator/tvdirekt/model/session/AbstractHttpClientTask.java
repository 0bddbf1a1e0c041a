/*
 * execute hands run to a shared cached thread pool. run loops over tries with one shared
 * OkHttpClient, lets the subclass read a successful body in onProcess, and decides the result
 * code. A subclass marks a body it could not use through setProcessingError; that turns success
 * into RESULT_IO_ERROR and stops retries. The volatile flags carry state between the worker thread
 * and the callers of cancel, isFinished and isFailure.
 */
package de.evlator.tvdirekt.model.session;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A GET request run on a background thread: onProcess reads the body there, onFailure reports a
 * failed try after the last retry (on the background thread), and onFinish always follows on the
 * main looper.
 */
public abstract class AbstractHttpClientTask {

	/** failure result: the server answered with a status other than 2xx */
	public static final int RESULT_HTTP_ERROR = 1;
	/** failure result: no answer (I/O) or the body could not be processed */
	public static final int RESULT_IO_ERROR = 2;

	static final OkHttpClient HTTP_CLIENT = new OkHttpClient();

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private final String aUrl;

	private volatile boolean aFinished;

	private volatile boolean aFailure;

	private volatile boolean aProcessingError;

	private volatile boolean aCancelled;

	private volatile Call aCall;

	public AbstractHttpClientTask(final String url) {
		aUrl = url;
	}

	public String getUrl() {
		return aUrl;
	}

	public boolean isSameUrl(final String url) {
		return aUrl != null && aUrl.equals(url);
	}

	/** Starts the request; a failed try (I/O or a 5xx status) is repeated up to retries times. */
	public void execute(final int retries) {
		EXECUTOR.execute(() -> run(retries));
	}

	private void run(int retries) {
		// result 0 means success. Each try resets result and error, so only the last try's outcome
		// is reported.
		int result = 0;
		int responseCode = 0;
		Throwable error = null;
		while (!aCancelled) {
			result = 0;
			error = null;
			try {
				aCall = HTTP_CLIENT.newCall(new Request.Builder().url(aUrl).build());
				try (Response response = aCall.execute()) {
					responseCode = response.code();
					if (response.isSuccessful()) {
						try (InputStream stream = response.body().byteStream()) {
							onProcess(stream);
						}
						if (aProcessingError) result = RESULT_IO_ERROR;
						break;
					}
					result = RESULT_HTTP_ERROR;
					// Only 5xx statuses are retried. Any status below 500 ends the loop at once
					// with RESULT_HTTP_ERROR.
					if (responseCode < 500) break;
				}
			}
			catch (IOException | RuntimeException e) {
				result = RESULT_IO_ERROR;
				error = e;
				// If onProcess flagged a processing error before throwing, the loop ends instead
				// of trying again.
				if (aProcessingError) break;
			}
			// Post-decrement: retries 2 allows three tries in all, and retries 0 allows just one.
			if (retries-- <= 0) break;
		}
		if (aCancelled) return;
		if (result != 0) {
			aFailure = true;
			onFailure(result, responseCode, error);
		}
		// The finish step runs on the main looper after both success and failure. aFinished is set
		// there, so isFinished turns true only at this point, or at once through cancel.
		new Handler(Looper.getMainLooper()).post(() -> {
			aFinished = true;
			if (!aCancelled) onFinish();
		});
	}

	/** Reads the answer body; runs on the background thread. */
	protected abstract void onProcess(InputStream stream) throws IOException;

	protected void onFailure(final int result, final int responseCode, final Throwable error) {
	}

	/** Runs on the main looper after success or failure, not after cancel. */
	protected void onFinish() {
	}

	public void cancel() {
		aCancelled = true;
		aFinished = true;
		final Call call = aCall;
		if (call != null) call.cancel();
	}

	public boolean isFinished() {
		return aFinished;
	}

	public boolean isFailure() {
		return aFailure;
	}

	public void setProcessingError(final boolean processingError) {
		aProcessingError = processingError;
	}
}
