// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.validator;

public class ConditionEvaluationResult
{
    public static final ConditionEvaluationResult s_GOOD = new ConditionEvaluationResult(true, "OK");

    private final boolean m_outcome;
    private final String m_message;

    public ConditionEvaluationResult(boolean outcome, String message)
    {
        m_outcome = outcome;
        m_message = message;
    }

    public boolean getOutcome()
    {
        return m_outcome;
    }

    public String getMessage()
    {
        return m_message;
    }
}
