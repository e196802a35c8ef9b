package com.belnenex.sensormonitor;

import android.util.Log;

/**
 * Takes the box's answers to the sensor requests and keeps the last one.
 */
class SensorPacketHandler implements ResponseListener {

    final sensorMonitorActivity activity;
    volatile ResponsePacket lastResponse;

    SensorPacketHandler(sensorMonitorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResponse(ResponsePacket packet) {
        lastResponse = packet;
        Log.d("SensorMonitor", "response " + packet.code + " status " + packet.status);
    }
}
