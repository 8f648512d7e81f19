package com.renvabex.webclient.ws;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A function and its input values; XML form (no namespace): {@code <plexFunction package="a.b" implName="Fn"><variable
 * name="Input" occurance="0"><field name="Customer">42</field></variable></plexFunction>}.
 */
@XmlRootElement
public class PlexFunction {

	@XmlAttribute(name = "package")
	private String pkg;

	@XmlAttribute
	private String implName;

	@XmlElement(name = "variable")
	private List<Variable> inputVariables = new ArrayList<Variable>();

	public String getPackage() {
		return pkg;
	}

	public String getImplName() {
		return implName;
	}

	public List<Variable> getInputVariables() {
		return inputVariables;
	}
}
