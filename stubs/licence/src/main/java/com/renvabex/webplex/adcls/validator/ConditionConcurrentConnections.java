// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator;

import com.renvabex.webplex.adcls.validator.exception.LicenseValidatorConditionException;

/** Limits concurrent connections. This build makes no conditions. */
public abstract class ConditionConcurrentConnections implements Condition
{
    public abstract ConditionEvaluationResult validate() throws LicenseValidatorConditionException;

    public abstract void establishRemoteConnection() throws Exception;

    public abstract void syncConnectionCountWithRemote(ConditionEvaluationResult result) throws Exception;
}
