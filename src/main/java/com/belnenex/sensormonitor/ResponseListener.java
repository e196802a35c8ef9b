package com.belnenex.sensormonitor;

/**
 * Told of each packet the box sends to the sensor port, on the receiving thread.
 */
public interface ResponseListener {
    void onResponse(ResponsePacket packet);
}
