/*
 * Calls server.startHeartBeat when run, on whichever thread executes this runnable.
 */
package com.belnenex.droidbox;

class HeartBeatRunnable implements Runnable {

    final HeartBeatServer server;

    HeartBeatRunnable(HeartBeatServer server) {
        this.server = server;
    }

    @Override
    public void run() {
        server.startHeartBeat();
    }
}
