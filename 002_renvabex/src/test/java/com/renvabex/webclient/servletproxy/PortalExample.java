package com.renvabex.webclient.servletproxy;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renvabex.util.IWebClientServlet;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ListResourceBundle;
import java.util.Locale;

import javax.portlet.PortletURL;
import javax.portlet.ResourceURL;

import org.apache.log4j.Logger;
import org.junit.Test;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletContext;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.springframework.mock.web.portlet.MockResourceRequest;
import org.springframework.mock.web.portlet.MockResourceResponse;

/**
 * Does a portal's part for the portlet: init, then render and serveResource.
 * Run: mvn -q -pl 002_renvabex test -Dtest=PortalExample
 */
public class PortalExample {

	static final MockPortletContext CTX = new MockPortletContext();

	/**
	 * Inits the portlet (init-params given as name, value, ...), then puts it in the state that init
	 * leaves after a passed licence check: the licence stand-in refuses every check, so the refusal
	 * page goes and the dispatcher that init builds is put in place.
	 */
	static WebClientPortlet start(String... initParams) throws Exception {
		WebClientPortlet portlet = init(initParams);
		Field props = WebClientPortlet.class.getDeclaredField("props");
		props.setAccessible(true);
		Field refusal = WebClientServletProperties.class.getDeclaredField("m_splashpage");
		refusal.setAccessible(true);
		refusal.set(props.get(portlet), null);
		Constructor<?> wrapper = Class.forName(WebClientPortlet.class.getName() + "$WebClientServletWrapper")
				.getDeclaredConstructor(WebClientPortlet.class);
		wrapper.setAccessible(true);
		Field dispatcher = WebClientPortlet.class.getDeclaredField("callWebClient");
		dispatcher.setAccessible(true);
		assertNull(dispatcher.get(portlet));
		dispatcher.set(portlet, new CallWebClientFunction(0, Logger.getLogger("com.renvabex.webclient"),
				(IWebClientServlet) wrapper.newInstance(portlet)));
		return portlet;
	}

	/** The portlet as init leaves it (init-params given as name, value, ...). */
	static WebClientPortlet init(String... initParams) throws Exception {
		MockPortletConfig cfg = new MockPortletConfig(CTX, "webclient");
		// A licence file, refused at once; trial mode would leave a temporary file per start.
		cfg.addInitParameter("licensingserver.licensefile", "/none/webclient.lic");
		for (int i = 0; i < initParams.length; i += 2)
			cfg.addInitParameter(initParams[i], initParams[i + 1]);
		// The title a portal reads from portlet.xml.
		cfg.setResourceBundle(Locale.ENGLISH, new ListResourceBundle() {
			protected Object[][] getContents() {
				return new Object[][] { { "javax.portlet.title", "WebClient" } };
			}
		});
		WebClientPortlet portlet = new WebClientPortlet();
		portlet.init(cfg);
		return portlet;
	}

	/** Portal responses; the mocks' resource URLs need a resource id to print. */
	static MockRenderResponse page() {
		return new MockRenderResponse() {
			public ResourceURL createResourceURL() {
				return url(super.createResourceURL());
			}
		};
	}

	static MockResourceResponse resource() {
		return new MockResourceResponse() {
			public ResourceURL createResourceURL() {
				return url(super.createResourceURL());
			}
		};
	}

	private static ResourceURL url(ResourceURL url) {
		url.setResourceID("webclient");
		return url;
	}

	static MockResourceRequest request(MockPortletSession session, String... params) {
		MockResourceRequest req = new MockResourceRequest(CTX);
		req.setSession(session);
		for (int i = 0; i < params.length; i += 2)
			req.setParameter(params[i], params[i + 1]);
		return req;
	}

	@Test
	public void portal() throws Exception {
		WebClientPortlet portlet = start();
		MockPortletSession session = new MockPortletSession(CTX);
		MockRenderRequest render = new MockRenderRequest(CTX);
		render.setSession(session);
		MockRenderResponse page = page();
		portlet.render(render, page);
		assertTrue(page.getContentAsString().contains("<title>Hello</title>"));
		// The form posts back through the portal's action URL.
		PortletURL action = page.createActionURL();
		action.setParameter("preserveSession", "true");
		assertTrue(page.getContentAsString().contains("<form method=\"post\" action=\"" + action + "\""));
		MockRenderResponse refused = page();
		init().render(render, refused);
		assertTrue(refused.getContentAsString().contains("Unable to validate"));

		MockResourceResponse answer = resource();
		portlet.serveResource(request(session, "pnlid", "Hello1_1", "Name", "World", "_evt", "Greet"), answer);
		assertTrue(answer.getContentAsString().contains("value=\"Hello, World!\""));
	}
}
