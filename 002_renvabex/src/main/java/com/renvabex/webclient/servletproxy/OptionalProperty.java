/*
 * Runtime-visible annotation holding a property name and its default value, both readable by
 * reflection.
 */
package com.renvabex.webclient.servletproxy;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(value = RetentionPolicy.RUNTIME)
public @interface OptionalProperty {
	public String name();
	public String defaultValue();
}
