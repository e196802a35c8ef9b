package com.belnenex.droidbox;

import android.app.Application;

import java.io.File;
import java.net.Socket;

/**
 * Application-wide state: the command socket to the connected box, the box's address and ports,
 * the phone's web-server port and the file that is being shown or played.
 */
public class ContextApp extends Application {

    private volatile Socket socket;
    private String deviceIp;
    private String deviceName;
    private int devicePort;
    private int speakerPort;
    private volatile int httpPort;
    private File currentFile;
    private int deviceType;
    private String features = "";

    public Socket getSocket() {
        return socket;
    }

    public void setSocket(Socket socket) {
        this.socket = socket;
    }

    public void setSocket(Socket socket, String ip, int port) {
        this.socket = socket;
        this.deviceIp = ip;
        this.devicePort = port;
    }

    public void setConnection(Socket socket, String ip, String name, int port) {
        setSocket(socket, ip, port);
        this.deviceName = name;
    }

    public void setSpeakerPort(int speakerPort) {
        this.speakerPort = speakerPort;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public int getDevicePort() {
        return devicePort;
    }

    /** Port of the phone's own web server, which the box fetches opened files from. */
    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public void setCurrentFile(File currentFile) {
        this.currentFile = currentFile;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setFeatures(String features) {
        this.features = features;
    }
}
