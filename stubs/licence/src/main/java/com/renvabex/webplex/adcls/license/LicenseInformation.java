// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license;

import com.renvabex.webplex.adcls.validator.Condition;

import java.util.Set;

public class LicenseInformation
{
    private final String m_licensee;
    private final Set<Condition> m_conditions;

    public LicenseInformation(String licensee, Set<Condition> conditions)
    {
        m_licensee = licensee;
        m_conditions = conditions;
    }

    public String getLicensee()
    {
        return m_licensee;
    }

    public Set<Condition> getConditionsSet()
    {
        return m_conditions;
    }
}
