/*
 * Publishes the bound web server on the finder so ShareConnectTask can read its port, and clears
 * it when the service goes away.
 */
package com.belnenex.droidbox;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Hands the bound web server to the finder's share flow.
 */
class WebServiceConnection implements ServiceConnection {

    final FindDeviceActivity activity;

    WebServiceConnection(FindDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // ShareConnectTask polls this field before falling back to ContextApp's port.
        activity.httpServer = IHttpServerStub.asInterface(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        activity.httpServer = null;
    }
}
