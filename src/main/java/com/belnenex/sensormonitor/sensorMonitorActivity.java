/*
 * Lets the user switch the accelerometer, gyroscope and orientation sensors on and off.
 * Accelerometer events are turned into byte packets and put on a bounded queue for a
 * SensorLoopTask thread. That thread is created in onResume and interrupted in onPause. Switching
 * the accelerometer also sends an open or close request to the device IP on port 12305. A
 * SensorResponseThread listens on that same port and hands replies to a SensorPacketHandler.
 */
package com.belnenex.sensormonitor;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import com.belnenex.droidbox.ContextApp;
import com.belnenex.droidbox.R;
import com.belnenex.droidbox.tvremote.widget.SwitchButton;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public   class    sensorMonitorActivity  extends Activity  implements SensorEventListener,  CompoundButton.OnCheckedChangeListener {
	private  SensorManager    sensorManager ;
	private  Sensor  accelerometer ;
	private  Sensor  gyroscope;
	private  Sensor  orientation;
	private  final  Object  lock = new Object() ;
	/**
	 * Capacity 15, each entry an event's packet. onSensorChanged() keeps it from filling by
	 * dropping the oldest event.
	 */
	BlockingQueue<byte[]>    eventQueue; 
	/**
	 * A new thread is created on every onResume. onPause only interrupts the current one.
	 */
	Thread  sendThread  = null ;
	SensorResponseThread  responseThread ;
	
	String  hostIp = "" ;
	
	
	void startSending() {
		sendThread = new Thread(new SensorLoopTask(this));
		sendThread.start() ;
	}
	
	/**
	 * Only the accelerometer and gyroscope types produce a request. Any other type sends nothing.
	 */
	void  sendRequest(int type,  boolean open) {
		SensorRequest  request = null ;
		switch (type) {
		case  Sensor.TYPE_ACCELEROMETER:
			if( open ) {
				request = new SensorRequest( 258 ) ;
			} else {
				request = new SensorRequest( 259 ) ; 
			}
			break;
		case Sensor.TYPE_GYROSCOPE:
			if( open ) {
				request = new SensorRequest( 260 ) ;
			} else {
				request = new SensorRequest( 261 ) ; 
			}
		}
		
		 if( request!=null ){
			 Log.e("SensorMonitor","sendrequest");
			 request.setHost(hostIp);
			 request.setPort(12305);
			 request.send();
		 }
	}
	
	void stopSending() {
		if( sendThread!=null ) {
			sendThread.interrupt() ;
		}
	}
	
	 
    @Override
    public void finish() {
        super.finish();
    }
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCheckedChanged(CompoundButton sensor, boolean open) {
		switch( sensor.getId() ) {
		case R.id.zhongli:
			if( accelerometer!=null ) {
				if( open ) {
					sensorManager.registerListener(this, accelerometer,
		                    SensorManager.SENSOR_DELAY_GAME);
					sendRequest(Sensor.TYPE_ACCELEROMETER,true);
				} else {
					sensorManager.unregisterListener(this, accelerometer);
					sendRequest(Sensor.TYPE_ACCELEROMETER,false);
				}
			}
			break;
		case R.id.tuoluoyi:
			if( gyroscope!=null ) {
				if( open ) {
					// Gyroscope and orientation events reach onSensorChanged, but only
					// accelerometer events are queued, and these switches send no request.
					sensorManager.registerListener(this, gyroscope,  SensorManager.SENSOR_DELAY_FASTEST);
				} else {
					sensorManager.unregisterListener(this, gyroscope);
				}
			}
			break;
		case R.id.fangxiang:
			if( orientation!=null ) {
				if( open ) {
					sensorManager.registerListener(this, orientation,  SensorManager.SENSOR_DELAY_FASTEST);
				} else {
					sensorManager.unregisterListener(this, orientation);
				}
			}
			break;
		default:
			break;
		}
	}
	
	public void onClickClose(View target) {
		finish();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sensor_layout);
		hostIp = ((ContextApp)getApplication()).getDeviceIp();  
		Log.e("SensorMonitor","ip is " + hostIp );
		// Must exist before sensors are registered, because onSensorChanged writes to it.
		eventQueue =  new ArrayBlockingQueue<byte[]>(15);
		sensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		
		SwitchButton switchButton = (SwitchButton)findViewById(R.id.zhongli);
	    switchButton.setOnCheckedChangeListener(this);
	    
	    switchButton = (SwitchButton)findViewById(R.id.tuoluoyi);
	    switchButton.setOnCheckedChangeListener(this);
	    
	    switchButton = (SwitchButton)findViewById(R.id.fangxiang);
	    switchButton.setOnCheckedChangeListener(this);
	    // Listens on the same port number that sendRequest sends to.
	    responseThread = new SensorResponseThread(12305,"MouseControlSocket");
        responseThread.setListener(  new SensorPacketHandler(this) );	
        responseThread.startThread();
	}

	@Override
	protected void onDestroy() {
		// Unregisters every sensor this activity registered, whatever the switch states are.
		sensorManager.unregisterListener(this);
		responseThread.stopThread();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		stopSending();
		super.onPause();
	}

	@Override
	protected void onResume() {
		startSending();
		super.onResume();
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events from any other sensor type are ignored.
		if( event.sensor.getType() == Sensor.TYPE_ACCELEROMETER ) {
			// drop the oldest event when the queue is full
			if( eventQueue.size() >= 15) {
				eventQueue.poll() ;
			}
			// The framework reuses its event objects, so the packet is made now.
			eventQueue.offer(SensorLoopTask.toBytes(event.sensor.getType(), event.values, event.timestamp));
		}
	}
   
}
