package com.renvabex.webclient.javax.xml.bind;

import javax.xml.bind.JAXBException;

import org.apache.ws.jaxme.impl.JAXBContextImpl;

/** A JAXB 2 context for the given classes in the form of a JaxMe context, so it can be added to another. */
public class JAXBContext extends JAXBContextImpl {

	private JAXBContext(javax.xml.bind.JAXBContext delegate) {
		super(delegate);
	}

	public static JAXBContext newInstance(Class<?>... classes) throws JAXBException {
		return new JAXBContext(javax.xml.bind.JAXBContext.newInstance(classes));
	}
}
