package com.belnenex.util;

import android.content.Intent;
import android.os.Message;

/**
 * Runs one intent on the executor. It then posts to the handler so the pending count is
 * decremented on the handler's thread.
 */
class  CommandTask  implements Runnable
{
	final CommandService service ;
	private final Intent intent ;
	
	CommandTask (CommandService service, Intent intent )
	{
		this.service = service ;
		this.intent = intent ;
	}
	@Override
	
	public void run() 
	{
		try
		{
			 service.onHandleIntent(intent);
		}finally {
		      // Send a message back to the Service managing the pool in any
		      // case -- success, failure, uncaught exception.
		      service.handler.sendMessage(Message.obtain(service.handler)); // No data necessary
		}
	}
}
