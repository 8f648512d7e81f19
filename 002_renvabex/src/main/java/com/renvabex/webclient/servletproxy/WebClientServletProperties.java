/*
 * Loads the web client's settings into a Properties table backed by fixed defaults, lets the
 * servlet's init parameters override them, and then checks or fills values through annotated
 * getters. The file is found from the webclient.proppath init parameter (servlet first, then
 * context), or else on the classpath. When nothing loads, the constructor prepares a splash page
 * instead: it converts a J2eeProxy.prop found under WEB-INF, or it builds a starter file on the
 * first request. Both paths use genWebClientProperties, which walks the bundled sample file line
 * by line and splices in matching old values with their comments. Those paths return early, so
 * validation runs only after a successful load.
 */
package com.renvabex.webclient.servletproxy;

import com.renvabex.util.PrettyProperties;
import com.renvabex.util.PropertyLine;
import com.renvabex.webclient.servlet.IWebClientProperties;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebClientServletProperties extends Properties implements IWebClientProperties {

	public static final String s_PROP_LOG4J_APPENDER_FILE = "log4j.appender.WebClientServlet.file";
	public static final String s_PROP_STATISTICS_LEVEL = "webclient.statistics.level";
	public static final String s_PROP_ERRORPAGE_URL = "webclient.errorpage.url";
	public static final String s_PROP_ENCODING_HTTPBODY = "webclient.encoding.httpbody";
	public static final String s_PROP_WEBCLIENT_ENTRY_TIMEOUT = "webclient.entry.timeout";
	public static final String s_PROP_WEBCLIENT_ENTRY = "webclient.entry";
	public static final String s_PROP_PLEX_PROPERTYFILENAME = "webclient.plex.propertyfilename";
	public static final String s_PROP_PLEX_ENVIRONMENTNAME = "webclient.plex.environmentname";	
	public static final String s_PROP_LICENSE_FILE = "licensingserver.licensefile";
	public static final String s_PROP_LICENSE_SERVER = "licensingserver.ipaddr";
	public static final String s_PROP_LICENSE_PORT = "licensingserver.tcpport";
	

	/**
	 * Properties specific for webclient i+
	 */
	public static final String s_PROP_CSV_SEPARATOR = "webclient.csv.separator";

	/**
	 * Passed to super as the defaults, so getProperty falls back to these two keys whenever the
	 * loaded file and the init parameters leave them unset.
	 */
	private static Properties s_defaultProps = new Properties();
	static {
		s_defaultProps.put("Define.WCTHEME", "tundra");
		s_defaultProps.put("Define.DatePattern", "");
	}

	/**
	 * Stays null after a successful load unless errorPage is called; it is set only when no
	 * properties file could be opened.
	 */
	private ISplashPage m_splashpage;

	@SuppressWarnings("serial")
	public WebClientServletProperties(ServletConfig config) throws ServletException {
		super(s_defaultProps);
		InputStream is;

		// The servlet's own init parameter takes priority; the context-wide parameter is consulted
		// only when it is absent.
		String strWebClientPropertiesFile = config.getInitParameter("webclient.proppath");
		if(strWebClientPropertiesFile == null)
			strWebClientPropertiesFile = config.getServletContext().getInitParameter("webclient.proppath");
		// A null, empty or blank path selects the classpath resource; when that resource is absent
		// the stream is null, which leads to the J2eeProxy fallback below.
		if((strWebClientPropertiesFile == null) || (strWebClientPropertiesFile.trim().length() == 0)) {
			is = getClass().getClassLoader().getResourceAsStream("WebClient.properties");
		} else {
			File fWebClientProps;
			try {
				fWebClientProps = new File(strWebClientPropertiesFile.trim());
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
			// On Windows a path like "/conf/WebClient.properties" has no drive, so it is rebuilt
			// on drive C:; any other relative path, and every relative path on other systems,
			// throws.
			if(!fWebClientProps.isAbsolute()) {
				// on Windows a path starting with '/' is resolved against drive C:
				String strOS = System.getProperty("os.name");
				if(!strOS.toLowerCase().contains("win"))
					throw new RuntimeException(String.format("%1$s is not an absolute path for webclient.properties", fWebClientProps.toString()));
				if(strWebClientPropertiesFile.charAt(0) != '/')
					throw new RuntimeException(String.format("%1$s is not an absolute path for webclient.properties", fWebClientProps.toString()));
				fWebClientProps = new File("C:/", fWebClientProps.getPath());
			}
			if(fWebClientProps.isDirectory())
				throw new RuntimeException(String.format("%1$s is a folder and not an absolute file path for webclient.properties", fWebClientProps.toString()));
			if(!fWebClientProps.exists())
				throw new RuntimeException(String.format("WebClient property file %1$s was not found", fWebClientProps.toString()));
			try {
				is = new FileInputStream(fWebClientProps);
			} catch(IOException e) {
				throw new RuntimeException(String.format("WebClient property file %1$s failed to open", fWebClientProps.toString()), e);
			}
		}
		// Only the classpath lookup can leave the stream null, since the file branch either opens
		// a stream or throws.
		if(is == null) {
			try {
				// A J2eeProxy.prop under WEB-INF is converted and shown through the splash page,
				// and the constructor returns without loading anything, so the table holds only
				// the defaults.
				URL urlJ2eeProxyProp = config.getServletContext().getResource("/WEB-INF/J2eeProxy.prop");
				if(urlJ2eeProxyProp != null) {
					InputStream isJ2eeProxyProp = urlJ2eeProxyProp.openStream();
					upgradeJ2eeProxyProp(urlJ2eeProxyProp, isJ2eeProxyProp);
					isJ2eeProxyProp.close();
					return;
				}
			} catch(MalformedURLException e) {
				// ignored; falls back to the splash page below
			} catch(IOException e) {
				// ignored; falls back to the splash page below
			}
			// Placeholder that replaces itself on first use: noWebClientPropsFound assigns a new
			// m_splashpage built from the request, and the call is forwarded to it; later calls
			// reach the replacement directly.
			m_splashpage = new ISplashPage() {
				public void
				service(Map<String, String> options,
					HttpServletRequest req,
					HttpServletResponse resp)
				throws IOException {
					noWebClientPropsFound(req);
					m_splashpage.service(options, req, resp);
				}
			};
			return;
		}
		try {
			// The file is loaded before the init parameters are copied, so a parameter with the
			// same name as a file key overrides that key.
			load(is);
			is.close();
		} catch(IOException e) {
			throw new RuntimeException(e);
		}

		@SuppressWarnings("unchecked")
		List<String> listNames = Collections.list(config.getInitParameterNames());
		for(String sName : listNames) {
			setProperty(sName, config.getInitParameter(sName));
		}

		// Runs last so that required checks see init-parameter overrides and defaults.
		validateProperties(config);
	}

	/**
	 * Builds a starter file whose only supplied value is the form action; for example, context
	 * "/app" and servlet "/wc" give Define.WSACTION=/app/wc. If generation throws, an ErrorPage
	 * describing where the file belongs is shown instead.
	 */
	private void noWebClientPropsFound(HttpServletRequest req) {
		PrettyProperties props = new PrettyProperties();
		props.put("Define.WSACTION", req.getContextPath() + req.getServletPath());

		Writer out;
		try {
			out = genWebClientProperties(props);
		} catch(Exception e) {
			e.printStackTrace(System.err);
			m_splashpage = new ErrorPage("WebClient.properties not found", "The file <code>WebClient.properties</code> was not able to be loaded from the classpath.<p><ul><li>If you have already created this file, please be sure that it is located in a <code>src</code> folder that is deployed on your application's classath. Please note that this properties file is not located in the WEB-INF folder.<li>If you need information on how to create this file, please consult the documentation and review the <code>WebClient-sample.properties</code> file for more details.</ul>");
			return;
		}

		m_splashpage = new UpgradedJ2eeProxyPage(out.toString(), true);
	}

	/**
	 * Maps each new key to the J2eeProxy.prop key that supplies its value; webclient.entry,
	 * webclient.entry.timeout and the logger level converted from servlet.log.level keep their names.
	 */
	private static HashMap<String,String> s_j2eupgradeProps;
	static {
		s_j2eupgradeProps = new HashMap<String, String>();
		s_j2eupgradeProps.put(s_PROP_WEBCLIENT_ENTRY, "webclient.entry");
		s_j2eupgradeProps.put(s_PROP_WEBCLIENT_ENTRY_TIMEOUT, "webclient.entry.timeout");
		s_j2eupgradeProps.put(s_PROP_ENCODING_HTTPBODY, "servlet.encoding.httpbody");
		s_j2eupgradeProps.put(s_PROP_PLEX_ENVIRONMENTNAME, "servlet.plex.environmentname");
		s_j2eupgradeProps.put(s_PROP_PLEX_PROPERTYFILENAME, "servlet.plex.propertyfilename");
		s_j2eupgradeProps.put(s_PROP_ERRORPAGE_URL, "servlet.errorpage.url");
		s_j2eupgradeProps.put(s_PROP_STATISTICS_LEVEL, "servlet.statistics.level");
		s_j2eupgradeProps.put(s_PROP_LOG4J_APPENDER_FILE, "servlet.log.file");
		s_j2eupgradeProps.put("log4j.logger.com.renvabex.webclient", "log4j.logger.com.renvabex.webclient");
	}

	/**
	 * The old file is read into PrettyProperties, which keeps its lines in order for findKeyLine
	 * and getLine. servlet.log.level becomes a log4j logger entry: TRACE turns into "ALL,
	 * WebClientServlet" and DEBUG into "DEBUG, WebClientServlet", which the identity mapping then
	 * picks up.
	 */
	private void upgradeJ2eeProxyProp(URL urlJ2eeProxyProp, InputStream is) throws IOException {
		PrettyProperties props = new PrettyProperties();
		props.load(is);

		String strLevel = props.getProperty("servlet.log.level");
		if(strLevel != null) {
			if(strLevel.equals("TRACE"))
				strLevel = "ALL";
			props.put("log4j.logger.com.renvabex.webclient", strLevel + ", WebClientServlet");
		}

		Writer out = genWebClientProperties(props);

		m_splashpage = new UpgradedJ2eeProxyPage(out.toString());
	}

	@SuppressWarnings("resource")
	private Writer genWebClientProperties(PrettyProperties props) throws IOException, UnsupportedEncodingException {
		// The sample file is the template: output keeps its order and comments, with old values
		// substituted where keys match.
		BufferedInputStream sampleProps = new BufferedInputStream(this.getClass().getResourceAsStream("WebClient-sample.properties"));
		Writer out = new CharArrayWriter();

		for(;;) {
			// Index in the old file just past a taken-over key, or -1 when nothing was taken over
			// for this sample line.
			int iResumeLine = -1;
			PropertyLine pl = PropertyLine.read(sampleProps);
			if(pl == null)
				break;
			if(pl instanceof PropertyLine.CommentLine) {
				String strComment = ((PropertyLine.CommentLine)pl).getComment();
				// Commented-out settings are revived. A comment like "webclient.errorpage.url="
				// that starts without whitespace and parses as key/value is treated as that key,
				// so an old value can fill it. Descriptive comments start with a space and stay
				// comments.
				if((strComment.length() > 0) && (!Character.isWhitespace(strComment.charAt(0)))) {
					PropertyLine plRewrite = PropertyLine.read(new ByteArrayInputStream(strComment.getBytes("ISO-8859-1")));
					if(plRewrite instanceof PropertyLine.KeyValueLine) {
						String strRewrite = ((PropertyLine.KeyValueLine)plRewrite).getValue();
						if(strRewrite != null)
							pl = plRewrite;
					}
				}
			}
			if(pl instanceof PropertyLine.KeyValueLine) {
				String strKey = ((PropertyLine.KeyValueLine)pl).getKey();
				strFound: {
					// For a mapped key with an old value, lines from the index findKeyLine returns
					// are copied up to the old key's own line, the key is written with the old
					// value, and reading resumes just after it.
					if(s_j2eupgradeProps.containsKey(strKey)) {
						String strOldKey = s_j2eupgradeProps.get(strKey);
						String strValue = props.getProperty(strOldKey);
						if(strValue != null) {
							// take over the old value and the lines preceding it
							pl = new PropertyLine.KeyValueLine(strKey, strValue);
							int iProp = props.findKeyLine(strOldKey);
							for(;; iProp++) {
								PropertyLine plCarryover = props.getLine(iProp);
								if((plCarryover == null)
								|| ((plCarryover instanceof PropertyLine.KeyValueLine)
									&& ((PropertyLine.KeyValueLine)plCarryover).getKey().equals(strOldKey))) {
									iResumeLine =  iProp + 1;
									break strFound;
								}
								plCarryover.write(out);
							}
						}
						// Reached only for a mapped key with no old value: the '#' makes the
						// sample setting come out commented. Unmapped keys are written unchanged.
						out.write('#');
					}
				}
				// For block keys the sample line itself is dropped and the old file's whole block
				// with that prefix is copied instead; when the old file has no such keys, nothing
				// is written.
				if(strKey.equals("webclient.entry.url...")) {
					upgradeBlock(props, out, "webclient.entry.url.");
					continue;
				} else if(strKey.startsWith("Define.")) {
					upgradeBlock(props, out, "Define.");
					continue;
				} else if(strKey.startsWith("resurl.")) {
					upgradeBlock(props, out, "resurl.");
					continue;
				}
			}
			pl.write(out);
			// After a taken-over key, the old file's following comment lines go along with it,
			// stopping at the first blank line, key line or end of file.
			if(iResumeLine != -1) {
				int iCarryover = iResumeLine;
				for(;; iCarryover++) {
					PropertyLine plCarryover = props.getLine(iCarryover);
					if((plCarryover == null)
					|| (plCarryover instanceof PropertyLine.BlankLine)
					|| (plCarryover instanceof PropertyLine.KeyValueLine))
						break;
					plCarryover.write(out);
				}
			}
		}
		sampleProps.close();
		return out;
	}

	/**
	 * Copies old-file lines from the first key starting with strFilter through the first blank
	 * line at or after the last such key. It keeps non-key lines and matching keys, drops two
	 * fixed comments, and writes resurl.com.renvabex.webclient as resurl.plex.imageresources. No
	 * matching key means no output.
	 */
	private void
	upgradeBlock(PrettyProperties props, Writer out, String strFilter)
		throws IOException {
		// Collects the line positions of every old key with the prefix; sorting gives the first
		// and last, so the copied range covers all of them even when other keys sit between.
		ArrayList<Integer> listInt = new ArrayList<Integer>();
		for(String strKey : props.stringPropertyNames()) {
			if(strKey.startsWith(strFilter)) {
				listInt.add(props.findKeyLine(strKey));
			}
		}
		Collections.sort(listInt);
		if(listInt.size() == 0)
			return;
		int iCur = listInt.get(0);
		int iEnd = listInt.get(listInt.size() - 1);
		for(;; iCur++) {
			PropertyLine pl = props.getLine(iCur);
			if(pl == null)
				break;
			if(pl instanceof PropertyLine.CommentLine) {
				String strComment = ((PropertyLine.CommentLine)pl).getComment();
				if(strComment.equals(" URL reference for JavaScript resource and style sheet (CSS)")) {
					continue;
				} else if(strComment.equals(" Form action field")) {
					continue;
				}
			}
			// Non-key lines pass through, so comments and blank lines inside the range survive;
			// other keys are dropped, and resurl.com.renvabex.webclient is written only in its
			// renamed form below.
			if((!(pl instanceof PropertyLine.KeyValueLine))
			|| ((((PropertyLine.KeyValueLine)pl).getKey().startsWith(strFilter))
			&& (!((PropertyLine.KeyValueLine)pl).getKey().equals("resurl.com.renvabex.webclient")))) {
				pl.write(out);
			}
			if((pl instanceof PropertyLine.KeyValueLine)
			&& (((PropertyLine.KeyValueLine)pl).getKey().equals("resurl.com.renvabex.webclient"))) {
				PropertyLine plRewrite = new PropertyLine.KeyValueLine("resurl.plex.imageresources", ((PropertyLine.KeyValueLine)pl).getValue());
				plRewrite.write(out);
			}
			// Stops at the first blank line at or after the last matching key. With keys at
			// old-file indexes 10 and 14 and blanks at 12 and 16, indexes 10 to 16 are copied and
			// the blank at 12 does not stop it.
			if((pl instanceof PropertyLine.BlankLine)
			&& (iCur >= iEnd)) {
				break;
			}
		}
	}

	/**
	 * Reflects over every public method, inherited ones included, and calls each annotated getter
	 * with no arguments. A required getter returning null or "" throws a ServletException that
	 * names the key. An optional one gets the annotation's default stored via setProperty. int
	 * getters return a boxed number, never null or "", so their defaults are never stored. A
	 * getter that throws, such as parseInt on a non-numeric level, becomes a ServletException
	 * carrying the cause.
	 */
	private void validateProperties(ServletConfig config) throws ServletException {
		for(Method m : getClass().getMethods()) {
			for(Annotation a : m.getAnnotations()) {
				if(a instanceof RequiredProperty) {
					String strProperty = ((RequiredProperty)a).name();
					Object o;
					try {
						o = m.invoke(this);
					} catch(InvocationTargetException e) {
						throw new ServletException("The property '" + strProperty + "' could not be read; " + e.getTargetException().toString(), e.getTargetException());
					} catch(Exception e) {
						throw new ServletException("The property '" + strProperty + "' could not be read; " + e.toString(), e);
					}
					if((o == null) || (o.equals(""))) {
						throw new ServletException("The property '" + strProperty + "' is required in WebClient.properties");
					}
				}
				if(a instanceof OptionalProperty) {
					String strProperty = ((OptionalProperty)a).name();
					Object o;
					try {
						o = m.invoke(this);
					} catch(InvocationTargetException e) {
						throw new ServletException("The property '" + strProperty + "' could not be read; " + e.getTargetException().toString(), e.getTargetException());
					} catch(Exception e) {
						throw new ServletException("The property '" + strProperty + "' could not be read; " + e.toString(), e);
					}
					if((o == null) || (o.equals(""))) {
						setProperty(strProperty, ((OptionalProperty)a).defaultValue());
					}
				}
			}
		}
	}

	@RequiredProperty(name = s_PROP_WEBCLIENT_ENTRY)
	public String getEntryPoint() {
		return getProperty(s_PROP_WEBCLIENT_ENTRY);
	}

	@OptionalProperty(name = s_PROP_WEBCLIENT_ENTRY_TIMEOUT, defaultValue = "")
	public String getEntryTimeout() {
		// Empty is reported as null, so the "" default stored by validation still reads back as
		// null.
		String s = getProperty(s_PROP_WEBCLIENT_ENTRY_TIMEOUT);
		if((s != null) && (s.length() != 0))
			return s;
		return null;
	}

	@OptionalProperty(name = s_PROP_ERRORPAGE_URL, defaultValue = "")
	public String getErrorPageURL() {
		String s = getProperty(s_PROP_ERRORPAGE_URL);
		if((s != null) && (s.length() != 0))
			return s;
		return null;
	}

	@OptionalProperty(name = s_PROP_ENCODING_HTTPBODY, defaultValue = "")
	public String getHTTPBodyEncoding() {
		String s = getProperty(s_PROP_ENCODING_HTTPBODY);
		if((s != null) && (s.length() != 0))
			return s;
		return null;
	}

	@OptionalProperty(name = s_PROP_PLEX_PROPERTYFILENAME, defaultValue = "")
	public String getPlexPropertyFileName() {
		String s = getProperty(s_PROP_PLEX_PROPERTYFILENAME);
		if((s != null) && (s.length() != 0))
			return s;
		return null;
	}

	@OptionalProperty(name = s_PROP_STATISTICS_LEVEL, defaultValue = "0")
	public int getServletStatisticsLevel() {
		// Unset or empty gives 0; non-numeric text makes Integer.parseInt throw
		// NumberFormatException.
		String s = getProperty(s_PROP_STATISTICS_LEVEL);
		if((s != null) && (s.length() != 0))
			return Integer.parseInt(s);
		return 0;
	}

	@OptionalProperty(name = s_PROP_LICENSE_FILE, defaultValue = "")
	public String getLicenseFilePath() {
		// Unlike the other string getters, this returns an empty value as "" rather than null.
		String s = getProperty(s_PROP_LICENSE_FILE);
		return s;
	}

	@OptionalProperty(name = s_PROP_LICENSE_SERVER, defaultValue = "")
	public String getLicenseServer() {
		String s = getProperty(s_PROP_LICENSE_SERVER);
		return s;
	}

	@OptionalProperty(name = s_PROP_LICENSE_PORT, defaultValue = "0")
	public int getLicensePort() {
		String s = getProperty(s_PROP_LICENSE_PORT);
		if((s != null) && (s.length() != 0))
			return Integer.parseInt(s);
		return 0;
	}

	@OptionalProperty(name = s_PROP_CSV_SEPARATOR, defaultValue = ",")
	public String getCsvSeparator() {
		// Unset or empty gives ",", matching the annotation's default.
		String s = getProperty(s_PROP_CSV_SEPARATOR);
		if ((s != null) && (s.length() != 0))
			return s;
		return ",";
	}

	/**
	 * Null means the properties loaded and no error page has been set since.
	 */
	public ISplashPage getSplashPage() {
		return m_splashpage;
	}

	/**
	 * Replaces any current splash page; the description is followed by a line break and a pointer
	 * to the log file.
	 */
	public void errorPage(String strDesc) {
		m_splashpage = new ErrorPage("WebClient i+ configuration error.", strDesc + "<br>Please review the log file for more details.");
	}
}
