/*
 * Builds the object tree for a plist as a SAX content handler driven by a state machine. The
 * expect field records what the next event may be, values holds the containers still open plus the
 * scalar being read, and keys holds dict keys waiting for their values. Start tags push containers
 * or booleans, and character events collect key and scalar text. End tags pop the finished value,
 * convert it by element name, and attach it to the container below, or make it the result when
 * nothing is below. Any element or non-whitespace text that does not fit the current state raises
 * SAXException.
 */
package de.evlator.engine.util.plist;

import java.text.ParseException;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PropertyListParser extends DefaultHandler implements PropertyListObject {

	private static final String ELEMENT_PLIST = "plist";

	private static final String ELEMENT_DICT = "dict";

	private static final String ELEMENT_ARRAY = "array";

	private static final String ELEMENT_STRING = "string";

	private static final String ELEMENT_INTEGER = "integer";

	private static final String ELEMENT_REAL = "real";

	private static final String ELEMENT_DATE = "date";

	private static final String ELEMENT_BOOLEAN_TRUE = "true";

	private static final String ELEMENT_BOOLEAN_FALSE = "false";

	private static final String ELEMENT_KEY = "key";
	
	private Object result;

	/**
	 * Grows by one per open dict or array; a scalar or boolean sits on top only between its start
	 * and end tags.
	 */
	private Stack<Object> values = new Stack<Object>();

	/**
	 * For an outer dict with key a holding an inner dict with key b and integer 1, keys is [a, b]
	 * until the integer ends and b is popped, then the inner dict ends and a is popped.
	 */
	private Stack<String> keys = new Stack<String>();

	private ExpectedType expect = ExpectedType.EXPECT_ROOT;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {
		switch (expect){
			case EXPECT_ROOT:
				if (ELEMENT_PLIST.equals(qName)) {
					expect = ExpectedType.EXPECT_TYPE;
				} else {
					throw new SAXException("unexpected root node");
				}
				break;
			case EXPECT_KEY:
				if (ELEMENT_KEY.equals(qName)) {
					expect = ExpectedType.EXPECT_KEY_DATA;
				} else {
					throw new SAXException("expected key");
				}
				break;
			case EXPECT_TYPE:
				if (ELEMENT_DICT.equals(qName)) {
					values.push(new Dictionary());
					expect = ExpectedType.EXPECT_KEY;
				} else if (ELEMENT_ARRAY.equals(qName)) {
					values.push(new Array());
					expect = ExpectedType.EXPECT_TYPE;
				} else if (ELEMENT_STRING.equals(qName) ||
						ELEMENT_INTEGER.equals(qName) ||
						ELEMENT_REAL.equals(qName) ||
						ELEMENT_DATE.equals(qName)) {
					expect = ExpectedType.EXPECT_DATA;
				} else if (ELEMENT_BOOLEAN_TRUE.equals(qName)) {
					values.push(Boolean.TRUE);
					expect = ExpectedType.EXPECT_DATA_END;	
				} else if (ELEMENT_BOOLEAN_FALSE.equals(qName)) {
					values.push(Boolean.FALSE);
					expect = ExpectedType.EXPECT_DATA_END;
				} else {
					throw new SAXException("unexpected type?");
				}
				break;
			default:
				throw new SAXException("unexpected?");
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		Object data;
		Object top;
		switch (expect){
			case EXCEPT_ROOT_END:
				// end of plist
				expect = null;
				break;
			// An empty key element, which gets no character events, ends here and is rejected.
			case EXPECT_KEY_DATA:
				throw new SAXException("no key");
			case EXPECT_KEY_END:
				expect = ExpectedType.EXPECT_TYPE;
				break;
			case EXPECT_TYPE:
				// end of an array, or a dict whose last key has no value
				if (values.peek() instanceof Dictionary) {
					throw new SAXException("key without data");
				}
				// fall through
			case EXPECT_DATA:
			case EXPECT_DATA_END:
			case EXPECT_KEY:
				// An element that got no character events, such as an empty string, has nothing of
				// its own on the stack, so its data is the empty string rather than a pop that
				// would remove the enclosing container; an empty integer then fails in mangle.
				if (expect == ExpectedType.EXPECT_DATA) {
					data = "";
				} else  {
					data = values.pop();
				}
				// An empty stack means the finished value was the root, so it becomes the result
				// and only the closing plist tag may follow.
				top = values.isEmpty() ? null : values.peek();
				if (top == null) {
					result = data;
					expect = ExpectedType.EXCEPT_ROOT_END;
				} else if (top instanceof Dictionary) {
					((Dictionary) top).put(keys.pop(), mangle(qName, data));
					expect = ExpectedType.EXPECT_KEY;
				} else if (top instanceof Array) {
					((Array) top).add(mangle(qName, data));
					expect = ExpectedType.EXPECT_TYPE;
				} else {
					throw new SAXException("eh?");
				}
				break;
			default:
				throw new SAXException("unexpected?");
		}
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		switch (expect){
			case EXPECT_KEY_DATA:
				// get key
				keys.push(new String(ch, start, length));
				expect = ExpectedType.EXPECT_KEY_END;
				break;
			case EXPECT_KEY_END:
				// concat (e.g. caused by entities)
				keys.push(keys.pop() + new String(ch, start, length));
				break;
			case EXPECT_DATA:
				// get data
				values.push(new String(ch, start, length));
				expect = ExpectedType.EXPECT_DATA_END;
				break;
			case EXPECT_DATA_END:
				// concat (e.g. caused by entities)
				if (values.peek() instanceof String) {
					values.push(values.pop() + new String(ch, start, length));
					break;
				}
				// fall through for other data fields
			default:
				// Reached in states that expect markup and for text after a boolean, whose top
				// value is not a String; whitespace between elements is ignored and any other text
				// is rejected.
				if (new String(ch, start, length).trim().length() > 0) {
					throw new SAXException("unexpected?");
				}
				break;
		}
	}

	/**
	 * Converts text by the name of the closing element: integer via Integer.valueOf, so "42" gives
	 * 42 but " 42 " fails; real via Float.valueOf; date via the shared formatter. Anything else,
	 * containers included, passes through unchanged.
	 */
	private Object mangle(String type, Object data) throws SAXException {
		if (ELEMENT_DATE.equals(type)) {
			if (!(data instanceof String)) {
				throw new SAXException("unexpected data for type " + type);
			}
			try {
				return PropertyListFactory.formatter.parse((String) data);
			} catch (ParseException pe) {
				throw new SAXException(pe);
			}
		} else if (ELEMENT_INTEGER.equals(type)) {
			if (!(data instanceof String)) {
				throw new SAXException("unexpected data for type " + type);
			}
			try {
				return Integer.valueOf((String)data);
			} catch (NumberFormatException nfe) {
				throw new SAXException(nfe);
			}
		} else if (ELEMENT_REAL.equals(type)) {
			if (!(data instanceof String)) {
				throw new SAXException("unexpected data for type " + type);
			}
			try {
				return Float.valueOf((String)data);
			} catch (NumberFormatException nfe) {
				throw new SAXException(nfe);
			}
		} else {
			return data;
		}
	}

	@Override
	public Array getAsArray() {
		return (Array) result;
	}

	@Override
	public Dictionary getAsDictionary() {
		return (Dictionary) result;
	}


	public PropertyListObject getResult() {
		return (PropertyListObject) result;
	}

	private enum ExpectedType {EXPECT_ROOT, EXCEPT_ROOT_END, EXPECT_KEY, EXPECT_KEY_DATA, EXPECT_KEY_END, EXPECT_TYPE, EXPECT_DATA, EXPECT_DATA_END}

}
