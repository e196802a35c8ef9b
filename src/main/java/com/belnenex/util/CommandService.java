package com.belnenex.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executor;

public abstract class CommandService extends Service 
{

	/**
     * Called on an executor thread for each intent passed to onStartCommand.
     * @param intent the incoming intent
     */
	protected abstract void onHandleIntent(Intent intent);
	
	/**
	 * Created on the thread that builds the service, so its messages are handled there.
	 * pendingCount is updated on that same thread.
	 */
	final ServiceStopHandler handler = new ServiceStopHandler(this) ;
	private final Executor executor ;
	int pendingCount ;
	public CommandService(Executor executor) 
	{
		this.executor = executor ;
	}

    /**
     * Queues a runnable on the service-wide executor and counts the pending
     * commands; the service stops itself once all of them are handled.
     */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The count rises here and falls in ServiceStopHandler. The service stops only when it
        // returns to zero.
        ++pendingCount;
        executor.execute(new CommandTask(this, intent));
        // If the process is killed, the service is not restarted for these commands.
        return START_NOT_STICKY;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }

}
