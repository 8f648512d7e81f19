package com.renvabex.util;

import com.renvabex.webplex.WebPlexLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// Used to serve web component resources from a central servlet location.  The idea is that
// web resources needed by the components are identified by an ID so that only one copy
// needs to be stored locally.

// TODO: Many of these methods are pretty generic and could be used by anything that deals with
//       urls.  Need to remove anything webplex related so it can be put in CoreUtils. Will need
//       to do some refactoring for it to work and preferably remove calling headers.

public class ComponentResource {

	/**
	 * Pattern for matching url references in css files
	 */
	static Pattern s_urlpat = Pattern.compile("url\\(['\"]([^\"']+)['\"]\\)");

	/**
	 * Pattern for the scheme that starts an absolute url
	 */
	static Pattern s_schemepat = Pattern.compile("[a-zA-Z][a-zA-Z0-9+.-]*:");

	/**
	 * Collection of components names and the url prefixes that are used to construct
	 * the resource urls.
	 */
	private HashMap<String, List<URL>> m_componentresources;

	private IWebClientServlet m_servlet;

	/**
	 * Create a new instance of a component resource lookup.
	 */
	public ComponentResource(IWebClientServlet servlet) {

		// The manifest attribute that marks a class path entry as a web library. Its value becomes
		// the component ID matched against the _comp parameter.
		String componenttag = "Web-Library-Id";
		final String mf = "MANIFEST.MF";

		m_componentresources = new HashMap<String, List<URL>>();
		m_servlet = servlet;

		try {
			// Every META-INF/MANIFEST.MF visible to the class loader is read, so one component ID
			// collects a location for each manifest that names it.
			List<URL> list = Collections.list(this.getClass().getClassLoader().getResources("META-INF/" + mf));
			for (URL url : list) {
				Manifest m;
				try (InputStream ms = url.openStream()) {
					m = new Manifest(ms);
				}

				if (m.getMainAttributes().getValue(componenttag) != null) {
					String name = m.getMainAttributes().getValue(componenttag);
					String path = url.getPath();
					// The path now ends in "META-INF/", so the prefix below points at
					// META-INF/resources/ beside the manifest.
					path = path.substring(0, path.length() - mf.length()); // strip off MANIFEST.MF

					if (!m_componentresources.containsKey(name)) {
						m_componentresources.put(name, new ArrayList<URL>());
					}

					m_componentresources.get(name).add(new URL(url.getProtocol(), url.getHost(), path.concat("resources/")));
				}
			}
		}
		catch (IOException ex) {
			// A manifest that cannot be read ends the scan; components registered before it are
			// kept.
			ex.printStackTrace();
		}
	}

	/**
	 * Calculate a digest and puts it into the received MessageDigest.
	 *
	 * @param is the InputStream to be read in order to generate the digest
	 * @param md the MessageDigest that will hold the digest
	 * @param byteArraySize the size of the read buffer
	 */
	public static void getDigest(InputStream is, MessageDigest md, int byteArraySize) throws NoSuchAlgorithmException, IOException {
		// Reset first so earlier data is not mixed in. The stream is read to its end and left
		// open.
		md.reset();
		byte[] bytes = new byte[byteArraySize];
		int numBytes;
		while ((numBytes = is.read(bytes)) != -1) {
			md.update(bytes, 0, numBytes);
		}
	}

	/**
	 * Handle a component resource request.  This is invoked based on normal servlet
	 * query parameters.  For example:<br>
	 * <code>?_comp=jquery&_res=jquery.js</code>
	 *
	 * @param response The response used to return the result.
	 * @param parms The servlet query parameters.
	 * @param request The request being served.
	 */
	public boolean handleRequest(HttpServletResponse response, Map<String, String> parms, HttpServletRequest request) {

		// Returns true whenever the request was answered, including with an error. It returns
		// false only when _comp is absent, leaving the request to the caller.
		if ((parms.get("_res") != null) && (parms.get("_comp") != null)) {

			String component = parms.get("_comp");
			String res = parms.get("_res");
			// Leading slashes are dropped so res is always joined relative to the component
			// prefix.
			while (res.startsWith("/")) {
				res = res.substring(1);
			}

			InputStream in = null;
			IOException ex = null;

			try {
				// Get the list of resource paths associated with the component.  A resource path
				// does not exist as an actual file, it is used to construct a list of possible
				// resource references.
				List<URL> paths = m_componentresources.get(component);

				if (paths == null) {
					response.setStatus(HttpServletResponse.SC_NOT_FOUND, "The component '" + component + "' cannot be found.");
					return true;
				}

				// Go through the list of resource paths and use each to construct a complete
				// path to the resource.  This resource name is then tested to see if it can
				// be found.  When one is found the details are used to set up the response
				// and the data is streamed directly to the output.
				//
				// The search for the resource is not cached.  It is done for every request.

				URL resurl = null;
				for (URL url : paths) {

					// Both sides are normalized before the prefix check, so a res that climbs out
					// of the resources folder is skipped. Example: "/a/META-INF/resources/" plus
					// "../x" gives "/a/META-INF/x", which fails the check.
					String basepath = normalize(url.getPath());
					String path = normalize(basepath.concat(res));
					if (!path.startsWith(basepath)) {
						ex = new IOException("Resource '" + res + "' not found in component '" + component + "'");
						continue;
					}
					resurl = new URL(url.getProtocol(), url.getHost(), path);

					try {
						in = resurl.openStream();
						if (in != null) {
							break;
						}
					}
					catch (IOException e) {
						// When thrown the exception is just remembered.  Then next match in
						// resource is checked.
						ex = e;
					}
				}

				// ex holds the last failure from the loop, and stays null when the component has
				// no paths.
				if (in == null) {
					// Resource not found, log the exception and just return an empty response.
					WebPlexLog.errorLog(ex, "Component resource failed to load: '" + res + "'");
					return true;
				}
				else {
					// Calculate a MD5 digest of the resource and send it as the ETag.
					// Verify the If-None-Match header and return 304 status if a match is found.
					try {
						MessageDigest md = MessageDigest.getInstance("MD5");
						getDigest(in, md, 2048);
						in.close();
						// Signum 1 keeps the value positive. toString(16) drops leading zeros, so
						// the tag can be shorter than 32 hex digits.
						String etag = new BigInteger(1, md.digest()).toString(16);
						// The quotes are part of the tag. If-None-Match is compared as one exact
						// string, so a header listing several tags, or a weak tag, never matches.
						etag = '"' + etag + '"';
						response.setHeader("ETag", etag);
						// Every resource starts as text/javascript; the extension checks below
						// override this for gif, png and css.
						response.setHeader("Content-Type", "text/javascript");

						String inm = request.getHeader("If-None-Match");
						if ((inm != null) && etag.equals(inm)) {
							response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
							return true;
						}

						// The digest consumed the stream, so open a new one for the content
						in = resurl.openStream();
					}
					catch (NoSuchAlgorithmException ex1) {
						// MD5 is unavailable: in has not been read yet, so the content below is
						// streamed from it without an ETag.
						ex1.printStackTrace();
					}
				}

				InputStream cur = in;

				if (res.endsWith(".gif")) {
					response.setContentType("image/gif");
				}

				if (res.endsWith(".png")) {
					response.setContentType("image/png");
				}

				// TODO: This only needs to care about hardcoded paths for url()
				// Perhaps compress would be sufficient?
				if (res.endsWith(".css")) {
					response.setContentType("text/css");
					// Appending "/.." and normalizing yields the CSS file's folder. Example:
					// "skin/main.css" gives "skin/".
					String base = res + "/..";
					base = normalize(base);

					Writer pw = new OutputStreamWriter(response.getOutputStream(), response.getCharacterEncoding());
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					byte[] rbytes = new byte[8192];
					while (true) {
						int len = cur.read(rbytes);
						if (len <= 0) {
							break;
						}
						buf.write(rbytes, 0, len);
					}
					// The whole file is buffered so a url() reference split across two reads still
					// matches.
					Matcher m = s_urlpat.matcher(buf.toString(StandardCharsets.UTF_8));
					StringBuffer fx = new StringBuffer();

					while (m.find()) {
						String url = m.group(1);

						// Relative references are rewritten to point back to this component; rooted
						// ones and those with a scheme (http:, data: ...) are kept
						if (!url.startsWith("/") && !s_schemepat.matcher(url).lookingAt()) {
							url = normalize(base + '/' + url);
							url = makeResourceUrl(component, url);
						}

						m.appendReplacement(fx, Matcher.quoteReplacement("url(\"" + url + "\")"));
						// Output is written after each match, so fx only ever holds the text since
						// the previous match.
						pw.write(fx.toString());
						fx.setLength(0); // appendReplacement doesn't clear
					}

					m.appendTail(fx);
					pw.write(fx.toString());
					cur.close();
					pw.close();

					return true;
				}
				else {
					OutputStream pw = response.getOutputStream();
					byte[] rbytes = new byte[8192];

					while (true) {
						int len = cur.read(rbytes);
						if (len <= 0) {
							break;
						}
						pw.write(rbytes, 0, len);
					}

					cur.close();
					pw.close();

					return true;
				}
			}
			catch (IOException ex1) {
				WebPlexLog.errorLog(ex1, "Error serving resource '" + res + "' of '" + component + "'");
				try {
					if (in != null) {
						in.close();
					}
				}
				catch (IOException ex2) {
					// already failed, the first error is logged
				}
				return true;
			}
		}

		if ((parms.get("_res") == null) && (parms.get("_comp") != null)) {
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "Resource is null");
			}
			catch (IOException ex1) {
				WebPlexLog.errorLog(ex1, "Error serving resourse is null");
			}
			return true;
		}

		return false;
	}

	/**
	 * Normalize the given path, removing "." and ".." segments and redundant slashes.
	 */
	private static String normalize(String path) {

		// Example: "/a/./b//../c" becomes "/a/c". A leading slash is kept as exactly one.
		int n = needsNormalization(path);
		if (n < 0) {
			return path;
		}

		char[] normal = path.toCharArray();
		int[] segs = new int[n];
		split(normal, segs);
		removeDots(normal, segs);
		maybeAddLeadingDot(normal, segs);
		String reply = new String(normal, 0, join(normal, segs));

		// The original string is returned when normalizing changed nothing.
		if (reply.equals(path)) {
			return path;
		}
		else {
			return reply;
		}
	}

	/**
	 * Builds the query form that handleRequest reads. Example: "jquery" and "ui/a b.png" give
	 * "<base>?_comp=jquery&_res=ui%2Fa+b.png".
	 */
	private String makeResourceUrl(String comp, String resource) {

		String resurl = m_servlet.getBaseURL();
		resurl += "?_comp=" + URLEncoder.encode(comp);
		resurl += "&_res=" + URLEncoder.encode(resource);

		return resurl;
	}

	/**
	 * Check the specified path for syntactic weirdnesses that may require that it
	 * be normalized.
	 * @param path string with path elements in it.
	 * @return -1 if no change is needed or the number of parts in the path.
	 */
	private static int needsNormalization(String path) {
		boolean normal = true;
		int ns = 0; // Number of segments
		int end = path.length() - 1; // Index of last char in path
		int p = 0; // Index of next char in path

		// Skip initial slashes
		while (p <= end) {
			if (path.charAt(p) != '/') {
				break;
			}
			p++;
		}
		// A single leading slash is fine; two or more need collapsing.
		if (p > 1) {
			normal = false;
		}

		// Scan segments
		while (p <= end) {

			// Looking at "." or ".." ?
			if ((path.charAt(p) == '.') && ((p == end) || ((path.charAt(p + 1) == '/') || ((path.charAt(p + 1) == '.') && ((p + 1 == end) ||
				   (path.charAt(p + 2) == '/')))))) {
				normal = false;
			}
			ns++;

			// Find beginning of next segment
			while (p <= end) {
				if (path.charAt(p++) == '/') {
					break;
				}
			}

			// Skip redundant slashes
			while (p <= end) {
				if (path.charAt(p) != '/') {
					break;
				}
				normal = false;
				p++;
			}
		}

		// -1 means the path is used as is. Otherwise the count sizes the segment array for split.
		return normal ? -1 : ns;
	}

	/**
	 * Split the given path into segments, replacing slashes with nulls and filling in the given segment-index array.
	 *
	 * Preconditions: segs.length is the number of segments in path.
	 * Postconditions: All slashes in path have been replaced by nulls. segs[] contains indices of first chars of each segment.
	 *
	 */
	private static void split(char[] path, int[] segs) {

		int end = path.length - 1; // Index of last char in path
		int p = 0; // Index of next char in path
		int i = 0; // Index of current segment

		// Skip initial slashes
		while (p <= end) {
			if (path[p] != '/') {
				break;
			}
			path[p] = 0;
			p++;
		}

		segments:
		while (p <= end) {

			// Note start of segment
			segs[i++] = p++;

			// Find beginning of next segment
			while (true) {
				if (p > end) {
					continue segments; // Last segment has no trailing slash
				}
				if (path[p++] == '/') {
					break;
				}
			}

			// Skip redundant slashes
			path[p - 1] = 0;
			while (p <= end) {
				if (path[p] != '/') {
					break;
				}
				path[p++] = 0;
			}
		}
		// The count must equal the one from needsNormalization, because both walk the path the
		// same way.
		if (i != segs.length) {
			throw new InternalError(); // ASSERT
		}
	}

	/**
	 * Remove "." segments from the given path, and remove segment pairs consisting of a non-".." segment
	 * followed by a ".." segment.
	 */
	private static void removeDots(char[] path, int[] segs) {

		int ns = segs.length;
		int end = path.length - 1;

		for (int i = 0; i < ns; i++) {
			int dots = 0; // Number of dots found (0, 1, or 2)

			// Find next occurrence of "." or ".."
			do {
				int p = segs[i];
				if (path[p] == '.') {
					if (p == end) {
						dots = 1;
						break;
					} // Path ends in "."
					else if (path[p + 1] == 0) {
						dots = 1;
						break;
					} // Path contains "./"
					else if ((path[p + 1] == '.') && ((p + 1 == end) || (path[p + 2] == 0))) {
						dots = 2;
						break;
					} // Path ends in ".." or contains "../"
				}
				i++;
			} while (i < ns);
			// Stops once no "." or ".." segment remains.
			if ((i > ns) || (dots == 0)) {
				break;
			}

			if (dots == 1) {

				// Remove this occurrence of "."
				segs[i] = -1;

			}
			else {

				// If there is a preceding non-".." segment, remove both that segment and this occurrence of ".."; otherwise, leave this ".."
				// segment as-is.
				int j;
				for (j = i - 1; j >= 0; j--) {
					if (segs[j] != -1) {
						break;
					}
				}
				// A ".." with no live segment before it is kept, so "../a" stays "../a".
				if (j < 0) {
					continue;
				}
				int q = segs[j];
				// A preceding ".." is never cancelled, so "../../a" keeps both.
				if ((path[q] == '.') && (path[q + 1] == '.') && (path[q + 2] == 0)) {
					continue;
				}
				segs[i] = -1;
				segs[j] = -1;
			}
		}
	}

	/**
	 * If the normalized path is relative, and if the first segment could be parsed as a URI scheme, then prepend a "." segment
	 */
	private static void maybeAddLeadingDot(char[] path, int[] segs) {

		// An absolute path begins with 0 after split and needs no leading dot.
		if (path[0] == 0) {
			return;
		}
		int ns = segs.length;
		int f = 0; // Index of first segment
		while (f < ns) {
			if (segs[f] >= 0) {
				break;
			}
			f++;
		}
		// If the first segment survived, it was already first in the input, so no new colon can
		// lead the path. Example: "x/../a:b" becomes "./a:b", so "a:" is not read as a scheme.
		if ((f >= ns) || (f == 0)) {
			return;
		}
		int p = segs[f];
		// The scan stops at the end of the first remaining segment; a colon in a later segment
		// does not count.
		while ((p < path.length) && (path[p] != ':') && (path[p] != 0)) {
			p++;
		}
		if (p >= path.length) {
			return;
		}
		if (path[p] == 0) {
			return;
		}
		// insert a "." segment
		path[0] = '.';
		path[1] = 0;
		segs[0] = 0;
	}

	/**
	 * Join path segments that remain, replacing nulls with slashes and trimming unused trailing characters.
	 * @return The new length of the path.
	 */
	private static int join(char[] path, int[] segs) {

		// Segments only ever move toward the start, so copying within the same array never
		// overwrites a segment not yet copied.
		int ns = segs.length;
		int end = path.length - 1;
		int p = 0;

		if (path[p] == 0) {
			path[p++] = '/';
		}

		for (int i = 0; i < ns; i++) {
			int q = segs[i];
			if (q == -1) {
				continue;
			} // Ignore this segment
			if (p == q) {

				// We're already at this segment, so just skip to its end
				while ((p <= end) && (path[p] != 0)) {
					p++;
				}
				if (p <= end) {
					path[p++] = '/';
				}
			}
			else if (p < q) {
				// Copy q down to p
				while ((q <= end) && (path[q] != 0)) {
					path[p++] = path[q++];
				}
				// A slash is written back only where the segment had one, so a trailing slash
				// survives.
				if (q <= end) {
					path[p++] = '/';
				}

			}
			else {
				throw new InternalError(); // ASSERT false
			}
		}
		return p;
	}
}
