/*
 * Writes the bytes of each intent's "command" extra to the application's shared socket. The
 * single-thread pool sends commands one at a time, in the order they were queued. If no socket
 * exists, the command is dropped. Write failures are only printed.
 */
package com.belnenex.util;

import android.content.Intent;

import com.belnenex.droidbox.ContextApp;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.Executors;

public class  MsgPassService extends CommandService 
{
	private ContextApp contextApp;
	public MsgPassService() 
	{
		super(Executors.newFixedThreadPool(1, new NamedThreadFactory()));
		contextApp = (ContextApp) getApplication();
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{
		 String command = intent.getStringExtra("command");
		 if( contextApp==null )
		 {
			 // Fetched here again when the constructor could not get the application object.
			 contextApp = (ContextApp) getApplication();
		 }
	     Socket socket = contextApp.getSocket() ;
	     if( socket!=null )
	     {
	    	 try 
	    	 {
	    		 OutputStream out = socket.getOutputStream() ; 
	    		 // getBytes uses the platform default charset, which is UTF-8 on Android.
	    		 out.write(  command.getBytes() );
	    		 out.flush() ;
	    		 
	    	 } catch( IOException e) {
	    		 e.printStackTrace();
	    	 }
	     }
	}

}
