// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator;

import com.renvabex.webplex.adcls.license.License;
import com.renvabex.webplex.adcls.license.LicenseInformation;
import com.renvabex.webplex.adcls.license.LicenseType;
import com.renvabex.webplex.adcls.validator.exception.LicenseValidatorException;

import java.util.Collections;

/** Validates no licence: every validation fails. */
public class LicenseValidatorDefault
{
    /** Information without licensee or conditions. */
    public LicenseInformation getLicenseInformation(License license, LicenseType type) throws LicenseValidatorException
    {
        return new LicenseInformation(null, Collections.<Condition>emptySet());
    }

    public LicenseValidatorResult validateAll(LicenseInformation info) throws LicenseValidatorException
    {
        return new LicenseValidatorResult(false, Collections.singletonMap("Licence",
            new ConditionEvaluationResult(false, "No licence: this build validates no licence")));
    }
}
