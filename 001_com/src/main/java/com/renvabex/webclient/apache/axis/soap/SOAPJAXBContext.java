/*
 * Unmarshals a SOAP 1.1 or 1.2 envelope by loading the node into a SAAJ message and unmarshalling
 * each body element with the inner JaxMe context. Two proxies then hand back the envelope, with
 * its body answering with those objects in place of the SAAJ elements. Streams take a detour
 * through a combined context that parses to DOM and calls back into the node path. Marshalling,
 * validation and handler-based unmarshalling are unsupported.
 */
package com.renvabex.webclient.apache.axis.soap;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.UnmarshallerHandler;
import javax.xml.bind.Validator;
import javax.xml.bind.helpers.AbstractUnmarshallerImpl;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.dom.DOMSource;

import org.apache.ws.jaxme.impl.JAXBContextImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Unmarshals a SOAP 1.1 or 1.2 envelope (read with SAAJ) into a SOAPEnvelope whose body's child elements are the
 * objects the inner context unmarshals from them; any other document is refused with an UnmarshalException.
 */
public class SOAPJAXBContext extends JAXBContext {

	private final JAXBContextImpl inner;

	public SOAPJAXBContext(JAXBContextImpl inner) {
		this.inner = inner;
	}

	public Unmarshaller createUnmarshaller() {
		return new AbstractUnmarshallerImpl() {
			public Object unmarshal(Node node) throws JAXBException {
				// A Document is read through its root element; any other node is taken to be the
				// root element itself.
				Element root = node instanceof Document ? ((Document) node).getDocumentElement() : (Element) node;
				String ns = root.getNamespaceURI();
				boolean soap11 = SOAPConstants.URI_NS_SOAP_1_1_ENVELOPE.equals(ns);
				// The root must be named Envelope and lie in the 1.1 or 1.2 envelope namespace;
				// soap11 then picks the protocol of the message factory below.
				if (!"Envelope".equals(root.getLocalName()) || !soap11 && !SOAPConstants.URI_NS_SOAP_1_2_ENVELOPE.equals(ns)) {
					throw new UnmarshalException("Not a SOAP envelope: " + root.getNodeName());
				}
				try {
					SOAPMessage message = MessageFactory.newInstance(
							soap11 ? SOAPConstants.SOAP_1_1_PROTOCOL : SOAPConstants.SOAP_1_2_PROTOCOL).createMessage();
					// The original node, Document or Element, becomes the SAAJ part's content, so
					// SAAJ rebuilds the envelope from it.
					message.getSOAPPart().setContent(new DOMSource(node));
					SOAPEnvelope envelope = message.getSOAPPart().getEnvelope();
					final List<Object> children = new ArrayList<Object>();
					for (Iterator<?> it = envelope.getBody().getChildElements(); it.hasNext();) {
						Object child = it.next();
						if (child instanceof SOAPElement) {
							// A new inner unmarshaller is made for each element child; text and
							// other non-element children are skipped, so children holds only
							// unmarshalled objects in body order.
							children.add(inner.createUnmarshaller().unmarshal((SOAPElement) child));
						}
					}
					// The body proxy answers getChildElements with a fresh iterator over those
					// objects on each call; every other SOAPBody method goes to the real body.
					final Object body = view(envelope.getBody(), SOAPBody.class, "getChildElements", children::iterator);
					// The envelope proxy answers getBody with the body proxy, so
					// envelope.getBody().getChildElements() yields the unmarshalled objects.
					return view(envelope, SOAPEnvelope.class, "getBody", () -> body);
				} catch (SOAPException e) {
					throw new UnmarshalException(e);
				}
			}

			/** A stream is read as a combined context reads it: into DOM, then unmarshal(Node). */
			protected Object unmarshal(XMLReader reader, InputSource source) throws JAXBException {
				JAXBContextImpl context = JAXBContextImpl.createContext();
				context.addContext(SOAPJAXBContext.this);
				return context.createUnmarshaller().unmarshal(source);
			}

			public UnmarshallerHandler getUnmarshallerHandler() {
				throw new UnsupportedOperationException();
			}
		};
	}

	/** A view of target in which the no-argument method name answers value instead. */
	private static Object view(final Object target, Class<?> type, final String name, final Supplier<?> value) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			// A proxy receives null args for a no-argument call, so only the no-argument method of
			// that name is replaced; an overload taking arguments still reaches target.
			if (args == null && method.getName().equals(name)) {
				return value.get();
			}
			try {
				return method.invoke(target, args);
			} catch (InvocationTargetException e) {
				// Unwrapping hands the caller the exception the target threw, such as a
				// SOAPException, instead of the reflection wrapper.
				throw e.getCause();
			}
		});
	}

	public Marshaller createMarshaller() {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("deprecation")
	public Validator createValidator() {
		throw new UnsupportedOperationException();
	}
}
