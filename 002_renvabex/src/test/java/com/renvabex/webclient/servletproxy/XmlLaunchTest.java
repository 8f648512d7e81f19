/*
 * Posts launch arguments as XML and checks the page the entry function renders. PLEX holds three
 * variables, and the page shows Ann, the Name of the first Input variable. The unknown field Nope
 * does not stop the launch. The document is accepted bare under its own type, wrapped in a SOAP
 * envelope under text/xml, or bare under application/soap+xml.
 */
package com.renvabex.webclient.servletproxy;

import static com.renvabex.webclient.servletproxy.ServletFrontEndTest.req;
import static com.renvabex.webclient.servletproxy.ServletFrontEndTest.send;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletConfig;

/** Launch arguments posted as XML: the entry function example.Hello starts with Name from the document. */
public class XmlLaunchTest
{
    private static final String PLEX = "<plexFunction package=\"example\" implName=\"Hello\">"
        + "<variable name=\"Input\"><field name=\"Name\">Ann</field><field name=\"Nope\">x</field></variable>"
        + "<variable name=\"Other\"><field name=\"Name\">Bob</field></variable>"
        + "<variable name=\"Input\" occurance=\"1\"><field name=\"Name\">Cy</field></variable></plexFunction>";

    /**
     * Each call inits a new servlet with an empty config, so nothing carries over between posts;
     * the body is sent as UTF-8.
     */
    private static String post(String contentType, String body) throws Exception
    {
        HttpServlet s = new PassedCheckServlet();
        s.init(new MockServletConfig());
        MockHttpServletRequest r = req(null);
        r.setContentType(contentType);
        r.setContent(body.getBytes(StandardCharsets.UTF_8));
        return send(s, r).getContentAsString();
    }

    @Test
    public void plexFunctionDocument() throws Exception
    {
        String page = post("application/x-ws-plex+xml", PLEX);
        assertTrue(page, page.contains("name=\"Name\" id=\"Name\" value=\"Ann\""));
    }

    @Test
    public void soapEnvelope() throws Exception
    {
        String page = post("text/xml", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
            + PLEX + "</s:Body></s:Envelope>");
        assertTrue(page, page.contains("name=\"Name\" id=\"Name\" value=\"Ann\""));
        page = post("application/soap+xml", PLEX);
        assertTrue(page, page.contains("name=\"Name\" id=\"Name\" value=\"Ann\""));
        // A root that is neither plexFunction nor a SOAP envelope is refused with ServletException
        // under both content types.
        for (String type : new String[] { "text/xml", "application/x-ws-plex+xml" }) {
            try {
                post(type, "<order><plexFunction/></order>");
                fail(type);
            } catch (ServletException refused) {
            }
        }
    }
}
