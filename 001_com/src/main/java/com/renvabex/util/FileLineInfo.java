package com.renvabex.util;

/**
 * Where a resource was found: a file name and a line in it. Filled in by a
 * WebResourceInfo.findResource implementation that knows the location.
 */
public class FileLineInfo
{
    public String m_fileName;
    public int m_line;
}
