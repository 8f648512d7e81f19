package com.renvabex.util;

/**
 * Component resource lookup for the multi-session dispatcher.
 */
public class MultiComponentResource extends ComponentResource {

	public MultiComponentResource(IWebClientMultiSessionServlet servlet) {
		super(servlet);
	}
}
