// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator.exception;

public class LicenseValidatorConditionException extends LicenseValidatorException
{
}
