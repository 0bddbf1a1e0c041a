package de.evlator.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.google.android.gms.common.util.PlatformVersion;

import de.evlator.app.ContextProvider;
import de.evlator.gong.base.R;
import de.evlator.gong.model.Channel;
import de.evlator.engine.util.Log;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Helper {

	public static final String EMPTY_STRING = "";
	private static final String TAG = "Helper";

	public static final String[] EMPTY_STRING_ARRAY = {};
	public static final byte[] EMPTY_BYTE_ARRAY = {};
	public static final short[] EMPTY_SHORT_ARRAY = {};
	public static final char[] EMPTY_CHAR_ARRAY = {};
	public static final int[] EMPTY_INT_ARRAY = {};
	public static final long[] EMPTY_LONG_ARRAY = {};
	public static final float[] EMPTY_FLOAT_ARRAY = {};

	public static final double[] EMPTY_DOUBLE_ARRAY = {};
	public static final boolean[] EMPTY_BOOLEAN_ARRAY = {};

	public static final Comparator<String> STRING_COMPARATOR = String::compareTo;

	@SafeVarargs
	public static <T> T selectNotNull(final T... values) {
		for (final T value : values) {
			if (value != null) {
				return value;
			}
		}

		return null;
	}

	public static <T> T[] stripNulls(T... values) {
		for (int last = 0, i = 0; i < values.length; ++i) {
			if (values[i] == null) {
				values = values.clone();
				last = i;
				for (int j = i + 1; j < values.length; ++j) {
					if (values[j] != null) {
						values[last++] = values[j];
					}
				}

				return resize(values, last);
			}
		}

		return values;
	}

	@SafeVarargs
	public static <T extends CharSequence> T selectNotEmpty(final T... values) {
		for (final T value : values) {
			if (value != null && value.length() > 0) {
				return value;
			}
		}

		return null;
	}

	public static int countCharIn(final String data, final char c) {
		int count = 0;

		for (int i = data.indexOf(c); i != -1; i = data.indexOf(c, i + 1)) {
			++count;
		}

		return count;
	}

	public static int countCharIn(final CharSequence data, int i, final int l, final char c) {
		int count = 0;
		for (final int e = i + l; i < e; ++i) {
			if (data.charAt(i) == c) {
				++count;
			}
		}

		return count;
	}

	public static int indexOf(final CharSequence data, final char c) {
		return indexOf(data, c, 0, data.length());
	}

	public static int indexOf(final CharSequence data, final char c, int i, final int l) {
		for (final int e = i + l; i < e; ++i) {
			if (data.charAt(i) == c) {
				return i;
			}
		}

		return -1;
	}

	public static int[] indiciesOf(final CharSequence data, final char c, int i, final int l) {
		final int[] a = new int[countCharIn(data, i, l, c)];

		for (int j = 0; j < a.length; ++j) {
			a[j] = indexOf(data, c, i, l);
			i = a[j] + 1;
		}

		return a;
	}

	public static String[] split(final String data, final char c) {
		final int count = countCharIn(data, c) + 1;
		final String[] a = new String[count];

		for (int last = 0, j = data.indexOf(c), i = 0; i < a.length; ++i) {
			a[i] = data.substring(last, j != -1 ? j : data.length());
			last = j + 1;
			j = data.indexOf(c, last);
		}

		return a;
	}

	@SuppressWarnings("unchecked")
	public static <T extends CharSequence> T delete(final T data, final char c) {
		return delete(data, c, 0, data.length());
	}

	public static <T extends CharSequence> T delete(final T data, final char c, final int offset) {
		return delete(data, c, offset, data.length() - offset);
	}

	@SuppressWarnings("unchecked")
	public static <T extends CharSequence> T delete(T data, final char c, int offset, int length) {
		for (int i = indexOf(data, c, offset, length); i >= 0; i = indexOf(data, c, offset, length)) {
			data = (T) TextUtils.concat(data.subSequence(0, i), data.subSequence(i + 1, data.length()));
			--length;
		}

		return data;
	}

	public static Map<String, String> toMap(final String... keyValuePairs) {
		if (keyValuePairs.length % 2 != 0) {
			return null;
		}

		final Map<String, String> params = new HashMap<>();

		for (int i = 0; i < keyValuePairs.length; i += 2) {
			params.put(keyValuePairs[i], keyValuePairs[i + 1]);
		}

		return params;
	}

	public static byte[] newAlignedIfTooSmall(final byte[] a, final int length) {
		final int alignedLength = idealByteArraySize(length);

		return a.length < alignedLength ? new byte[alignedLength] : a;
	}

	public static int[] newAlignedIfTooSmall(final int[] a, final int length) {
		final int alignedLength = idealIntArraySize(length);

		return a.length < alignedLength ? new int[alignedLength] : a;
	}

	public static short[] newAlignedIfTooSmall(final short[] a, final int length) {
		final int alignedLength = idealShortArraySize(length);

		return a.length < alignedLength ? new short[alignedLength] : a;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] newAlignedIfTooSmall(final T[] a, final int length) {
		final int alignedLength = idealObjectArraySize(length);

		return a.length != alignedLength ? (T[]) Array.newInstance(a.getClass().getComponentType(), alignedLength) : a;
	}

	public static byte[] growAligned(final byte[] a, final int length) {
		return grow(a, idealByteArraySize(length));
	}

	public static char[] growAligned(final char[] a, final int length) {
		return grow(a, idealCharArraySize(length));
	}

	public static short[] growAligned(final short[] a, final int length) {
		return grow(a, idealShortArraySize(length));
	}

	public static int[] growAligned(final int[] a, final int length) {
		return grow(a, idealIntArraySize(length));
	}

	public static long[] growAligned(final long[] a, final int length) {
		return grow(a, idealLongArraySize(length));
	}

	public static <T> T[] growAligned(final T[] a, final int length) {
		return grow(a, idealObjectArraySize(length));
	}

	public static byte[] grow(final byte[] a, final int length) {
		return a.length < length ? resize(a, length) : a;
	}

	public static char[] grow(final char[] a, final int length) {
		return a.length < length ? resize(a, length) : a;
	}

	public static short[] grow(final short[] a, final int length) {
		return a.length < length ? resize(a, length) : a;
	}

	public static int[] grow(final int[] a, final int length) {
		return a.length < length ? resize(a, length) : a;
	}

	public static long[] grow(final long[] a, final int length) {
		return a.length < length ? resize(a, length) : a;
	}

	public static <T> T[] grow(final T[] a, final int length) {
		return a.length < length ? resize(a, length) : a;
	}

	public static byte[] resize(final byte[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_BYTE_ARRAY;
			}
			final byte[] b = new byte[length];
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	public static short[] resize(final short[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_SHORT_ARRAY;
			}
			final short[] b = new short[length];
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	public static char[] resize(final char[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_CHAR_ARRAY;
			}
			final char[] b = new char[length];
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	public static int[] resize(final int[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_INT_ARRAY;
			}
			final int[] b = new int[length];
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	public static long[] resize(final long[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_LONG_ARRAY;
			}
			final long[] b = new long[length];
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	public static double[] resize(final double[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_DOUBLE_ARRAY;
			}
			final double[] b = new double[length];
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] resize(final T[] a, final int length) {
		if (a.length != length) {
			final T[] b = (T[]) Array.newInstance(a.getClass().getComponentType(), length);
			System.arraycopy(a, 0, b, 0, Math.min(a.length, b.length));

			return b;
		}

		return a;
	}

	public static long[] resizeFromRight(final long[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_LONG_ARRAY;
			}
			final long[] b = new long[length];
			final int c = Math.min(a.length, b.length);
			System.arraycopy(a, a.length - c, b, b.length - c, c);

			return b;
		}

		return a;
	}

	public static int[] resizeFromRight(final int[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_INT_ARRAY;
			}
			final int[] b = new int[length];
			final int c = Math.min(a.length, b.length);
			System.arraycopy(a, a.length - c, b, b.length - c, c);

			return b;
		}

		return a;
	}

	public static short[] resizeFromRight(final short[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_SHORT_ARRAY;
			}
			final short[] b = new short[length];
			final int c = Math.min(a.length, b.length);
			System.arraycopy(a, a.length - c, b, b.length - c, c);

			return b;
		}

		return a;
	}

	public static boolean[] resizeFromRight(final boolean[] a, final int length) {
		if (a.length != length) {
			if (length == 0) {
				return EMPTY_BOOLEAN_ARRAY;
			}
			final boolean[] b = new boolean[length];
			final int c = Math.min(a.length, b.length);
			System.arraycopy(a, a.length - c, b, b.length - c, c);

			return b;
		}

		return a;
	}

	public static short[] remove(final short[] a, final int start, final int size) {
		if (start >= 0 && size > 0 && start + size <= a.length) {
			if (a.length - size == 0) {
				return EMPTY_SHORT_ARRAY;
			} else {
				final short[] b = new short[a.length - size];
				if (start > 0) {
					System.arraycopy(a, 0, b, 0, start);
				}
				if (start + size < a.length) {
					System.arraycopy(a, start + size, b, start, a.length - start - size);
				}

				return b;
			}
		}

		return a;
	}

	public static int[] remove(final int[] a, final int start, final int size) {
		if (start >= 0 && size > 0 && start + size <= a.length) {
			if (a.length - size == 0) {
				return EMPTY_INT_ARRAY;
			} else {
				final int[] b = new int[a.length - size];
				if (start > 0) {
					System.arraycopy(a, 0, b, 0, start);
				}
				if (start + size < a.length) {
					System.arraycopy(a, start + size, b, start, a.length - start - size);
				}

				return b;
			}
		}

		return a;
	}

	public static long[] remove(final long[] a, final int start, final int size) {
		if (start >= 0 && size > 0 && start + size <= a.length) {
			if (a.length - size == 0) {
				return EMPTY_LONG_ARRAY;
			}

			final long[] b = new long[a.length - size];
			if (start > 0) {
				System.arraycopy(a, 0, b, 0, start);
			}
			if (start + size < a.length) {
				System.arraycopy(a, start + size, b, start, a.length - start - size);
			}

			return b;
		}

		return a;
	}

	@SuppressWarnings("unchecked")
	public static <T> T[] remove(final T[] a, final int start, final int size) {
		if (start >= 0 && size > 0 && start + size <= a.length) {
			final T[] b = (T[]) Array.newInstance(a.getClass().getComponentType(), a.length - size);
			if (start > 0) {
				System.arraycopy(a, 0, b, 0, start);
			}
			if (start + size < a.length) {
				System.arraycopy(a, start + size, b, start, a.length - start - size);
			}

			return b;
		}

		return a;
	}

	public static int min(int value, final int... values) {
		for (final int v : values) {
			if (v < value) {
				value = v;
			}
		}

		return value;
	}

	public static int max(int value, final int... values) {
		for (final int v : values) {
			if (v > value) {
				value = v;
			}
		}

		return value;
	}

	public static float min(float value, final float... values) {
		for (final float v : values) {
			if (v < value) {
				value = v;
			}
		}

		return value;
	}

	public static float max(float value, final float... values) {
		for (final float v : values) {
			if (v > value) {
				value = v;
			}
		}

		return value;
	}

	public static String mangleSearchString(final String input, final boolean keepNewlines) {
		if (input == null || input.length() == 0) {
			return null;
		}

		int length = input.length();
		final char[] buf = new char[length];

		input.getChars(0, length, buf, 0);

		for (int i = 0; i < length; i++) {
			final char c = buf[i];
			if (c == '\t' || (!keepNewlines && (c == '\n' || c == '\r')) || c == '\0' || c == '\u000b') {
				buf[i] = ' ';
			}
		}
		int start = 0;
		for (int i = start; i < length; i++) {
			final char c = buf[i];
			if (c != ' ' && c != '*') {
				break;
			}

			start++;
		}
		for (int i = length - 1; i >= start; i--) {
			final char c = buf[i];
			if (c != ' ' && c != '*') {
				break;
			}

			length--;
		}
		// collapse runs of the same space or '*' character into one
		for (int i = start; i < length; i++) {
			final char c = buf[i];
			if (c == ' ' || c == '*') {
				int nonmatching = i + 1;
				while (nonmatching < length && buf[nonmatching] == buf[i]) {
					nonmatching++;
				}
				if (nonmatching != i + 1) {
					final int toBeMoved = length - nonmatching;
					System.arraycopy(buf, nonmatching, buf, i + 1, toBeMoved);
					length -= nonmatching - i - 1;
				}
			}
		}
		if (length == start) {
			return null;
		} else {
			return new String(buf, start, length - start);
		}
	}

	public static String getHexString(final Object object) {
		return object != null ? Integer.toHexString(System.identityHashCode(object)) : "NULL";
	}

	// rounds up to the next power of two minus 12 bytes
	public static int idealByteArraySize(final int need) {
		if (need > 0) {
			for (int i = 4; i < 32; i++) {
				final int size = (1 << i) - 12;
				if (need <= size) {
					return size;
				}
			}
		}

		return need;
	}

	public static int idealShortArraySize(final int need) {
		return idealByteArraySize(need * 2) / 2;
	}

	public static int idealCharArraySize(final int need) {
		return idealByteArraySize(need * 2) / 2;
	}

	public static int idealIntArraySize(final int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	public static int idealObjectArraySize(final int need) {
		return idealByteArraySize(need * 4) / 4;
	}

	public static int idealLongArraySize(final int need) {
		return idealByteArraySize(need * 8) / 8;
	}

	public static boolean equals(final short[] a, final short[] b, final int i, final int l) {
		if (a == null || b == null || i < 0 || l < 0) {
			return false;
		}

		if (a == b) {
			return true;
		}

		if (a.length - i < l || b.length - i < l) {
			return false;
		}

		for (int j = i, e = j + l; j < e; ++j) {
			if (a[j] != b[j]) {
				return false;
			}
		}

		return true;
	}
	
	public static boolean equals(final int[] a, final int[] b, final int i, final int l) {
		if (a == null || b == null || i < 0 || l < 0) {
			return false;
		}

		if (a == b) {
			return true;
		}

		if (a.length - i < l || b.length - i < l) {
			return false;
		}

		for (int j = i, e = j + l; j < e; ++j) {
			if (a[j] != b[j]) {
				return false;
			}
		}

		return true;
	}

	public static boolean equalsIgnoreCase(final String a, final String b) {
		return a == b || a != null && b != null && a.equalsIgnoreCase(b);
	}

	public static void openLinkExternal(final String _url) {
		final Context context = ContextProvider.getAnyContext();

		if (!TextUtils.isEmpty(_url)) {
			Uri uri = Uri.parse(_url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			boolean isEatClubRecipesSliderLink = false;
			boolean eatClubRecipesSliderAppInstalled = false;

			if (_url.startsWith("piteatclub")) {
				isEatClubRecipesSliderLink = true;
				try {
					eatClubRecipesSliderAppInstalled = intent.resolveActivity(context.getPackageManager()) != null;
				} catch (Throwable e1) {
					/* do nothing */
				}
			}

			if (isEatClubRecipesSliderLink && !eatClubRecipesSliderAppInstalled) {
				String eatClubRecipesSliderAppIdentifier = context.getString(R.string.campaign_eat_club_recipe_slider_app_identifier);
				String eatClubRecipesSliderLink1 = context.getString(R.string.campaign_eat_club_recipe_slider_link_1);
				if (TextUtils.isEmpty(eatClubRecipesSliderAppIdentifier) || _url.startsWith(eatClubRecipesSliderLink1)) {
					return;
				}
				String eatClubRecipesSliderLink2 = context.getString(R.string.campaign_eat_club_recipe_slider_link_2);
				intent.setData(Uri.parse(eatClubRecipesSliderLink1 + eatClubRecipesSliderLink2.replace("appNameHere", eatClubRecipesSliderAppIdentifier)));
			}
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(context, e);
				Toast.makeText(context, context.getString(R.string.text_error_no_app_found_to_open_url), Toast.LENGTH_SHORT).show();
			}
		}
	}

	public static void openInExternalAppOrShowPlayStore(final Channel _highlightChannel, final String _inAppUrl, final String _fallbackUrl) {
		final Context context = ContextProvider.getAnyContext();
		String link = _fallbackUrl;

		if (!TextUtils.isEmpty(_inAppUrl)) {
			if (_highlightChannel != null) {
				if (TextUtils.isEmpty(_highlightChannel.externalAppPackageName) || !isAppInstalled(_highlightChannel.externalAppPackageName)) {
					// app not installed => use fallback link
				} else {
					link = _inAppUrl;
				}
			}
		}

		if (!TextUtils.isEmpty(link)) {
			try {
				Uri uri = Uri.parse(link);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(context, e);
				Toast.makeText(context, context.getString(R.string.text_error_no_app_found_to_open_url), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private static boolean isAppInstalled(final String _packageUri) {
		final Context context = ContextProvider.getAnyContext();
		boolean installed = false;

		if (!TextUtils.isEmpty(_packageUri)) {
			PackageManager pm = context.getPackageManager();
			try {
				pm.getPackageInfo(_packageUri, PackageManager.GET_ACTIVITIES);
				installed = true;
			} catch (PackageManager.NameNotFoundException e) {
				installed = false;
			}
		}
		return installed;
	}

	public static Map<String, String> buildMapFromString(String requestBody) {
		Map<String, String> params = new HashMap<>();

		String[] keyValuePairs = requestBody.split("&");
		for (String pair : keyValuePairs) {
			String[] keyValue = pair.split("=", 3);
			if (keyValue.length > 1) {
				params.put(keyValue[0], TextUtils.isEmpty(keyValue[1]) ? null : keyValue[1]);
				if (keyValue.length == 3) {
					if (!TextUtils.isEmpty(keyValue[1]) && !params.containsKey(keyValue[1])) {
						params.put(keyValue[1], TextUtils.isEmpty(keyValue[2]) ? null : keyValue[2]);
					}
				}
			} else if (keyValue.length == 1 && keyValue[0].length() != 0) {
				params.put(keyValue[0], null);
			}
		}
		return params;
	}

	public static Map<String, String> buildParamMapFromUrl(String uriString) {
		if (TextUtils.isEmpty(uriString)) {
			return null;
		}

		if (uriString.contains("?")) {
			String[] splits = uriString.split("[\\?]");
			if (splits.length > 1) {
				uriString = splits[1];
			}
		}

		if (uriString.contains("%3D")) {
			try {
				uriString = URLDecoder.decode(uriString, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return null;
			}
		} else if (!uriString.contains("=")) {
			return null;
		}

		return buildMapFromString(uriString);
	}

	public static boolean isInForeground() {
		Context context = ContextProvider.getAnyContext();

		KeyguardManager kg = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		if (kg.inKeyguardRestrictedInputMode()) {
			return false;
		}
		if(!PlatformVersion.isAtLeastLollipop()) {
			// short pause on pre-Lollipop devices before reading the process list
			SystemClock.sleep(10);
		}
		int pid = android.os.Process.myPid();
		ActivityManager am = (ActivityManager)context.getSystemService(
				Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
		if (appProcesses != null) {
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.pid == pid) {
					return appProcess.importance
							== ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}

	public static String API_KEY;

	public static String createSha256ForRequest(final String queryString, final String service) {

		if (TextUtils.isEmpty(service)) {
			return null;
		}
		String modifiedService = service;
		int slicePos = modifiedService.lastIndexOf('/');
		if (slicePos >= 0) {
			modifiedService = modifiedService.substring(slicePos + 1);
		}

		if (modifiedService.contains(".")) {
			modifiedService = modifiedService.substring(0, modifiedService.indexOf("."));
		}

		String ret = API_KEY.concat(modifiedService);

		if (!TextUtils.isEmpty(queryString)) {
			ret += queryString;
		}

		try {
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			byte[] data = messageDigest.digest(ret.getBytes(Charset.forName("UTF-8")));
			StringBuilder hexString = new StringBuilder();
			for (byte aData : data) {
				String shaHex = Integer.toHexString(aData & 0xFF);
				if (shaHex.length() == 1) {
					hexString.append('0');
				}
				hexString.append(shaHex);
			}

			ret = hexString.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return ret;
	}

	public static String UrlEncode(final String sUrl) {
		try {
			if (TextUtils.isEmpty(sUrl)) {
				return "";
			}

			return URLEncoder.encode(sUrl, "UTF-8").replace("+", "%20");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "";
	}

	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		float dp = px / (metrics.densityDpi / 160f);
		return dp;
	}

	public static String formatUrl(String _formatString, String _path, Map<String, String> _parameters, String _filter) {
		String url = null;
		if (_formatString != null) {

			android.net.Uri uri = null;
			if (_formatString.endsWith("%s")) {
				if (_path != null) {
					url = String.format(_formatString, _path);
				} else {
					url = String.format(_formatString, "/");
				}
				uri = android.net.Uri.parse(url);
			} else {
				uri = android.net.Uri.parse(_formatString);

				if (_path != null) {
					if (uri.getEncodedPath() == null || uri.getEncodedPath().length() == 0) {
						uri = uri.buildUpon().encodedPath(android.net.Uri.parse(_path).getEncodedPath())
								.build();
					} else {
						uri = uri.buildUpon().appendEncodedPath(android.net.Uri.parse(_path).getEncodedPath())
								.build();
					}
				}
			}

			if (_parameters != null) {
				Uri.Builder builder = uri.buildUpon();
				for (Map.Entry<String, String> entry : _parameters.entrySet()) {
					builder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
				uri = builder.build();
			}

			url = uri.toString();

			// add filter for backend url
			if (_filter != null) {
				if (url.lastIndexOf('?') < 0) {
					url += ('?' + _filter);
				} else {
					if (!url.endsWith("&")) {
						url += ('&');
					}
					url += _filter;
				}
			}

			final Uri.Builder builder = Uri.parse(url).buildUpon();

			if (!url.contains("displayDensity")) {
				final int densityDpi = Math.min(200, Math.max(199, ContextProvider.getAnyContext().getResources().getDisplayMetrics().densityDpi));
				builder.appendQueryParameter("displayDensity", Integer.toString(densityDpi));
			}

			if (!url.contains("sdkInt")) {
				builder.appendQueryParameter("sdkInt", String.valueOf(Build.VERSION.SDK_INT));
			}

			url = builder.toString();
		}

		return url;
	}

	public static String mapToPostData(final Map<String, String> params) {
		final StringBuilder sb = new StringBuilder();

		for (final Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}

			sb.append(Uri.encode(entry.getKey()));
			sb.append('=');
			sb.append(Uri.encode(entry.getValue()));
		}

		return sb.toString();
	}

}
