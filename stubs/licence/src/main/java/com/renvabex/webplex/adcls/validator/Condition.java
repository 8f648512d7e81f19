// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator;

import com.renvabex.webplex.adcls.validator.exception.LicenseValidatorConditionException;

/** One condition of a licence. */
public interface Condition
{
    void setParameter(String name, String value) throws LicenseValidatorConditionException;

    String getProperty(String name);
}
