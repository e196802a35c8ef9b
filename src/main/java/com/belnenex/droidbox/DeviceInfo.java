package com.belnenex.droidbox;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

/**
 * A box in the finder's list: one that answered the discovery broadcast, or a box's own Wi-Fi
 * network seen in a scan.
 */
class DeviceInfo {

    String name;
    String ip;
    int port;
    int speakerPort;
    String sn;
    /** 0 for a box on the network, 1 for a box's own Wi-Fi. */
    int deviceType;
    boolean wifiDevice;
    ScanResult scanResult;
    private boolean answered;
    private int signalLevel;

    DeviceInfo(Context context, String name, String ip, String portText, String speakerPortText, String sn) {
        this.name = name;
        this.ip = ip;
        this.port = Integer.parseInt(portText.trim());
        this.speakerPort = Integer.parseInt(speakerPortText.trim());
        this.sn = sn;
        this.answered = true;
    }

    DeviceInfo(Context context, ScanResult scanResult) {
        this.name = scanResult.SSID;
        this.ip = scanResult.BSSID;
        this.scanResult = scanResult;
        this.wifiDevice = true;
        this.deviceType = 1;
    }

    /** The box answered again. */
    void refresh() {
        answered = true;
    }

    /**
     * A box is at full signal when it answered since the last measure and at 0 otherwise; a Wi-Fi
     * network is measured from its scan level, 0 to 10.
     */
    void measureSignal() {
        if (wifiDevice) {
            signalLevel = WifiManager.calculateSignalLevel(scanResult.level, 11);
        } else {
            signalLevel = answered ? 10 : 0;
            answered = false;
        }
    }

    int getSignalLevel() {
        return signalLevel;
    }
}
