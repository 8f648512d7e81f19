/*
 * Tests the portlet front end through Spring's portlet mocks. start() yields a portlet whose
 * dispatcher is already in place. render() drives a render request, and serveResource() handles
 * both panel events and component resources. Every request in a test shares the one session field,
 * so a panel launched by a render is the one a later resource request's event reaches.
 */
package com.renvabex.webclient.servletproxy;

import static com.renvabex.webclient.servletproxy.PortalExample.CTX;
import static com.renvabex.webclient.servletproxy.PortalExample.page;
import static com.renvabex.webclient.servletproxy.PortalExample.request;
import static com.renvabex.webclient.servletproxy.PortalExample.resource;
import static com.renvabex.webclient.servletproxy.PortalExample.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceResponse;

public class PortletFrontEndTest {

	/**
	 * One portlet session for all of a test's requests, so render and resource calls reach the
	 * same web session.
	 */
	private final MockPortletSession session = new MockPortletSession(CTX);

	/**
	 * Renders into a page() response, whose resource URLs get a resource id so they print, and
	 * returns the markup.
	 */
	private String render(WebClientPortlet portlet, Map<String, String[]> params) throws Exception {
		MockRenderRequest req = new MockRenderRequest(CTX);
		req.setSession(session);
		req.setParameters(params);
		MockRenderResponse resp = page();
		portlet.render(req, resp);
		return resp.getContentAsString();
	}

	/** The render after an action keeps the session (preserveSession); a plain render launches anew. */
	@Test
	public void preserveSessionKeepsThePanel() throws Exception {
		WebClientPortlet portlet = start();
		// This first render launches the entry panel, which the event below addresses as Hello1_1.
		render(portlet, Map.of());
		portlet.serveResource(request(session, "pnlid", "Hello1_1", "Name", "World", "_evt", "Greet"), resource());

		MockActionRequest action = new MockActionRequest();
		action.setParameter("preserveSession", "true");
		MockActionResponse next = new MockActionResponse();
		// The action turns preserveSession into render parameters, and passing next's map to the
		// next render is what keeps the greeting.
		portlet.processAction(action, next);
		assertTrue(render(portlet, next.getRenderParameterMap()).contains("value=\"Hello, World!\""));
		assertFalse(render(portlet, Map.of()).contains("Hello, World!"));
	}

	/** Served from the class path; CSS links point back through the portlet's resource URL. */
	@Test
	public void componentResource() throws Exception {
		MockResourceResponse css = resource();
		// The httpbody encoding init-param sets the charset asserted below. No render comes first,
		// so no web session is needed to serve a component resource.
		start("webclient.encoding.httpbody", "US-ASCII").serveResource(
				request(session, "_comp", "testlib", "_res", "css/site.css"), css);
		assertEquals("text/css", css.getContentType());
		assertEquals("US-ASCII", css.getCharacterEncoding());
		// The image reference is rewritten to the portlet's resource URL, with _comp and _res as
		// query parameters and the slash in img/bg.png encoded as %2F. The data: URL is left
		// unchanged.
		assertEquals("body { background: url(\"" + resource().createResourceURL()
				+ "?_comp=testlib&_res=img%2Fbg.png\"); }\np { background: url(\"data:image/gif;base64,R0lGODlh\"); }\n",
				css.getContentAsString());
	}
}
