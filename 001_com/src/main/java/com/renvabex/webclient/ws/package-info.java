/** JAXB binding of launch arguments: fields are bound directly, in no namespace. */
@XmlAccessorType(XmlAccessType.FIELD)
package com.renvabex.webclient.ws;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
