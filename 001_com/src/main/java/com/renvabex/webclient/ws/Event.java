package com.renvabex.webclient.ws;

import javax.xml.bind.annotation.XmlAttribute;

/** A named event; bound in the context only, no document refers to it. */
public class Event {

	@XmlAttribute
	private String name;

	public String getName() {
		return name;
	}
}
