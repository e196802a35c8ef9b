/*
 * Service side of IHttpServer: a subclass implements the four methods, and onTransact maps
 * incoming transaction codes to them. It reads arguments from the request parcel, then writes a
 * no-exception marker and any result to the reply. These codes and layouts must stay in step with
 * HttpServerProxy.
 */
package com.belnenex.droidbox;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IHttpServerStub extends Binder implements IHttpServer {

	public IHttpServerStub() {
		// Registering this object under the descriptor lets queryLocalInterface return it to
		// callers in the same process.
		attachInterface(this, "com.belnenex.droidbox.IHttpServer");
	}

	/**
	 * Cast an IBinder object into an IHttpServer interface, generating a
	 * proxy if needed.
	 */
	public static IHttpServer asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		// A same-process caller gets the object itself; a binder from another process is wrapped
		// in a proxy.
		IInterface iin = obj.queryLocalInterface("com.belnenex.droidbox.IHttpServer");
		if (((iin != null)) && (iin instanceof IHttpServer)) {
			return ((IHttpServer) iin);
		}
		return new HttpServerProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
		// Answers the framework's descriptor query with the same string the proxy writes as its
		// token.
		case INTERFACE_TRANSACTION: {
			reply.writeString("com.belnenex.droidbox.IHttpServer");
			return true;
		}

		case 1: {
			// Throws SecurityException when the token written by the caller does not match this
			// descriptor.
			data.enforceInterface("com.belnenex.droidbox.IHttpServer");
			String path = data.readString();
			setPath(path);
			reply.writeNoException();
			return true;
		}

		case 2: {
			data.enforceInterface("com.belnenex.droidbox.IHttpServer");
			start();
			reply.writeNoException();
			return true;
		}

		case 3: {
			data.enforceInterface("com.belnenex.droidbox.IHttpServer");
			boolean _result = isRunning();
			reply.writeNoException();
			reply.writeInt(_result ? 1 : 0);
			return true;
		}

		case 4: {
			data.enforceInterface("com.belnenex.droidbox.IHttpServer");
			int _result = getPort();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}
		}
		// Codes other than 1 to 4 fall back to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
