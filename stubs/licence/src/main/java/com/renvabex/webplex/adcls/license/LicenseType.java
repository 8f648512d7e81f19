// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license;

public class LicenseType
{
    public enum LicenseModel { Single, Site }
}
