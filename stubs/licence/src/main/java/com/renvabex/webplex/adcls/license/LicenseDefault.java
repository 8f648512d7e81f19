// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license;

import com.renvabex.webplex.adcls.license.exception.LicenseException;

/** A licence that is never loaded: every licence file is refused. */
public class LicenseDefault extends LicenseBase
{
    public boolean isLoaded()
    {
        return false;
    }

    public void load(String path) throws LicenseException
    {
        throw new LicenseException("Licence file '" + path + "' refused: this build loads no licence");
    }

    public void save(String path) throws LicenseException
    {
        throw new LicenseException("No licence to save");
    }

    public void saveResources(String path) throws LicenseException
    {
        throw new LicenseException("No licence to save");
    }
}
