/*
 * Receives response packets on a UDP port on a background thread and passes each one to the
 * listener, if any. startThread names the thread "name/localAddress:port". stopThread closes the
 * socket and clears the thread field. The loop then ends when receive returns null or when it sees
 * that the field no longer refers to it.
 */
package com.belnenex.sensormonitor;

import android.os.Process;
import android.util.Log;

import java.net.DatagramSocket;

public class SensorResponseThread  extends PacketReceiver implements Runnable {

	private String name;
	private ResponseListener listener ;
	
	private Thread  thread = null ;
	
	public SensorResponseThread(int port, String name) {
		super(port);
		this.name = name;
	}
	
	public void startThread() {
		Log.d(name, "responseThread start");
        StringBuffer sb = new StringBuffer();
        sb.append(name).append("/");
        DatagramSocket s = getSocket();
        if (s.getLocalAddress() != null) {
            sb.append(s.getLocalAddress()).append(':');
            sb.append(s.getLocalPort());
        }
        Log.d(name, "thread name:" + sb.toString());
        thread = new Thread(this, sb.toString());
        thread.start();
	}

	public void setListener(ResponseListener listener) {
		this.listener = listener;
	}
	
	public void stopThread() {
		closeSocket() ;
		thread = null ;
	}
	
	@Override
	public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DISPLAY);
        Thread thisThread = Thread.currentThread();
        
        
        // The loop runs only while the field still points to this thread, so stopThread's reset
        // ends it.
        while (thread == thisThread) {
            // Release the CPU before continuing
            Thread.yield();
            // A null result ends the loop.
            ResponsePacket p = receive();
            if (p == null) {
            	break;
            }

            if (listener != null) {
            	listener.onResponse(p);
            }
        }
    }
}
