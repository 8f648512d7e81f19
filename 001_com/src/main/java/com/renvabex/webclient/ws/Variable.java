package com.renvabex.webclient.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;

/** A function variable; occurance (null when absent) selects the occurrence of an array variable. */
public class Variable {

	@XmlAttribute
	private String name;

	@XmlAttribute
	private Integer occurance;

	private List<Field> field = new ArrayList<Field>();

	public String getName() {
		return name;
	}

	public Integer getOccurance() {
		return occurance;
	}

	public List<Field> getField() {
		return field;
	}
}
