// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.common;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class MachineIdUtil
{
    /** A name-based UUID of the local host name. */
    public static String getMachineId()
    {
        String host;
        try
        {
            host = InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException ex)
        {
            host = "localhost";
        }
        return UUID.nameUUIDFromBytes(host.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
