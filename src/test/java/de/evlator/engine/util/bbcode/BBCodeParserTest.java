/*
 * Runs BBCodeParser over short strings with a recording handler, so each test compares a single
 * string of events. The cases cover nesting with quoted and plain attributes, malformed brackets
 * that must stay text, and stripTags.
 */
package de.evlator.engine.util.bbcode;

import static org.junit.Assert.assertEquals;

import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class BBCodeParserTest {

	/** Writes the events as text: tags in braces with their attributes, characters as they come. */
	private static final class Recorder extends BBCodeHandler {
		final StringBuilder out = new StringBuilder();

		@Override
		public void startElement(String localName, Map<String, String> attributes) {
			// Copying into a TreeMap sorts the attributes by key, so the text does not depend on
			// the parser's map order: size comes before color in the source yet color prints
			// first.
			out.append('{').append(localName).append(new TreeMap<String, String>(attributes)).append('}');
		}

		@Override
		public void endElement(String localName) {
			out.append("{/").append(localName).append('}');
		}

		@Override
		public void characters(char[] data, int start, int length) {
			out.append(data, start, length);
		}
	}

	private static String events(String text) {
		// parse is expected to return the handler it was given, which is why out can be read
		// straight off its result.
		return BBCodeParser.parse(text, new Recorder()).out.toString();
	}

	@Test
	public void nestedTagsWithQuotedAndPlainAttributes() {
		// The quotes around #ff0000 are dropped from the value, and an element without attributes
		// prints as an empty {}.
		assertEquals("a{style{color=#ff0000, size=12}}b{u{}}c{/u}{/style}d",
				events("a[style size=12 color=\"#ff0000\"]b[u]c[/u][/style]d"));
	}

	@Test
	public void malformedTagsStayText() {
		// a doubled bracket is one bracket, a bracket without a name and a closing tag with
		// nothing open are text
		assertEquals("[x [1] y[/p]z", events("[[x [1] y[/p]z"));
	}

	@Test
	public void stripTagsKeepsOnlyText() {
		assertEquals("Hallo Welt", BBCodeParser.stripTags("[p textAlign=center]Hallo [u]Welt[/u][/p]"));
	}
}
