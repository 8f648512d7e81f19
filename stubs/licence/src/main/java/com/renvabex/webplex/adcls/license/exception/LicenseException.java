// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license.exception;

public class LicenseException extends Exception
{
    public LicenseException(String message)
    {
        super(message);
    }
}
