// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license;

public class LicenseTypeFactory
{
    public static LicenseType create()
    {
        return new LicenseType();
    }
}
