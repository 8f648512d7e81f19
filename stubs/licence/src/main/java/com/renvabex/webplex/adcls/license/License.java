// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.license;

import com.renvabex.webplex.adcls.license.exception.LicenseException;

public interface License
{
    boolean isLoaded();

    void load(String path) throws LicenseException;

    void save(String path) throws LicenseException;

    void saveResources(String path) throws LicenseException;
}
