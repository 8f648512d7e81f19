// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator;

import java.util.Map;

public class LicenseValidatorResult
{
    private final boolean m_outcome;
    private final Map<String, ConditionEvaluationResult> m_results;

    public LicenseValidatorResult(boolean outcome, Map<String, ConditionEvaluationResult> results)
    {
        m_outcome = outcome;
        m_results = results;
    }

    public boolean getOutcome()
    {
        return m_outcome;
    }

    public Map<String, ConditionEvaluationResult> getResults()
    {
        return m_results;
    }
}
