/*
 * Builds an error page body with the error ID, the optional detail and, for a non-null throwable,
 * its toString plus a trimmed stack trace, then hands it to ErrorPage with a fixed title.
 */
package com.renvabex.webclient.servletproxy;

public class ExceptionErrorPage extends ErrorPage
{
	public ExceptionErrorPage(Throwable e, String errorId, String detail)
	{
		super("WebClient - Error Report", exceptionBody(e, errorId, detail));
	}
	
	private static String exceptionBody(Throwable e, String errorId, String detail)
	{
		StringBuilder body = new StringBuilder();
		body.append("<p><b>An internal error has occurred running this Web Application:</b></p>");

		body.append("<p>Error ID: " + errorId + "</p>");
		if (detail != null)
			body.append("<p>" + detail + "</p>");
		
		body.append("<HR size=\"1\" noshade=\"noshade\">");
		
		if (e != null)
		{
			body.append("<h3>Stack trace:</h3><pre>");
			StringBuffer buffer = new StringBuffer();
			buffer.append(e.toString()).append('\n');
			
			// Output stack trace (up to servlet invocations...)
			//
			StackTraceElement[] ste = e.getStackTrace();
			// j defaults to the trace length, so every frame prints when none matches; otherwise
			// output stops at the first org.apache.catalina.core internalDoFilter frame, and the
			// loop below also drops other frames of that package. For example, frames app.A,
			// catalina X, app.B, internalDoFilter print only A and B.
			int j = ste.length;
			for (int i = 0; i < ste.length; i++)
			{
				if (	ste[i].getClassName().startsWith("org.apache.catalina.core.") &&
						ste[i].getMethodName().equals("internalDoFilter")
					)
				{
					j = i;
					break;
				}
			}
			for (int i = 0; i < j; i++)
			{
				if (ste[i].getClassName().startsWith("org.apache.catalina.core."))
					continue;
				buffer.append('\t').append(ste[i].toString()).append('\n');
			}

			body.append(buffer.toString());
			body.append("</pre>");
		}
		return body.toString();
	}
}
