/*
 * Drives WebClientPortlet through Spring's mock portlet requests to check how several web sessions
 * live inside one portlet session. Every request in a test uses the single MockPortletSession
 * field, so each render and resource request sees the web sessions that earlier calls left there.
 * launch renders with name/value parameters, and serve runs a resource request and returns its
 * body. Each test first launches sessions, then sends events or control parameters such as _bt and
 * _endsess, and finally checks the response or what the portlet session still holds.
 */
package com.renvabex.webclient.servletproxy;

import static com.renvabex.webclient.servletproxy.PortalExample.CTX;
import static com.renvabex.webclient.servletproxy.PortalExample.page;
import static com.renvabex.webclient.servletproxy.PortalExample.request;
import static com.renvabex.webclient.servletproxy.PortalExample.resource;
import static com.renvabex.webclient.servletproxy.PortalExample.start;
import static com.renvabex.webclient.servletproxy.PortalExample.websessid;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvabex.util.IWebClientMultiSessionServlet;
import com.renvabex.util.PortletSessionWrapper;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSessionEvent;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

public class WebClientPortletTest {

	/**
	 * Portlet session attribute under which the tests read the WebMultiSession holding the live
	 * web sessions.
	 */
	private static final String MULTI = "com.renvabex.webplex.WebMultiSession#";

	/**
	 * JUnit 4 creates a new test instance for each test method, so each test starts with a fresh,
	 * valid session.
	 */
	private final MockPortletSession session = new MockPortletSession(CTX);

	/** A render launches a web session; with preserveSession (as after an action) the others stay. */
	private MockRenderResponse launch(WebClientPortlet portlet, String... params) throws Exception {
		MockRenderRequest req = new MockRenderRequest(CTX);
		// Attaching the shared session is what lets this render see the web sessions launched
		// before it.
		req.setSession(session);
		for (int i = 0; i < params.length; i += 2)
			req.setParameter(params[i], params[i + 1]);
		MockRenderResponse resp = page();
		portlet.render(req, resp);
		return resp;
	}

	private String serve(WebClientPortlet portlet, MockResourceRequest req) throws Exception {
		MockResourceResponse resp = resource();
		portlet.serveResource(req, resp);
		return resp.getContentAsString();
	}

	@Test
	public void sessionsAreSelectedByWebsessid() throws Exception {
		WebClientPortlet portlet = start();
		String first = websessid(launch(portlet, "returnurl", "http://other.example/"));
		// preserveSession keeps the first web session alive, so two distinct ids now exist side by
		// side.
		String second = websessid(launch(portlet, "preserveSession", "true"));
		assertFalse(first.equals(second));

		// A form body without websessid keeps the parameter's.
		MockResourceRequest form = request(session, "websessid", first, "pnlid", "Hello1_1", "Name", "Ann", "_evt", "Greet");
		// The body carries Name and _evt but no websessid, so only the request parameter can pick
		// the session.
		form.setContent("Name=Ann&_evt=Greet".getBytes());
		String page = serve(portlet, form);
		// Greet in Hello_ObFnc joins the Greeting property, a comma and the trimmed name, here
		// giving Hello, Ann!
		assertTrue(page.contains("value=\"Hello, Ann!\""));
		// Bob's answer comes from the second session, which shows that each websessid reaches its
		// own function instance.
		page = serve(portlet, request(session, "websessid", second, "pnlid", "Hello1_1", "Name", "Bob", "_evt", "Greet"));
		assertTrue(page.contains("value=\"Hello, Bob!\""));

		// A _bt request without websessid answers with a dump that lists every live session id.
		String dump = serve(portlet, request(session, "_bt", "1", "pnlid", "Hello1_1"));
		assertTrue(dump.contains(first) && dump.contains(second));

		// Closing one of two sessions answers with an empty body.
		assertEquals("", serve(portlet, request(session, "websessid", first, "pnlid", "Hello1_1", "_evt", "Close")));
		// The second session was launched without a returnurl; closing it answers with a script
		// that sends the page to /portal.
		page = serve(portlet, request(session, "websessid", second, "pnlid", "Hello1_1", "_evt", "Close"));
		assertTrue(page.contains("location.replace(\"/portal\")"));
	}

	@Test
	public void endsessEndsTheNamedSessionThenLogsOut() throws Exception {
		WebClientPortlet portlet = start();
		String first = websessid(launch(portlet));
		String second = websessid(launch(portlet, "preserveSession", "true"));

		MockResourceRequest end = request(session, "_endsess", "1", "websessid", first, "pnlid", "Hello1_1");
		// The request carries the per-session cookie, named WebClientCookie plus the id, so the
		// response can expire it.
		end.setCookies(new Cookie("WebClientCookie" + first, "com.renvabex.webclient"));
		MockResourceResponse resp = resource();
		portlet.serveResource(end, resp);
		// A max age of 0 tells the browser to delete the cookie.
		assertEquals(0, resp.getCookie("WebClientCookie" + first).getMaxAge());
		// Ending one web session leaves the portlet session valid while another one remains.
		assertFalse(session.isInvalid());
		String dump = serve(portlet, request(session, "_bt", "1", "pnlid", "Hello1_1"));
		assertTrue(!dump.contains(first) && dump.contains(second));

		// Ending the last web session invalidates the whole portlet session.
		serve(portlet, request(session, "_endsess", "1", "websessid", second, "pnlid", "Hello1_1"));
		assertTrue(session.isInvalid());
	}

	@Test
	public void errorsGoToTheErrorPage() throws Exception {
		// Fail_ObFnc throws at once, so the render gets the error page instead of a panel.
		String page = launch(start("webclient.entry", "example.Fail")).getContentAsString();
		assertTrue(page.contains("WebClient - Error Report") && page.contains("example.Fail"));
		// (?s) lets .* span line breaks, so the Error ID line, e.g. Error ID: 12.3, may sit
		// anywhere in the page.
		assertTrue(page, page.matches("(?s).*<p>Error ID: \\d+\\.\\d+</p>.*"));
		assertTrue(session.isInvalid());
	}

	/** The body's first line names the new web session; the XML gives the entry function's input. */
	@Test
	public void xmlBodyLaunchesWithItsArguments() throws Exception {
		MockResourceRequest req = request(session);
		// This content type makes the portlet read the body as XML rather than as a form.
		req.setContentType("application/x-ws-plex+xml");
		req.setContent(("<!--websessid=x1&-->\n<plexFunction package=\"example\" implName=\"Hello\">"
				+ "<variable name=\"Input\"><field name=\"Name\">Ann</field></variable></plexFunction>").getBytes("UTF-8"));
		assertTrue(serve(start(), req).contains("name=\"Name\" id=\"Name\" value=\"Ann\""));
		// The id given in the body's leading comment ends up as the session's websessid attribute.
		assertEquals("x1", session.getAttribute("websessid"));
	}

	/**
	 * A plain render drops the sessions; so does the listener on timeout, when one runs under the
	 * wrapper's own id ("").
	 */
	@Test
	public void plainRenderAndTimeoutCleanUpAllSessions() throws Exception {
		WebClientPortlet portlet = start();
		launch(portlet);
		launch(portlet, "preserveSession", "true");
		// The reference is taken before the plain render so the test can check that this same
		// object gets emptied.
		WebMultiSession multi = (WebMultiSession) session.getAttribute(MULTI);
		launch(portlet);
		assertTrue(multi.getSessions().isEmpty());

		launch(portlet, "preserveSession", "true", "websessid", "");
		// The attribute is read again after the plain render; the count of 2 covers that render's
		// session plus this one.
		multi = (WebMultiSession) session.getAttribute(MULTI);
		assertEquals(2, multi.getSessions().size());
		// The listener receives the portlet session wrapped as an HttpSession, as on a container
		// timeout.
		new WebMultiSessionListener().sessionDestroyed(new HttpSessionEvent(new PortletSessionWrapper(session)));
		assertTrue(multi.getSessions().isEmpty());
		// Cleanup also removes the attribute stored under the IWebClientMultiSessionServlet class
		// name.
		assertNull(session.getAttribute(IWebClientMultiSessionServlet.class.getName()));
	}
}
