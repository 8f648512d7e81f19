package com.cmfirstgroup.webclient.util;

import com.renvabex.util.FileLineInfo;

/**
 * What the hosting front end knows about the resources of a running application.
 */
public interface WebResourceInfo
{
    /** The value defined for id in group resgrp, or null; where may receive the definition's place. */
    String findResource(String resgrp, String id, FileLineInfo where);

    /** The URL of library resource id. */
    String findLibResource(String id);

    /** The separator used in CSV exports. */
    String getCsvSeparator();
}
