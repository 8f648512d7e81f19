package com.renvabex.webclient.ws;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/** A field value of a variable: {@code <field name="Customer">42</field>}. */
public class Field {

	@XmlAttribute
	private String name;

	@XmlValue
	private String value;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}
