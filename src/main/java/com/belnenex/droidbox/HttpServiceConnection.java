/*
 * Receives the binder when MainActivity binds the server service and stores it in
 * activity.httpServer, which ConnectTask polls for the port. A disconnect leaves the field
 * unchanged.
 */
package com.belnenex.droidbox;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

class HttpServiceConnection implements ServiceConnection {

    final MainActivity activity;

    HttpServiceConnection(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        activity.httpServer = IHttpServerStub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
