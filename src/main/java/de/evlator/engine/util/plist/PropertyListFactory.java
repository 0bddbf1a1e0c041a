/*
 * Reads and writes XML property lists. Parsing runs the SAX parser with a PropertyListParser as
 * content handler and hands back its root value. Writing serializes Dictionary, Array and scalar
 * values recursively under a plist root with the Apple DOCTYPE. Both directions share one date
 * formatter, so dates written here are read back with the same pattern in UTC. Parse errors are
 * logged and turned into a null result, while I/O errors reach the caller.
 */
package de.evlator.engine.util.plist;

import android.util.Xml;

import de.evlator.engine.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlSerializer;

public final class PropertyListFactory {

	/**
	 * Shared SimpleDateFormat used by both the writer and the parser; it is not thread-safe, and
	 * it uses UTC to match the literal Z at the end of the pattern.
	 */
	static DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

	static {
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	/**
	 * Returns null when the XML is malformed or does not follow the plist structure the handler
	 * accepts, since both arrive as SAXException.
	 */
	public static PropertyListObject parse(final InputStream source) throws IOException {

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			SAXParser parser = factory.newSAXParser();
			XMLReader xr = parser.getXMLReader();
			PropertyListParser handler = new PropertyListParser();
			xr.setContentHandler(handler);
			xr.parse(new InputSource(source));
			return handler.getResult();
		} catch (SAXException se) {
			Log.e(PropertyListFactory.class, "caught exception while parsing", se);
		} catch (ParserConfigurationException pce) {
			Log.e(PropertyListFactory.class, "caught exception while parsing", pce);
		}
		return null;
	}

	public static PropertyListObject parse(final File source) throws IOException {
		final FileInputStream in = new FileInputStream(source);
		// The finally block closes the stream whether parsing returns a value, yields null or
		// throws.
		try {
			return parse(in);
		} finally {
			in.close();
		}
	}	

	/**
	 * Writes the object as plist into the file; the file is removed if writing fails.
	 */
	public static void write(final Object output, final File out) throws IOException {
		
		FileOutputStream fos = new FileOutputStream(out);
		try {
			write(output, fos);
		} catch (IOException e) {
			// On a write failure the stream is closed and fos set to null first, so the finally
			// block does not close it twice and the partial file can be deleted before the
			// exception is rethrown; other exception types leave the file in place.
			fos.close();
			fos = null;
			out.delete();
			throw e;
		} finally {
			if (fos != null) {
				fos.close();
				fos = null;
			}		
		}
	}
	
	public static void write(final Object output, final FileOutputStream out) throws IOException {
		
		final XmlSerializer writer = Xml.newSerializer();
		
		// open serializer
		writer.setOutput(out, null);

		// http://www.apple.com/DTDs/PropertyList-1.0.dtd
		writer.startDocument("UTF-8", true);
		writer.docdecl(" plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\"");

		// start plist node
		writer.startTag("", "plist");
		writer.attribute("", "version", "1.0");
		
		// serialize
		writeObject(writer, output);

		// close it all
		writer.endTag("", "plist");
		writer.endDocument();
		writer.flush();
	}

	/**
	 * Chooses the element by runtime type: Long is written as integer and Double as real, Booleans
	 * become empty true or false elements named by toString, and values of any other type, null
	 * included, emit nothing.
	 */
	private static void writeObject(final XmlSerializer writer, final Object object) throws IOException {
		
		// Dictionary
		if (object instanceof Dictionary) {
			writer.startTag("", "dict");
			final Dictionary dict = (Dictionary)object;

			// parse all fields
			final Set<Map.Entry<String, Object>> entries = dict.entrySet();
			// Entries come out in the dict's insertion order, each key element followed directly
			// by its value.
			for (final Map.Entry<String, Object> entry : entries) {
				writer.startTag("", "key");
				writer.text(entry.getKey());
				writer.endTag("", "key");
				writeObject(writer, entry.getValue());
			}
			
			writer.endTag("", "dict");
		}
		
		// List
		else if (object instanceof Array) {
			writer.startTag("", "array");
			final Array list = (Array)object;

			// parse all fields
			for (final Object o : list) {
				writeObject(writer, o);
			}
			
			writer.endTag("", "array");
		}
		
		// date
		else if (object instanceof Date) {
			writer.startTag("", "date");
			writer.text(formatter.format(object));
			writer.endTag("", "date");
		}
		
		// int
		else if (object instanceof Integer || object instanceof Long) {
			writer.startTag("", "integer");
			writer.text(object.toString());
			writer.endTag("", "integer");
		}
		
		// Real (decimal)
		else if (object instanceof Float || object instanceof Double) {
			writer.startTag("", "real");
			writer.text(object.toString());
			writer.endTag("", "real");
		}
		
		// Booleans
		else if (object instanceof Boolean) {
			writer.startTag("", object.toString());
			writer.endTag("", object.toString());
		}
		
		// Strings
		else if (object instanceof String) {
			writer.startTag("", "string");
			writer.text((String)object);
			writer.endTag("", "string");
		}
	}
}
