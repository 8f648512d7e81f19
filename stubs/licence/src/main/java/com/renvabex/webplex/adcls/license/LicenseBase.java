// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license;

public abstract class LicenseBase implements License
{
    /** The raw licence content. */
    protected byte[] buffer;
}
