/*
 * Writes a nested value tree as property-list XML text to an output stream. writePlist emits the
 * XML header and plist root, then writeValue picks the element by runtime type. HashMap goes to
 * writeDict and ArrayList to writeArray; both call back into writeValue with one more tab of
 * indentation. A ValueSupplier is unwrapped first. Every write passes through writeText, so one
 * IOException ends the whole output.
 */
package com.draritia.pppbase;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;

class PlistWriter {

	private static void writeText(OutputStream stream, String text) {
		try {
			// getBytes uses the platform default charset although the header declares UTF-8; a write
			// error ends the whole write, so the caller can drop the file.
			stream.write(text.getBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void writeArray(ArrayList<Object> array, OutputStream ostream, String pre) {
		writeText(ostream, pre + "<array>\n");
		for (Object value : array) {
			writeValue(value, ostream, pre + "\t");
		}
		writeText(ostream, pre + "</array>\n");
	}

	private static void writeDict(HashMap<String, Object> dictionary, OutputStream ostream, String pre) {
		writeText(ostream, pre + "<dict>\n");
		// Keys are written without escaping, and the HashMap's iteration order sets the order of
		// entries in the output.
		for(String key : dictionary.keySet()) {
			String altkey = "<key>"+key+"</key>\n";
			writeText(ostream, pre + "\t" + altkey);
			writeValue(dictionary.get(key), ostream, pre + "\t");
		}
		writeText(ostream, pre + "</dict>\n");
	}

	private static void writeValue(Object value, OutputStream ostream, String pre) {
		if (value instanceof HashMap<?, ?>) {
			writeDict((HashMap<String, Object>)value, ostream, pre);
		} else if (value instanceof ArrayList<?>) {
			writeArray((ArrayList<Object>)value, ostream, pre);
		} else if (value instanceof String) {
			String altstring = ((String) value);
			// The ampersand must be replaced first, or the entities added by later replacements
			// would be escaped again: "<" would become "&amp;lt;".
			altstring = altstring.replace("&","&amp;");
			altstring = altstring.replace("<","&lt;");
			altstring = altstring.replace(">","&gt;");
			altstring = altstring.replace("\"","&quot;");
			altstring = altstring.replace("'","&#39;");
			writeText(ostream, pre + "<string>" + altstring + "</string>\n");
		} else if (value instanceof Integer) {
			writeText(ostream, pre + "<integer>" + value + "</integer>\n");
		} else if (value instanceof Boolean) {
			if ((Boolean) value)
				writeText(ostream, pre + "<true/>\n");
			else
				writeText(ostream, pre + "<false/>\n");
		} else if (value instanceof ValueSupplier) {
			// The supplied value re-enters the same dispatch at the same indentation, so it may be
			// a map, list or scalar.
			writeValue(((ValueSupplier) value).getPlistValue(), ostream, pre);
		} else {
			// Values of any other type, including null, write nothing and are only logged.
			Util.logError("Unable to write to XML because of unexpected class.");
		}
	}

	static void writePlist(Object value, OutputStream ostream) {
		writeText(ostream, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
				"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
				"<plist version=\"1.0\">\n");
		// The root value is indented one tab inside the plist element.
		writeValue(value, ostream, "\t");
		writeText(ostream,"</plist>\n");
	}

}
