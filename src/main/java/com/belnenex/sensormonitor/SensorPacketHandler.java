package com.belnenex.sensormonitor;

import android.util.Log;

/**
 * Takes the box's answers to the sensor requests and logs them.
 */
class SensorPacketHandler implements ResponseListener {

    final sensorMonitorActivity activity;

    SensorPacketHandler(sensorMonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(ResponsePacket packet) {
        Log.d("SensorMonitor", "response " + packet.code + " status " + packet.status);
    }
}
