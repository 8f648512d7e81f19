package com.renvabex.util;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;

/**
 * Presents a plain OutputStream, such as a portlet output stream, as a blocking ServletOutputStream.
 */
public class OutputStreamWrapper extends ServletOutputStream {

	private OutputStream out;

	public OutputStreamWrapper(OutputStream out) {
		this.out = out;
	}

	public void write(int b) throws IOException {
		out.write(b);
	}

	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}

	public boolean isReady() {
		return true;
	}

	/**
	 * Non-blocking output needs async mode, which portlet requests never have.
	 */
	public void setWriteListener(WriteListener listener) {
		throw new IllegalStateException("Not in async mode");
	}
}
