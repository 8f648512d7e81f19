// Stand-in for the licence library: it never grants a licence.
package com.renvabex.webplex.adcls.host.contract;

import java.rmi.Remote;
import java.rmi.RemoteException;

/** The host machine as the licence server sees it. */
public interface MachineControl extends Remote
{
    String getName() throws RemoteException;

    String getDescription() throws RemoteException;

    boolean isOnline() throws RemoteException;

    void setOnline(boolean online) throws RemoteException;
}
