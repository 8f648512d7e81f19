// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.host.contract;

import com.renvabex.webplex.adcls.license.License;

import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/** The licence server. No server is ever reached. */
public interface ServiceHost
{
    License getLicense() throws RemoteException;

    class Connector
    {
        /** Refuses; unexports the control so no RMI thread keeps the JVM alive. */
        public static void setConnection(String host, int port, MachineControl ctl) throws RemoteException
        {
            try
            {
                UnicastRemoteObject.unexportObject(ctl, true);
            }
            catch (NoSuchObjectException ex)
            {
                // not exported
            }
            throw new ConnectException("licence server refused: " + host + ", port " + port);
        }

        public static ServiceHost establishRemoteConnection() throws RemoteException
        {
            throw new ConnectException("licence server refused");
        }
    }
}
