/*
 * Properties that keep the order and comments of the lines they were read from. Each line read
 * goes into m_lines in order. Key-value lines are also indexed by key and stored in the table.
 * Later String puts update the line in place or append a new line.
 */
package com.renvabex.util;

import com.renvabex.util.PropertyLine.CommentLine;
import com.renvabex.util.PropertyLine.KeyValueLine;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

public class PrettyProperties extends Properties {

	private ArrayList<PropertyLine> m_lines;
	private HashMap<String, KeyValueLine> m_linekeys;

	public PrettyProperties() {
	}

	public synchronized void load(InputStream is) throws IOException {

		BufferedInputStream bis = new BufferedInputStream(is);
		m_lines = new ArrayList<PropertyLine>();
		m_linekeys = new HashMap<String, KeyValueLine>();

		while (true) {
			PropertyLine line = PropertyLine.read(bis);
			if (line == null) {
				break;
			}

			m_lines.add(line);

			if (line instanceof KeyValueLine) {
				KeyValueLine kvline = (KeyValueLine) line;
				// For a repeated key the index points at its last line, while the earlier lines
				// stay in m_lines.
				m_linekeys.put(kvline.getKey(), kvline);
				// super.put stores the value without running the overridden put, so the line
				// bookkeeping is not repeated.
				super.put(kvline.getKey(), kvline.getValue());
			}
		}
	}

	public synchronized Object put(Object key, Object value) {

		Object oval = super.put(key, value);

		// Only String pairs get a line; other keys or values live in the table alone.
		if ((key instanceof String) && (value instanceof String)) {
			String skey = (String) key;
			String sval = (String) value;

			if (m_linekeys == null) {
				m_linekeys = new HashMap<String, KeyValueLine>();
			}
			if (m_lines == null) {
				m_lines = new ArrayList<PropertyLine>();
			}

			if (m_linekeys.containsKey(skey)) {
				m_linekeys.get(skey).setValue(sval);
			}
			else {
				KeyValueLine kvl = new KeyValueLine(skey, sval);
				m_lines.add(kvl);
				m_linekeys.put(skey, kvl);
			}
		}

		return oval;
	}

	public int findKeyLine(String key) {

		// An unknown key gives indexOf(null), which is -1 and skips the loop. For the lines
		// [comment, comment, a=1], the search for a starts at 2 and backs up to 0.
		int index = m_lines.indexOf(m_linekeys.get(key));

		// Backup to catch any comment lines.
		while ((index >= 1) && (m_lines.get(index - 1) instanceof CommentLine)) {
			index--;
		}

		return index;
	}

	public PropertyLine getLine(int index) {

		if (index >= m_lines.size()) {
			return null;
		}

		return m_lines.get(index);
	}
}
