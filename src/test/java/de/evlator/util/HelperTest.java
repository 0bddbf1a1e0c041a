/*
 * Checks Helper.formatUrl with both forms of base URL. With %s, the path takes that place. Without
 * it, the path is appended to the base's own path and the base's query is kept. Either way, the
 * parameters map and the filter string end up as query parameters.
 */
package de.evlator.util;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.evlator.app.ContextProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {

	@Test
	public void formatUrlPutsPathParametersAndFilterTogether() {
		Robolectric.setupContentProvider(ContextProvider.Installer.class);
		final Map<String, String> parameters = new LinkedHashMap<>();
		parameters.put("channels", "1,2");
		final Uri withFormat = Uri.parse(Helper.formatUrl("http://127.0.0.1:18080/%s", "epg/list", parameters, "user=anna"));
		assertEquals("/epg/list", withFormat.getPath());
		assertEquals("1,2", withFormat.getQueryParameter("channels"));
		assertEquals("anna", withFormat.getQueryParameter("user"));

		final Uri withBase = Uri.parse(Helper.formatUrl("http://127.0.0.1:18080/web?x=1", "search", null, "user=anna"));
		assertEquals("/web/search", withBase.getPath());
		assertEquals("1", withBase.getQueryParameter("x"));
		assertEquals("anna", withBase.getQueryParameter("user"));
	}
}
