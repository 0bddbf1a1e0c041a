/*
 * Parses an XML property list from an in-memory string with PropertyListFactory and reads typed
 * values back through Dictionary and its array. It then writes the dictionary to a temporary file
 * and checks the serialised form. A second test checks that input which is not a complete plist
 * yields null rather than an exception.
 */
package de.evlator.engine.util.plist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertyListFactoryTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static PropertyListObject parse(String xml) throws Exception {
		return PropertyListFactory.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	public void plistIsParsedAndWrittenBack() throws Exception {
		Dictionary magazine = (Dictionary) parse("<plist version=\"1.0\"><dict>"
				+ "<key>title</key><string>Ausgabe 1</string>"
				+ "<key>pages</key><integer>12</integer>"
				+ "<key>free</key><true/>"
				+ "<key>chapters</key><array><string>Film</string><real>1.5</real></array>"
				+ "</dict></plist>");
		assertEquals("Ausgabe 1", magazine.getString("title"));
		assertEquals(Integer.valueOf(12), magazine.getInteger("pages"));
		assertEquals(Boolean.TRUE, magazine.getBoolean("free"));
		// Index 1 of chapters is the real 1.5, read as a float; 1.5 is exact in binary, so a delta
		// of zero is enough.
		assertEquals(1.5f, magazine.getArray("chapters").getReal(1), 0f);

		File file = folder.newFile("magazine.plist");
		PropertyListFactory.write(magazine, file);
		String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		// contains rather than equals allows anything the writer puts before the plist element.
		// Keys must keep their parsed order, and true is written as an empty element with a space.
		// Passing written as the message shows the whole output when the check fails.
		assertTrue(written, written.contains("<plist version=\"1.0\"><dict><key>title</key><string>Ausgabe 1</string>"
				+ "<key>pages</key><integer>12</integer><key>free</key><true /><key>chapters</key>"
				+ "<array><string>Film</string><real>1.5</real></array></dict></plist>"));
	}

	@Test
	public void malformedPlistGivesNull() throws Exception {
		assertNull(parse("<dict><key>a</key></dict>"));
	}
}
