package com.renvabex.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;

/**
 * Represents a single line of a properties file. Comments and blank lines are
 * kept as lines of their own so that they can be written back out.
 */
public abstract class PropertyLine {
	private static final int NONE = 0;
	private static final int SLASH = 1;
	private static final int UNICODE = 2;
	private static final int CONTINUE = 3;
	private static final int KEY_DONE = 4;
	private static final int IGNORE = 5;

	/**
	 * Appends the given key or value to the builder, escaped in properties
	 * file syntax.
	 * 
	 * @param sb
	 * @param theString
	 * @param isKey
	 */
	protected void dumpString(StringBuilder sb, String theString, boolean isKey) {
		int index = 0;
		int len = theString.length();
		int c;

		if ((!isKey) && ((0 < len) && (' ' == theString.charAt(0)))) {
			sb.append("\\ ");
			index++;
		}

		while (index < len) {
			c = theString.charAt(index++);
			switch (c) {
			case '\\':
				sb.append("\\\\");
				break;
			case '\t':
				sb.append("\\t");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\f':
				sb.append("\\f");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '#':
			case '!':
			case '=':
			case ':':
				sb.append('\\');
			default:
				// Spaces inside a key are escaped with a backslash
				if (isKey && c == ' ') {
					sb.append('\\');
				}
				if ((c < ' ') || (c > '~'))/* Ascii */{
					sb.append('\\');

					String hex = Integer.toHexString(c);
					sb.append("u");
					for (int i = 0; i < (4 - hex.length()); i++) {
						sb.append("0");
					}
					sb.append(hex);
				} else {
					sb.append((char) c);
				}
			}
		}
	}

	/**
	 * Reads the next line of a properties file from the stream.
	 * 
	 * @param is
	 * @return the line read, or null at the end of the stream when nothing is
	 *         left
	 * @throws IOException
	 */
	public static PropertyLine read(InputStream is) throws IOException {
		if (is == null) {
			throw new NullPointerException();
		}
		char[] convtBuf = new char[40];
		int limit;
		int keyLen;
		char c;
		int mode = NONE;
		int unicode = 0;
		int count = 0;
		boolean beforeKey = true;

		keyLen = -1;
		limit = 0;

		while (true) {
			c = (char) is.read();
			if (c == (char) 0xffff)
				break;

			if (limit == convtBuf.length) {
				char[] newConvtBuf = new char[limit * 2];
				System.arraycopy(convtBuf, 0, newConvtBuf, 0, limit);
				convtBuf = newConvtBuf;
			}

			if (mode == UNICODE) {
				int digit = Character.digit(c, 16); // c is ASCII char. OK to
													// cast to char
				if (digit >= 0) {
					unicode = (unicode << 4) + digit;
					if (++count < 4) {
						continue;
					}
				} else if (count <= 4) {
					throw new IllegalArgumentException(
							"Invalid Unicode sequence: illegal character");
				}
				mode = NONE;
				convtBuf[limit++] = (char) unicode;
				if (c != '\n') {
					continue;
				}
			}
			if (mode == SLASH) {
				mode = NONE;
				switch (c) {
				case '\r':
					mode = CONTINUE; // Look for a following \n
					continue;
				case '\n':
					mode = IGNORE; // Ignore whitespace on the next line
					continue;
				case 'b':
					c = '\b';
					break;
				case 'f':
					c = '\f';
					break;
				case 'n':
					c = '\n';
					break;
				case 'r':
					c = '\r';
					break;
				case 't':
					c = '\t';
					break;
				case 'u':
					mode = UNICODE;
					unicode = count = 0; // Initialise variables
					continue;
				} // Fall into the default which adds the second character as
					// is
			} else {
				switch (c) {
				case '\\':
					if (mode == KEY_DONE) {
						keyLen = limit;
					}
					mode = SLASH;
					continue;
				case '\n':
					if (mode == CONTINUE) { // Part of a \r\n sequence
						mode = IGNORE; // Ignore whitespace on the next line
						continue;
					}
					if (limit > 0 || (limit == 0 && keyLen == 0)) {
						if (keyLen == -1) {
							keyLen = limit;
						}
						// Create the line
						String line = new String(convtBuf, 0, limit);
						return new KeyValueLine(
								line.substring(0, keyLen), line.substring(keyLen));
					} else {
						// blank line
						return new BlankLine();
					}
				case '\r':
					continue;
				case '#':
				case '!':
					// Comments are only recognised at the start of a line
					if (beforeKey) {
						StringBuilder comment = new StringBuilder();
						while (true) {
							int x = is.read();
							if (x == -1) {
								return new CommentLine(comment.toString());
							}
							char ch = (char) x;
							if (ch == '\r') {
								continue;
							}
							if (ch == '\n') {
								return new CommentLine(comment.toString());
							}
							comment.append(ch);
						}
					}
					break;
				case ':':
				case '=':
					if (keyLen == -1) { // only the first separator counts
						keyLen = limit;
						mode = NONE;
						continue;
					}
					break;
				}
				if (Character.isWhitespace(c)) {
					if (mode == CONTINUE) {
						mode = IGNORE;
					}
					// if key length == 0 or value length == 0
					if (limit == 0 || limit == keyLen || mode == IGNORE) {
						continue;
					}
					if (keyLen == -1) { // if key length is unknown
						mode = KEY_DONE; // values are following
						continue;
					}
				}
				if (mode == IGNORE || mode == CONTINUE) {
					mode = NONE;
				}
			}
			beforeKey = false;

			if (mode == KEY_DONE) {
				keyLen = limit;
				mode = NONE;
			}
			convtBuf[limit++] = c;
		}
		if (mode == UNICODE && count < 4) {
			throw new IllegalArgumentException(
					"Invalid Unicode sequence: expected format \\uxxxx");
		}
		if (mode == SLASH) {
			convtBuf[limit++] = '\u0000';
		}

		if (keyLen == -1) {
			if (limit > 0) {
				keyLen = limit;
				String line = new String(convtBuf, 0, limit);
				return new KeyValueLine(line.substring(0, keyLen), line.substring(keyLen));
			} else {
				return null;
			}
		} else {
			String line = new String(convtBuf, 0, limit);
			return new KeyValueLine(line.substring(0, keyLen), line.substring(keyLen));
		}
	}

	public abstract void write(Writer w) throws IOException;

	/**
	 * A key/value pair in the properties file
	 */
	public static class KeyValueLine extends PropertyLine {
		private String m_key;
		private String m_val;

		public KeyValueLine(String key, String val) {
			m_key = key;
			m_val = val;
		}

		public String getKey() {
			return m_key;
		}

		public String getValue() {
			return m_val;
		}

		public void setValue(String val) {
			m_val = val;
		}

		@Override
		public void write(Writer w) throws IOException {
			StringBuilder builder = new StringBuilder();
			dumpString(builder, getKey(), true);
			builder.append('=');
			dumpString(builder, getValue(), false);
			builder.append('\n');
			w.append(builder.toString());
		}
	}

	/**
	 * A comment which must start at the beginning of the line in the properties
	 * file
	 */
	public static class CommentLine extends PropertyLine {
		private String m_comment;

		public CommentLine(String comment) {
			m_comment = comment;
		}

		public String getComment() {
			return m_comment;
		}

		@Override
		public void write(Writer w) throws IOException {
			w.write('#');
			w.write(m_comment);
			w.write('\n');
		}
	}

	/**
	 * A completely blank line in the properties file
	 */
	public static class BlankLine extends PropertyLine {
		@Override
		public void write(Writer w) throws IOException {
			w.write('\n');
		}
	}
}
