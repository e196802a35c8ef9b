/*
 * Main screen that lists local files by tab (folders, images, audio, video, documents, APKs),
 * sends a tapped file to the connected box through RemoteSender, and opens the player, image,
 * remote-control and mirroring screens. Each load method sets currentMode, clears and refills the
 * shared currentItems list, and posts that mode as a message to uiHandler. onCreate runs setup in
 * a fixed order: state, views, file manager, web server, camera cache, the directory tab, then
 * connectToDevice. Results from FindDeviceActivity (request 10), SettingsActivity (11) and the
 * screen-capture prompt all come back to onActivityResult. finish() releases the file manager,
 * wake lock, mirror service, web server and box socket.
 */
package com.belnenex.droidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.projection.MediaProjectionManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ecloud.emylive.EMyLiveActivity;
import com.ecloud.escreen.util.FileManager;
import com.ecloud.escreen.util.Logger;
import com.ecloud.escreen.util.OnRefreshListener;
import com.belnenex.droidbox.tvremote.RemoteMainActivity;
import com.belnenex.droidbox.tvremote.RemoteSender;
import com.belnenex.mirror.AndroidMirrorScreenCaptureService;
import com.belnenex.mirror.DisplayManagerHolder;
import com.belnenex.util.RecentCallGate;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class MainActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, OnRefreshListener {
    
    // Shared FileManager.getInstance() object; init(this) runs in onCreate and release() runs in
    // finish, so every load method depends on the time between the two.
    private FileManager fileManager;//local file manager
    
    /**Folder structure cache*/
    private ArrayList rootFiles;
    
    /**File adapter store full files data**/
    ArrayList currentItems;
    
    /**File adapter refer to @currentItems**/
    ImageSortAdapter gridAdapter;
    
    /**File adapter refer to @currentItems**/
    FileListAdapter listAdapter;
    
    /**Send message to other device**/
    RemoteSender remoteSender;
    
    /**Application level variable holder**/
    ContextApp app;
    
    /**play list when media file open**/
    public static List playlist=new ArrayList();

    private LinearLayout fileShareLayout;

    private LinearLayout settingLayout;

    private ImageView arrowView;
    
    private RelativeLayout directoryLayout;//directory tab
    private RelativeLayout imageLayout;//image tab
    private RelativeLayout audioLayout;//audio tab
    private RelativeLayout videoLayout;//video tab
    private RelativeLayout documentLayout;//document tab
    private RelativeLayout apkLayout;//apk tab	
    private RelativeLayout deviceListLayout;//device list tab
    
    // Holds one of the mode constants below. updateTabSelection, onRefresh, onKeyDown and
    // openFileAt all branch on it, so each load method sets it before posting its message.
    private int currentMode;

    ListView fileList;
    
    GridView gridView;
    
    private LinearLayout escreenLayout;
    
    private LinearLayout emyliveLayout;
    
    private LinearLayout wirelessEntertainmentLayout;
    
    private LinearLayout keyMouseLayout;
    
    private LinearLayout mirrorTvLayout;
    
    private TextView deviceNameView;
    
    // onActivityResult matches this code to tell the screen-capture permission result apart from
    // requests 10 and 11.
    private final int mirrorRequestCode = 100;/**create screen capture**/
    
    // The same instance is passed to bindService and unbindService; unbinding works only with the
    // object that was bound.
    private final ServiceConnection webServerConnection = new HttpServiceConnection(this);
    
    // Released in finish only when non-null, and any error from release is ignored.
    private PowerManager.WakeLock wakeLock;

    IHttpServer httpServer;


    
    /**media mode**/
    private final int directoryMode = 1,imageMode=2,imageFolderMode = 3,audioMode=4,videoMode=5,documentMode=6,apkMode=7;
    
    
    // Set only by startScreenMirror; the capture-result branch of onActivityResult uses it and
    // projectionManager, so that result must follow a startScreenMirror call.
    private DisplayManagerHolder mirrorController;
	private MediaProjectionManager projectionManager;

	// Starts at 0, so the first back press is always more than 2000 ms after it and shows the exit
	// toast instead of closing.
	private long lastBackTime = 0;

	private Handler uiHandler = new MainActivityHandler(this);

    // Same order as the other load methods: mode first, then the list is cleared and refilled in
    // place rather than replaced, then the mode is posted so the handler sees the new contents.
    private void loadAudios(){
    	currentMode = audioMode;
    	currentItems.clear();
    	currentItems.addAll(fileManager.getAudios());
    	uiHandler.sendEmptyMessage(audioMode);
        Logger.debug("show audios "+currentItems.size());
    }
    
    

    
    private void loadVideos(){
    	currentMode = videoMode;
    	currentItems.clear();
    	currentItems.addAll(fileManager.getVideos());
    	uiHandler.sendEmptyMessage(videoMode);
    }
    
    
    private void loadDocuments(){
    	currentMode = documentMode;
    	currentItems.clear();
    	currentItems.addAll(fileManager.getDocuments());
    	uiHandler.sendEmptyMessage(documentMode);
    }
    
    private void loadApks(){
    	currentMode = apkMode;
    	currentItems.clear();
    	currentItems.addAll(fileManager.getApks());
    	uiHandler.sendEmptyMessage(apkMode);
    }
    
    // A saved box is reused only when the saved SSID equals the current one (ignoring case) and
    // device_config is true; any other case opens FindDeviceActivity with request 10.
    private void connectToDevice(){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	String ssid = sp.getString("device_network_ssid", "");
    	if(ssid.equalsIgnoreCase(getCurrentSsid())){//find last device
    		if(sp.getBoolean("device_config",false)){
    			
    			//connect direct
    			int commPort = sp.getInt("device_port", 2012);
    			// Defaults apply when a key was never saved; for example, a missing device_port
    			// gives commPort 2012.
    			int audioPort = sp.getInt("device_speaker_port", 25123);
    			String name = sp.getString("device_name", "");
    			String ipAddress = sp.getString("device_ip", "0.0.0.0");
    			// Builds an Intent in place of a FindDeviceActivity result, so ConnectTask
    			// receives one Intent on both the direct path and the search path.
    			Intent intent = new Intent();
    			intent.putExtra("devicePort", commPort);
    			intent.putExtra("deviceName", name);
    			intent.putExtra("deviceIp", ipAddress);
    			intent.putExtra("speakerPort", audioPort);
    			new ConnectTask(this).execute(new Intent[] {intent});
    		}else{
    			//connect after search
    			startActivityForResult(new Intent(this, FindDeviceActivity.class), 10);
    		}
    	}else{//find new device
    		//connect after search
    		startActivityForResult(new Intent(this, FindDeviceActivity.class), 10);
    	}
    }

	
	// Reads the SSID of the current Wi-Fi connection through the application context's
	// WifiManager; connectToDevice compares it with the stored one.
	final String getCurrentSsid() {
	    WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	    return wifiManager.getConnectionInfo().getSSID();
	}
	
    
    /**Entry that stands for the parent folder**/
    private boolean isSpecialFile(File file){
    	// The match uses the name alone and ignores case.
    	return file.getName().equalsIgnoreCase(".#");
    }
    
    // Works on the path of the marker entry; when FileManager says the parent is the root parent,
    // it goes back to the root listing, which may open a single root directly.
    private void navigateToParent(File file) {
		File parent = file.getParentFile();
		if(fileManager.isRootParent(parent)){
			loadRootDirectory();
		}else{
			loadDirectory(parent);
		}
	}


	private void reserved(){
    }
    
    
	// Must run before initViews and any load method, because those use currentItems and
	// fileManager. The cast fails with ClassCastException unless the application object is a
	// ContextApp.
	private void initState(){
    	this.app = (ContextApp)getApplication();
    	this.remoteSender = new RemoteSender(this.app);
        this.fileManager = FileManager.getInstance();
        this.rootFiles = fileManager.getRootFiles();
        this.currentItems = new ArrayList();
    }
    
    // Lists one folder through FileManager; openFileAt and navigateToParent both reach it.
    private void loadDirectory(File rootFile){
    	currentMode = directoryMode;
    	currentItems.clear();
    	currentItems.addAll(fileManager.listFiles(rootFile));
    	uiHandler.sendEmptyMessage(directoryMode);
    }

	// Enters imageFolderMode; onKeyDown uses that mode to send the back key to the full image list
	// instead of the exit logic.
	private void loadImageFolder(File folder){
		currentMode = imageFolderMode;
		currentItems.clear();
		currentItems.addAll(fileManager.getImages(folder));
		uiHandler.sendEmptyMessage(imageFolderMode);
    }
    
    
    
    // Finds and wires every tab and action view. The escreen entry is hidden below Android 5.0 or
    // when the projection-service lookup throws, and the wireless-entertainment and APK tabs and
    // the arrow are hidden. The list and the grid both report clicks to this activity, which tells
    // them apart by view id in onItemClick.
    private void initViews(){
        
        emyliveLayout = (LinearLayout)findViewById(R.id.layout_emylive);
        emyliveLayout.setOnClickListener(this);
        
        escreenLayout = (LinearLayout)findViewById(R.id.layout_escreen);
        escreenLayout.setOnClickListener(this);
        //screen capture needs android 5.0
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
           escreenLayout.setVisibility(View.GONE);
        }else{
        	//hide when the system has no media projection service
        	try{
   			 	MediaProjectionManager projectionManager = (MediaProjectionManager) getApplicationContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
   		    }catch(Exception e){
   		    	escreenLayout.setVisibility(View.GONE);
   		    	e.printStackTrace();
   		    }
        }
        wirelessEntertainmentLayout = (LinearLayout)findViewById(R.id.layout_wuxianyule);
        wirelessEntertainmentLayout.setOnClickListener(this);
        wirelessEntertainmentLayout.setVisibility(View.GONE);
        
        keyMouseLayout = (LinearLayout)findViewById(R.id.layout_key_mouse);
        keyMouseLayout.setOnClickListener(this);
        
        mirrorTvLayout = (LinearLayout)findViewById(R.id.layout_mirror_tv);
        mirrorTvLayout.setOnClickListener(this);
        mirrorTvLayout.setVisibility(View.VISIBLE);
        
        deviceListLayout= (RelativeLayout)findViewById(R.id.ll_devicelist);
        deviceListLayout.setOnClickListener(this);

    	settingLayout = (LinearLayout)findViewById(R.id.ll_setting);
        settingLayout.setOnClickListener(this);

        arrowView = (ImageView)findViewById(R.id.arrow);
        arrowView.setVisibility(View.GONE);

        directoryLayout = (RelativeLayout)findViewById(R.id.layout_directory);
        directoryLayout.setSelected(true);

        fileList = (ListView)findViewById(R.id.file_list);
        gridView = (GridView)findViewById(R.id.gridview);
        
        listAdapter = new FileListAdapter(this);
        fileList.setAdapter(listAdapter);
        fileList.setOnItemClickListener(this);
        fileList.setOnItemLongClickListener(this);
        
        gridAdapter = new ImageSortAdapter(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnItemLongClickListener(this);
       
        gridView.setAdapter(gridAdapter);
        
        this.fileShareLayout = (LinearLayout)findViewById(R.id.ll_file_share);
        fileShareLayout.setOnClickListener(this);
        
        this.directoryLayout = (RelativeLayout) findViewById(R.id.layout_directory);
        directoryLayout.setOnClickListener(this);
        
        this.imageLayout = (RelativeLayout) findViewById(R.id.layout_image);
        imageLayout.setOnClickListener(this);
        
        this.audioLayout = (RelativeLayout) findViewById(R.id.layout_audio);
        audioLayout.setOnClickListener(this);
        
        this.videoLayout = (RelativeLayout) findViewById(R.id.layout_video);
        videoLayout.setOnClickListener(this);
        
        this.documentLayout = (RelativeLayout) findViewById(R.id.layout_document);
        documentLayout.setOnClickListener(this);
        
        this.apkLayout = (RelativeLayout) findViewById(R.id.layout_apk);
        apkLayout.setOnClickListener(this);
        apkLayout.setVisibility(View.GONE);
        
        deviceNameView = (TextView)findViewById(R.id.tv_curdevice);
        
    }
    
    /**Asks whether to save the file**/
    private void showSaveDialog(final File file){
        // The dialog cannot be dismissed by back or outside touch, so the user must pick Yes (copy
        // through CopyFileClickListener) or Cancel.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.tips)
        .setMessage(getString(R.string.save_file)+" "+file.getName()+"?")
        .setCancelable(false)
        .setPositiveButton(R.string.yes, new CopyFileClickListener(this, file))
        .setNegativeButton(R.string.cancel, new DismissClickListener(this));
        builder.create().show();
    }


    
    // Clears every tab, then highlights only the one for currentMode; both image modes highlight
    // the image tab. onClick calls it after every click, so non-tab actions also keep the tabs in
    // step.
    private void updateTabSelection(){
    	audioLayout.setSelected(false);
    	videoLayout.setSelected(false);
    	documentLayout.setSelected(false);
    	imageLayout.setSelected(false);
        directoryLayout.setSelected(false);
        apkLayout.setSelected(false);
    	if(currentMode==audioMode){
    		audioLayout.setSelected(true);
    	}
    	if(currentMode==videoMode){
    		videoLayout.setSelected(true);
    	}
    	if(currentMode==documentMode){
    		documentLayout.setSelected(true);
    	}
    	if(currentMode==imageFolderMode||currentMode==imageMode){
    		imageLayout.setSelected(true);
    	}
    	if(currentMode==directoryMode){
    		directoryLayout.setSelected(true);
    	}
    	if(currentMode==apkMode){
    		apkLayout.setSelected(true);
    	}
    }
    
    /** ConnectTask connected: show the box's name and keep the connection alive. */
    final void onConnected(){
        updateDeviceName();
        // Called after each successful connection; starting a service that already runs does not
        // create a second instance.
        startService(new Intent(this, HeartBeatServer.class));
    }

    /** ConnectTask gave up: look for a box again. */
    final void onConnectFailed(){
        startActivityForResult(new Intent(this, FindDeviceActivity.class), 10);
    }

    // Shows the saved device_name, or an empty string when none is saved.
    final void updateDeviceName(){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String name = sp.getString("device_name", "");
        deviceNameView.setText(name);
    }
    
    // Two back presses within 2000 ms exit. Example: a press at 10000 ms shows the toast and
    // stores 10000; a press at 11500 ms (gap 1500) calls finish; a press at 12500 ms (gap 2500)
    // shows the toast again and restarts the window.
    private void handleBackPress(){
    	Logger.debug("OnKeyBackAction ");
		if (System.currentTimeMillis() - lastBackTime > 2000) {
			Toast.makeText(this, getResources().getString(R.string.outapp),
					Toast.LENGTH_SHORT).show();
			lastBackTime = System.currentTimeMillis();
		} else {
			Logger.debug("keyDownTime " + lastBackTime);
			finish();
		}
	}
	
    // Request 11: result code 1 opens the device finder and RESULT_OK connects through
    // ConnectTask, both in onActivityResult.
    private void openSettings(){
		Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
		startActivityForResult(intent, 11);
	}
	
    private void openUpload(){
		Intent intent = new Intent(MainActivity.this, UploadActivity.class);
        // The port is sent as a String extra, not an int.
        intent.putExtra("port", String.valueOf(app.getHttpPort()));
		startActivity(intent);
	}
    // Same screen as openRemote, plus the startMirror flag.
    private void openMirrorRemote(){
    	Intent intent = new Intent(MainActivity.this, RemoteMainActivity.class);
    	intent.putExtra("startMirror",true);
    	startActivity(intent);
    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }
    private void openRemote(){
    	Intent intent = new Intent(MainActivity.this, RemoteMainActivity.class);
		startActivity(intent);
    	overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }
    
	
	private void openEMyLive(){
		// Both API branches open the one EMyLiveActivity screen.
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO){
			Intent intent = new Intent(MainActivity.this, EMyLiveActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(MainActivity.this, EMyLiveActivity.class);
			startActivity(intent);
		}
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
	}

	private void initFileManager(){
        fileManager.init(this);
    }//end initFileManager
    
    private void releaseFileManager(){
        fileManager.release();
    }
    
    // Picks the camera folder to cache: /storage/sdcard1/DCIM/Camera when it exists, is a
    // directory and has length above 0; otherwise external_sd/DCIM/Camera under primary external
    // storage if that passes the same checks; otherwise DCIM/Camera on primary storage.
    private void startCameraCache(){
    	File camera = new File("/storage/sdcard1/DCIM/Camera");
    	String path = "/storage/sdcard1/DCIM/Camera";
    	if(!camera.exists()||!camera.isDirectory()||camera.length()<=0){
    		File cameraExt = new File(Environment.getExternalStorageDirectory().toString()+"/external_sd/DCIM/Camera");
    		if(!cameraExt.exists()||!cameraExt.isDirectory()||cameraExt.length()<=0){
    			path = Environment.getExternalStorageDirectory().toString()+"/DCIM/Camera";	
    		}else{
    			path = Environment.getExternalStorageDirectory().toString()+"/external_sd/DCIM/Camera";
    		}
    	}
    	Intent intent = new Intent("com.belnenex.droidbox.intent.CACHE_480X320");
    	// setPackage keeps the action-based service Intent inside this app, as Android 5.0+
    	// requires for implicit service intents.
    	intent.setPackage(getPackageName());
    	// The path is lowercased before it is sent; the folder path sent from the grid in
    	// onItemClick is not.
    	intent.putExtra("dir", path.toLowerCase());
    	startService(intent);
    }
    
    // Started before binding, so the server keeps running on its own; BIND_AUTO_CREATE creates it
    // if the start has not happened yet.
    private void startWebServer(){

        Intent intent = new Intent(this,WebServer.class);
        intent.setPackage(getPackageName());
        startService(intent);

        bindService(intent, webServerConnection,BIND_AUTO_CREATE);
        
    }
    
    private void stopWebServer(){
        Intent intent = new Intent(this,WebServer.class);
        try{
        	// unbindService throws when the connection is not bound, for example after onDestroy
        	// already unbound it; the catch keeps stopService reachable.
        	unbindService(webServerConnection);
        }catch(Exception e){        	
        }
        stopService(intent);
    }
    


	// Works only on Android 5.0+. If DisplayManagerHolder reports mirroring already started, it
	// broadcasts startmirror instead of asking again; otherwise it shows the system capture
	// prompt, whose result arrives in onActivityResult with mirrorRequestCode. Any exception is
	// only logged.
	private void startScreenMirror(){
		try{
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
				
				projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
				
				mirrorController = DisplayManagerHolder.getInstance();
				if(mirrorController.isStarted()){
					Logger.debug("service already start");
					Intent intent = new Intent("com.belnenex.mirror.startmirror");
					sendBroadcast(intent);
				}else{			
					startActivityForResult(projectionManager.createScreenCaptureIntent(), mirrorRequestCode);
				}
				
			}
			
		} catch(Exception e){
			Log.d("miao", "start screen mirror error,msg="+e.getMessage());
		}
		
	}
	
	// Called from onResume, so each return to this screen broadcasts stopmirror on Android 5.0+.
	private void stopMirrorBroadcast(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			Intent intent = new Intent("com.belnenex.mirror.stopmirror");
			sendBroadcast(intent);
		}
	}
	
	private void stopMirrorService(){
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
			stopService(new Intent(this,AndroidMirrorScreenCaptureService.class));
		}
	}
    
    // Any exception from release, such as releasing a lock that is not held, is ignored.
    private void releaseWakeLock(){
    	if(wakeLock!=null)
			try{
				wakeLock.release();
			}catch(Exception e){				
			}
	}
    
    // Closes both streams and then the socket, ignoring IOException. It then clears the app's
    // socket and current file in either case.
    private void closeSocket(){
    	
    	Socket socket = app.getSocket();
		if(socket!=null){
			try {
				socket.getInputStream().close();
				socket.getOutputStream().close();
				socket.close();
			}
			catch (IOException e) {				
			}
		}
    	app.setSocket(null,null,0);
    	app.setCurrentFile((File)null);
	}
	
	// Sent after mirroring starts, so the launcher comes to the front instead of this screen.
	private void goHome(){
	    Intent intent= new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    startActivity(intent);
    }
    
    // With one root, that folder's contents are shown, not the root list. With zero or two or more
    // roots, the root list itself fills currentItems, which is empty for zero.
    private void loadRootDirectory() {
        if(rootFiles.size()==1){
        	loadDirectory((File) rootFiles.get(0));//single root folder, open it directly
        }else{//show all root folder
        	currentMode = directoryMode;
        	currentItems.clear();
        	currentItems.addAll(rootFiles);
            uiHandler.sendEmptyMessage(directoryMode);
        }
    }
    
    // Images from every folder, unlike loadImageFolder, which lists one folder.
    private void loadImages(){
    	currentMode = imageMode;
    	currentItems.clear();
    	currentItems.addAll(fileManager.getImages());
    	uiHandler.sendEmptyMessage(imageMode);
    }
    
    
    // Reloads only the media tabs. Directory and image-folder modes fall to default and are left
    // as they are.
    @Override
    public void onRefresh() {
    	Logger.debug("onRefresh.....");
    	switch (currentMode) {
		case imageMode:
			loadImages();
			break;
		case videoMode:
			loadVideos();
			break;
		case audioMode:
			loadAudios();
			break;
		case documentMode:
			loadDocuments();
			break;
		case apkMode:
			loadApks();
			break;
		default:
			break;
		}
    }
    
    // Returns at once when RecentCallGate.isRecentCall() is true. For a file, it stores it as the
    // app's current file, sends non-images to the box, and picks a screen from the MIME type by
    // substring. The playlist is cleared each time and refilled from listAdapter only when the tab
    // matches: the third song in the audio tab gives position 2, a full playlist and musicPosition
    // 2. Anything not audio, video or image, APKs included, opens RemoteMainActivity.
    public void openFileAt(int position) {
    	if(RecentCallGate.isRecentCall()){
    		return;
    	}
    	File file = (File) currentItems.get(position);
        Logger.debug("onclick "+file.getAbsolutePath()+" "+position);
        if(isSpecialFile(file)){
        	navigateToParent(file);
        	return;
        }
        if(file.isDirectory()){
        	loadDirectory(file);
        }else{
        	app.setCurrentFile(file);
			String mimeType= UrlEncoder.getMimeType(file.getAbsolutePath());
			if(!mimeType.contains("image")){
				remoteSender.sendFile(file);
			}
			//media file mode
			Intent intent = null;
			playlist.clear();
			if(mimeType.contains("audio")){
				intent = new Intent(this, RemotePlayer.class);
				if(currentMode==audioMode){
					playlist.addAll(listAdapter.getFiles());
					intent.putExtra("hasmedia", true);
					intent.putExtra("musicPosition", position);
				}
			}else if(mimeType.contains("video")){
				intent = new Intent(this, RemotePlayer.class);
				if(currentMode==videoMode){
					playlist.addAll(listAdapter.getFiles());
					intent.putExtra("hasmedia", true);
					
				}


				
			}else if(mimeType.contains("image")){
				intent = new Intent(this, ImageControl.class);
			}else{
				//apk file mode
		    	//other file mode
				intent = new Intent(this, RemoteMainActivity.class);
			}
			startActivity(intent);
			overridePendingTransition(R.anim.left_to_rigth, R.anim.rigth_to_left);
        }
    }
    
    // Uses request 10, the same as the startup search, so RESULT_OK connects and RESULT_CANCELED
    // calls finish, closing this screen even when opened from the menu.
    public void openDeviceFinder(){
    	Intent intent = new Intent(MainActivity.this, FindDeviceActivity.class);
    	intent.putExtra("isResancontrol", true);
		intent.setAction("com.ecloud.IP_VIEW");
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.zoom_enter, R.anim.zoom_exit);
    }
    
    
    @Override
    public void finish() {
        // super.finish() runs first, so isFinishing() is true by the time onDestroy checks it, and
        // the web server is unbound only once, here through stopWebServer.
        super.finish();
        releaseFileManager();
        releaseWakeLock();
        stopMirrorService();
        stopWebServer();
        closeSocket();
    }
    
    @SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Checked before the RESULT_OK branch, so settings returning code 1 reopens the finder
    	// rather than connecting.
    	if(resultCode==1&&requestCode==11){
    		openDeviceFinder();
    	}else if(resultCode==RESULT_OK&&(requestCode==10||requestCode==11)){
			new ConnectTask(this).execute(new Intent[] {data});
		}else if(resultCode==RESULT_CANCELED&&requestCode==10){
			finish();
		}else if(requestCode==mirrorRequestCode&&resultCode == RESULT_OK){
			// Hands the granted projection to the shared holder before the capture service starts,
			// then goes to the home screen.
			mirrorController.setMediaProjection(projectionManager.getMediaProjection(resultCode, data));
			startService(new Intent(getApplicationContext(),AndroidMirrorScreenCaptureService.class));
			goHome();
		}
    }
    
    @Override
    public void onClick(View v) {
        // Every click path falls through to updateTabSelection below. onCreate also calls this
        // with directoryLayout to load the root listing.
        switch (v.getId()) {
        case R.id.ll_devicelist:
            openDeviceFinder();
            break;
        case R.id.ll_setting:
        	openSettings();
			break;
        	case R.id.ll_file_share:
                openUpload();
                break;
        case R.id.layout_directory:
            loadRootDirectory();
            break;
        case R.id.layout_image:
        	loadImages();
            break;
        case R.id.layout_audio:
        	loadAudios();
            break;
        case R.id.layout_video:
        	loadVideos();
            break;
        case R.id.layout_document:
        	loadDocuments();
            break;
        case R.id.layout_apk:
        	loadApks();
            break;
        case R.id.layout_key_mouse:
        	openRemote();
        	break;
        case R.id.layout_mirror_tv:
        	openMirrorRemote();
        	break;
        case R.id.layout_escreen:
        	startScreenMirror();
        	break;
        case R.id.layout_emylive:
        	openEMyLive();
        	break;
        default:
            break;
        }//end switch
        updateTabSelection();
    }//end onClick

    
    // The order matters: initState before initViews and the file manager; views before
    // onClick(directoryLayout), which loads and highlights the first tab; connectToDevice last,
    // since it may open another screen.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        initState();
        initViews();
        initFileManager();
        reserved();
        startWebServer();
        startCameraCache();
        onClick(directoryLayout);
        connectToDevice();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.edit_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
        case R.id.file_list:
            openFileAt(position);
            break;
        case R.id.gridview:
        	// The grid reads its item from gridAdapter, while the list path in openFileAt reads
        	// from currentItems.
        	File image = (File)gridAdapter.getItem(position);
        	if(image.isDirectory()){
    			loadImageFolder(image);
    			// Asks the cache service to process the opened image folder, using the same action
    			// as startCameraCache.
    			Intent intent = new Intent("com.belnenex.droidbox.intent.CACHE_480X320");
        		intent.setPackage(getPackageName());
        		intent.putExtra("dir", image.getAbsolutePath());
        		startService(intent);
    		}else{
    			// Stores the image as current and fills the playlist with the grid's files so
    			// ImageControl can page through them.
    			app.setCurrentFile(image);
    			playlist.clear();
    			playlist.addAll(gridAdapter.getFiles());
    			Intent intent = new Intent(this, ImageControl.class);//启动显示图片的Activity
    			intent.putExtra("hasmedia", true);
    			startActivity(intent);
    			Logger.debug("open it "+image.getAbsolutePath());
    		}
            break;
        default:
            break;
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Both the list and the grid index into currentItems. Returning true consumes the long
        // press, so no click follows it.
        File file = (File) currentItems.get(position);
        showSaveDialog(file);
        return true;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back in an image folder returns to all images. In directory mode, a ".#" marker as the
    	// first item means a parent exists, so back goes up; otherwise back goes to the
    	// double-press exit logic. Other keys go to the framework.
    	boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
            if(currentMode == imageFolderMode){
            	currentMode = imageMode;
            	currentItems.clear();
            	currentItems.addAll(fileManager.getImages());
            	uiHandler.sendEmptyMessage(imageMode);
            }else if(currentMode == directoryMode){
            	File file = (File) currentItems.get(0);
            	if(isSpecialFile(file)){
            		navigateToParent(file);
        		}else{
        			handleBackPress();
        		}
            }else{
            	handleBackPress();	
            }
        }else{
        	handled = super.onKeyDown(keyCode, event);
        }
		return handled;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
	        case R.id.rescancontrol:
	            openDeviceFinder();
	            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	// Destroyed without finish(), as on rotation: the new instance binds again.
    	if (!isFinishing()) {
    		unbindService(webServerConnection);
    	}
    	super.onDestroy();
    }
    
    // Runs on every return to the foreground, including after the capture prompt closes.
    @Override    
    protected void onResume() {    
    	super.onResume();
    	stopMirrorBroadcast();
    }
    
}
