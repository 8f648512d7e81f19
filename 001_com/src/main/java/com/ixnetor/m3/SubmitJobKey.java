/*
 * Property names for submit-job settings. Each constant carries its full dotted key string, which
 * getKey() returns, so callers look up settings by constant instead of repeating literals.
 */
package com.ixnetor.m3;

/**
 * Keys for submit job settings
 *
 */
public enum SubmitJobKey
{

  /**
   * Each constant holds a fixed key string under com.ixnetor.m3.server.submitjob.
   */
  FUNCTION("com.ixnetor.m3.server.submitjob.function"),
  TYPE("com.ixnetor.m3.server.submitjob.type"),
  LANGUAGE("com.ixnetor.m3.server.submitjob.language"),
  LOCATION("com.ixnetor.m3.server.submitjob.location"),
  INPUT_VARIABLE("com.ixnetor.m3.server.submitjob.input.variable"),
  /**
   * Lookups must match these strings exactly, including the jason segment in the JSON-related
   * keys.
   */
  INPUT_FIELD_JSON("com.ixnetor.m3.server.submitjob.input.field.jason"),
  INPUT_FIELD_SBMJOB("com.ixnetor.m3.server.submitjob.input.field.sbmjob"),
  PRETTY_PRINT_JSON("com.ixnetor.m3.server.submitjob.input.field.jason.prettyprint"),
  ENABLE_BATCH("com.ixnetor.m3.server.submitjob.enable"),

  ;

  private SubmitJobKey(String value)
  {
    keyValue = value;
  }

  public String getKey()
  {
    return keyValue;
  }

  private final String keyValue;
 
}
