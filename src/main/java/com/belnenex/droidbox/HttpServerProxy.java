/*
 * Client side of IHttpServer for a binder that lives in another process. Every call obtains a
 * request and a reply Parcel and writes the interface token. It then sends a transaction code,
 * which must match the case in IHttpServerStub.onTransact: setPath 1, start 2, isRunning 3,
 * getPort 4. Flags 0 make each call block until the reply arrives.
 */
package com.belnenex.droidbox;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class HttpServerProxy implements IHttpServer {

    private IBinder remote;

    HttpServerProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public void start() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            // The token lets enforceInterface on the receiving side reject a parcel meant for
            // another interface.
            _data.writeInterfaceToken("com.belnenex.droidbox.IHttpServer");
            remote.transact(2, _data, _reply, 0);
            // Rethrows any exception the remote side wrote into the reply before the reply is read
            // further.
            _reply.readException();
        } finally {
            // Both parcels go back to the pool in finally, so a thrown RemoteException does not
            // leak them.
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public void setPath(String path) throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
            _data.writeInterfaceToken("com.belnenex.droidbox.IHttpServer");
            _data.writeString(path);
            remote.transact(1, _data, _reply, 0);
            _reply.readException();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    @Override
    public boolean isRunning() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        boolean _result;
        try {
            _data.writeInterfaceToken("com.belnenex.droidbox.IHttpServer");
            remote.transact(3, _data, _reply, 0);
            _reply.readException();
            // The boolean travels as an int: any non-zero value means running.
            _result = (0 != _reply.readInt());
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }

    @Override
    public int getPort() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        int _result;
        try {
            _data.writeInterfaceToken("com.belnenex.droidbox.IHttpServer");
            remote.transact(4, _data, _reply, 0);
            _reply.readException();
            _result = _reply.readInt();
        } finally {
            _reply.recycle();
            _data.recycle();
        }
        return _result;
    }
}
