// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.common;

import org.apache.log4j.Logger;

public class DateTrackingUtil
{
    public static final Logger logger = Logger.getLogger(DateTrackingUtil.class);
}
