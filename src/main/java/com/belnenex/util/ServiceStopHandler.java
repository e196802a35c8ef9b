/*
 * Counts finished CommandTasks down on the handler's thread and stops the service when its pending
 * count reaches zero.
 */
package com.belnenex.util;

import android.os.Handler;
import android.os.Message;

class ServiceStopHandler extends Handler 
{
	final CommandService service ;
	ServiceStopHandler(CommandService service) 
	{
		this.service = service ;
	}
	@Override
	public void handleMessage(Message msg) 
	{
		if( --this.service.pendingCount == 0 ) 
		{
			this.service.stopSelf() ;
		}
	}
}
