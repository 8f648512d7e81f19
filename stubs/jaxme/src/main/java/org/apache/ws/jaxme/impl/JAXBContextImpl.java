// Stand-in for org.apache.ws.jaxme.impl.JAXBContextImpl of a patched JaxMe build (with addContext), which cannot be had:
// only the members the project calls, served by the JAXB 2 implementation on the classpath.
package org.apache.ws.jaxme.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.Validator;
import javax.xml.bind.helpers.AbstractUnmarshallerImpl;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/** A context combining other contexts: its unmarshaller tries them in the order they were added. */
public class JAXBContextImpl extends JAXBContext {

    private final List<JAXBContext> contexts = new ArrayList<>();

    /** Wraps delegate (may be null, for an empty context). */
    protected JAXBContextImpl(JAXBContext delegate) {
        if (delegate != null) {
            contexts.add(delegate);
        }
    }

    public static JAXBContextImpl createContext() throws JAXBException {
        return new JAXBContextImpl(null);
    }

    public void addContext(JAXBContext context) {
        contexts.add(context);
    }

    /** The document is read once into DOM; each context gets a fresh unmarshaller, the first success is returned. */
    public Unmarshaller createUnmarshaller() throws JAXBException {
        return new AbstractUnmarshallerImpl() {
            public Object unmarshal(Node node) throws JAXBException {
                JAXBException last = new UnmarshalException("No context can unmarshal " + node);
                for (JAXBContext context : contexts) {
                    try {
                        return context.createUnmarshaller().unmarshal(node);
                    } catch (JAXBException e) {
                        last = e;
                    }
                }
                throw last;
            }

            protected Object unmarshal(XMLReader reader, InputSource source) throws JAXBException {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setNamespaceAware(true);
                    return unmarshal(factory.newDocumentBuilder().parse(source));
                } catch (ParserConfigurationException | SAXException | IOException e) {
                    throw new UnmarshalException(e);
                }
            }

            public UnmarshallerHandler getUnmarshallerHandler() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Marshaller createMarshaller() {
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("deprecation")
    public Validator createValidator() {
        throw new UnsupportedOperationException();
    }
}
