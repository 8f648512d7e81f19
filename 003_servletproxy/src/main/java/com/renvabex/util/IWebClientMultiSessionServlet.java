package com.renvabex.util;

/**
 * The servlet callbacks used by the multi-session dispatcher. It declares the same members as
 * IWebClientServlet; a separate type keeps its session attribute key apart from the single-session one.
 */
public interface IWebClientMultiSessionServlet extends IWebClientServlet {
}
