/*
 * Binder interface of a server whose path can be set, which can be started, and which reports
 * whether it runs and its port.
 */
package com.belnenex.droidbox;

import android.os.IInterface;
import android.os.RemoteException;

public interface IHttpServer extends IInterface {
    void setPath(String path) throws RemoteException;

    void start() throws RemoteException;

    boolean isRunning() throws RemoteException;

    int getPort() throws RemoteException;
}
