/*
 * Main-thread handler for the finder's visible list. Message 0 replaces the list with the
 * activity's devices, and message 3 appends the DeviceInfo in msg.obj.
 */
package com.belnenex.droidbox;

import android.os.Handler;
import android.os.Message;

/**
 * The finder's list on the main thread: 0 shows the devices of the last scan, 3 adds the first
 * box found.
 */
class MessageHandler extends Handler {

    final FindDeviceActivity activity;

    MessageHandler(FindDeviceActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 0:
            activity.deviceList.clear();
            activity.deviceList.addAll(activity.devices);
            activity.deviceAdapter.notifyDataSetChanged();
            break;
        case 3:
            DeviceInfo found = (DeviceInfo) msg.obj;
            // A box whose ip is already listed is skipped, so repeated answers from one box still
            // give one row.
            for (Object item : activity.deviceList) {
                if (((DeviceInfo) item).ip.equals(found.ip)) {
                    return;
                }
            }
            activity.deviceList.add(found);
            activity.deviceAdapter.notifyDataSetChanged();
            break;
        default:
            break;
        }
    }
}
