/*
 * Remote-controls media playback on another device, with a playlist for audio files and only the
 * transport controls for video. Actions such as open, play, pause, seek, volume and key events are
 * formatted as CRLF-separated text commands ending in a blank line and handed to MsgPassService.
 * Queries for position, duration, volume and server version are written straight to the socket
 * held by ContextApp and answered by a single read that is parsed by regex. Parsed values land in
 * shared fields such as duration, currentPosition, volumeLevel and volumeMax, and a numbered
 * message (0, 1 or 2) is posted to PlayerHandler. onCreate calls initViews, which starts the
 * SocketDrainTask worker and queues the first delayed handler messages; finish() and onDestroy()
 * set finishing and release the Wi-Fi lock.
 */
package com.belnenex.droidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.util.MsgPassService;
import com.belnenex.util.RecentCallGate;

import java.io.File;
import java.io.IOException;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressLint("HandlerLeak")
public class RemotePlayer extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener {

	private ImageButton nextButton, prevButton, pauseButton, playButton,
			rewindButton, forwardButton, backButton, loopButton,loopOneButton,randomButton;
	private ListView musicList;
	TextView titleView;
	SeekBar volumeSeekBar, progressSeekBar;
	FileListAdapter fileAdapter;
	private StringBuilder timeBuilder;
	private Formatter timeFormatter;
	int duration;
	private AudioManager audioManager;
	private long lastClickTime;
	private int musicPosition = 0;
	private int maxVolume, volumeStep;
	/**
	 * volumeLevel and volumeMax hold the remote volume parsed from "CurrentVolume:level/max"
	 * replies, and the volume keys also step volumeLevel locally; currentPosition is set from
	 * "CurrentPosition:" replies.
	 */
	int currentIndex, volumeLevel, currentPosition, volumeMax, mediaPosition;
	// The caller has sent the file to the box before it opens this screen.
	protected volatile boolean mediaOpened = true;
	// 0 = repeat one, 1 = repeat all, 2 = random
	int loopMode = 1;
	boolean autoPlay = true;
	long seekTarget = -1l;
	volatile boolean running = true;
	Handler handler = new PlayerHandler(this);

	TextView	positionText;

	/**
	 * Read from the "needCloseSocket" intent extra; when true, finish() closes the shared socket's
	 * two streams and then the socket itself.
	 */
	private boolean	closeSocketOnFinish;

	private WifiManager.WifiLock wifiLock;

	/**
	 * Read from the "hasmedia" extra; onCreate scrolls the playlist to the "musicPosition" extra
	 * only when this is true.
	 */
	boolean hasMedia = false;

	/**
	 * Resets duration to 0 and posts handler message 1 before sending the open command, so the
	 * field never keeps the previous file's length. The command carries the URL-encoded absolute
	 * path and the MIME type guessed from that path, separated by single spaces.
	 */
	private void playFile(final File file) {
				duration = 0;
				handler.sendEmptyMessage(1);
				String urlString = file.getAbsolutePath();
				String fileName = UrlEncoder.encode(urlString);
				String fileType = UrlEncoder.getMimeType(urlString);
				sendCommand("Openfile\r\nOpen " + fileName + " " + fileType + "\r\n\r\n");
	}

	private void sendCommand(final String command) {

		// Commands are fire-and-forget: each one goes to MsgPassService in the "command" extra of
		// a new Intent and nothing is read back, unlike the query methods below, which use the
		// socket directly.
		Intent i=new Intent(this, MsgPassService.class);
		i.putExtra("command", command);
		startService(i);

	}

	/* 把毫秒转换成：1:20:30这里形式 */
	String formatTime(int timeMs) {
		// Integer division drops the milliseconds: 3,725,000 ms gives totalSeconds 3725, which is
		// 5 seconds, 2 minutes and 1 hour, so the result is "01:02:05", while 125,000 ms gives
		// "02:05".
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		// The Formatter appends to timeBuilder, so the builder must be emptied first; otherwise
		// each call would return every earlier time joined together.
		timeBuilder.setLength(0);

        return hours > 0 ? timeFormatter.format("%02d:%02d:%02d", hours, minutes, seconds).toString() : timeFormatter
                .format("%02d:%02d", minutes, seconds).toString();
	}

	private void sendMediaControl(final String command) {
		// Control commands put a space before the CRLF, as in "MediaControl\r\npause \r\n\r\n";
		// seekTo and setVolume build theirs without that space.
		sendCommand("MediaControl\r\n" + command + " \r\n\r\n");
	}

	final void seekTo(int pos) {

		sendCommand("MediaControl\r\nseekTo " + pos + "\r\n\r\n");
	}

	// Asks the position on a thread of its own, as Android refuses network use on the UI thread.
	final void seekBy(final int ms) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The target is the remote position plus the offset, e.g. 60000 + 5000 = 65000 ms.
				// When there is no socket or the read fails, getCurrentPos returns 0, and the
				// target is then the offset itself.
				seekTo(getCurrentPos() + ms);
			}
		}).start();
	}


	private void initViews() {
		positionText = (TextView) findViewById(R.id.position_text);
		backButton = (ImageButton) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		pauseButton = (ImageButton) findViewById(R.id.pause);
		pauseButton.setOnClickListener(this);

		playButton = (ImageButton) findViewById(R.id.play);
		playButton.setOnClickListener(this);

		// formatTime depends on these two objects, so it can't be called before initViews has run.
		timeBuilder = new StringBuilder();
		timeFormatter = new Formatter(timeBuilder, Locale.getDefault());

		rewindButton = (ImageButton) findViewById(R.id.rew);
		rewindButton.setOnClickListener(this);

		forwardButton = (ImageButton) findViewById(R.id.ffwd);
		forwardButton.setOnClickListener(this);

		prevButton = (ImageButton) findViewById(R.id.prev);
		prevButton.setOnClickListener(this);

		nextButton = (ImageButton) findViewById(R.id.next);
		nextButton.setOnClickListener(this);

		musicList = (ListView) findViewById(R.id.listmusic);
		
		loopOneButton= (ImageButton) findViewById(R.id.music_loop_one);
		loopOneButton.setOnClickListener(this);
		
		loopButton = (ImageButton) findViewById(R.id.music_loop);
		loopButton.setOnClickListener(this);

		randomButton= (ImageButton) findViewById(R.id.music_random);
		randomButton.setOnClickListener(this);

		musicList.setOnItemClickListener(this);
		volumeSeekBar = (SeekBar) findViewById(R.id.volumn_progress);
		volumeSeekBar.setProgress(0);

		progressSeekBar = (SeekBar) findViewById(R.id.mediacontroller_progress);
		progressSeekBar.setProgress(0);
		handler.sendEmptyMessageDelayed(1, 1000);
		volumeSeekBar.setOnSeekBarChangeListener(new VolumeSeekListener(this));
		progressSeekBar.setOnSeekBarChangeListener(new ProgressSeekListener(this));
		// The drain worker is created with this activity and started once per onCreate. Handler
		// messages 1 and 2 are each queued one second out.
		workerThread = new Thread(new SocketDrainTask(this));
		workerThread.start();
		handler.sendEmptyMessageDelayed(2, 1000);
	}

	final void setVolume(final int volume) {

		sendCommand("MediaControl\r\nsetVolume " + volume + "\r\n\r\n");

	}

	/**
	 * Returns 23 when there is no socket, when the reply has no "version:<digits>", or when the
	 * exchange fails. The reply must arrive in one read of at most 1024 bytes.
	 */
	final int getServerVersion() {
		int serverVersion = 23;

		if (app.getSocket() != null) {
			try {
				app.getSocket().getOutputStream().write("serverinfo\r\nserverinfo \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte buffer[] = new byte[1024];
				int readBytes = app.getSocket().getInputStream().read(buffer);

				String retValue = new String(buffer, 0, readBytes);
				// Only the first match counts, so a reply that contains "version:31" anywhere
				// yields 31.
				Pattern pattern = Pattern.compile("version:(\\d+)");

				Matcher matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					serverVersion = Integer.valueOf(matcher.group(1));
				}
			} catch (Exception e) {
			}
		}

		return serverVersion;
	}

	final int getCurrentPos() {

		int currentPos = 0;
		// The whole reply, at most 10 bytes, must be a bare integer such as "65000". Any other
		// character, such as a trailing CRLF, makes Integer.valueOf throw, and 0 is returned, the
		// same as when there is no socket.
		if (app.getSocket() != null) {

			try {

				app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentPos \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte buffer[] = new byte[10];
				int readBytes = app.getSocket().getInputStream().read(buffer);

				String retValue = new String(buffer, 0, readBytes);
				currentPos = Integer.valueOf(retValue);
			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		return currentPos;
	}

	final int getCurrentPosition() {
		int currentPos = 0;
		// One reply may also carry volume and duration. Each part that is present updates its
		// shared fields and posts its handler message: 1 for volume, 2 for duration. The parts are
		// searched for independently, so their order in the reply does not matter.
		if (app.getSocket() != null) {

			try {
				app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentPosition \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte buffer[] = new byte[512];
				int readBytes = app.getSocket().getInputStream().read(buffer);

				String retValue = new String(buffer, 0, readBytes);

				// A sign is allowed, so "CurrentPosition:-1" returns -1.
				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					currentPos = Integer.valueOf(matcher.group(1));
				}

				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					volumeLevel = Integer.valueOf(matcher.group(1));
					volumeMax   = Integer.valueOf(matcher.group(2));
					handler.sendEmptyMessage(1);
				}

				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					handler.sendEmptyMessage(2);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return currentPos;
	}

	final int getDuration() {
		// Uses the same bare-integer reply as getCurrentPos: the reply must be digits only within
		// 10 bytes, otherwise 0 is returned. The local variable shadows the duration field, which
		// this method leaves unchanged.
		int duration = 0;
		if (app.getSocket() != null) {

			try {

				app.getSocket().getOutputStream().write("MediaControl\r\ngetDuration \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte buffer[] = new byte[10];
				int readBytes = app.getSocket().getInputStream().read(buffer);

				String retValue = new String(buffer, 0, readBytes);
				duration = Integer.valueOf(retValue);
			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		return duration;
	}

	final int getMediaDuration() {
		// The local variable shadows the duration field, so a "MediaDuration:" value is only
		// returned and no message 2 is posted. Position and volume in the same reply do update
		// their fields and post messages 0 and 1.
		int duration = 0;
		if (app.getSocket() != null) {

			try {
				app.getSocket().getOutputStream().write("MediaControl\r\ngetMediaDuration \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte buffer[] = new byte[1024];
				int readBytes = app.getSocket().getInputStream().read(buffer);

				String retValue = new String(buffer, 0, readBytes);

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					currentPosition = Integer.valueOf(matcher.group(1));
					handler.sendEmptyMessage(0);
				}

				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					volumeLevel = Integer.valueOf(matcher.group(1));
					volumeMax   = Integer.valueOf(matcher.group(2));
					handler.sendEmptyMessage(1);
				}

				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
				}

			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		return duration;
	}


	private void toggleLoopMode() {

		// Cycles 1 → 2 → 0 → 1, that is repeat all, random, repeat one. All three loop buttons
		// call this, so each press moves one step whichever of them was pressed.
		loopMode++;
		if (loopMode > 2)
			loopMode = 0;
 
		switch (loopMode) {
		case 0:
			randomButton.setImageResource(R.drawable.button_random_off);
		    loopButton.setImageResource(R.drawable.button_single_on);
			Toast.makeText(this, getResources().getString(R.string.keep), Toast.LENGTH_SHORT).show();

			break;
		case 1:


			loopButton.setImageResource(R.drawable.button_order_on);
			Toast.makeText(this, getResources().getString(R.string.goon), Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(this, getResources().getString(R.string.random), Toast.LENGTH_SHORT).show();
			loopButton.setImageResource(R.drawable.button_order_off);
			randomButton.setImageResource(R.drawable.button_random_on);
			break;
		}
	}

	final void playNext() {
		// With 5 files in repeat-all mode, index 4 wraps to 0 and index 2 moves to 3. Random mode
		// picks from 0 to size - 1 and may pick the current index again.
		int playIndex = currentIndex;
		if (loopMode == 0) {
			playIndex = currentIndex;
		} else if (loopMode == 2) {
			Random rand = new Random();
			playIndex = rand.nextInt(fileAdapter.files.size());
		} else if (currentIndex == fileAdapter.files.size() - 1) {
			playIndex = 0;
		} else if (currentIndex < fileAdapter.files.size() - 1
				&& currentIndex >= 0) {
			playIndex = currentIndex + 1;
		}

		currentIndex = playIndex;
		File item = (File) fileAdapter.getItem(currentIndex);
		playFile(item);

		titleView.setText(item.getName());

		fileAdapter.notifyDataSetChanged();

		mediaOpened = true;
	}

	final void playPrevious() {
		int playIndex = currentIndex;
		// Unlike playNext, repeat-one returns without resending the file, and repeat-all does not
		// wrap: index 3 moves to 2, but index 0 shows the firstplay toast and stays where it is.
		if (loopMode == 0) {
			return;
		} else if (loopMode == 2) {
			Random rand = new Random();
			playIndex = rand.nextInt(fileAdapter.files.size());
		} else if (currentIndex <= fileAdapter.files.size() - 1
				&& currentIndex >= 1) {
			playIndex = currentIndex - 1;
		} else {
			Toast.makeText(this, getResources().getString(R.string.firstplay), Toast.LENGTH_SHORT).show();
			return;
		}

		currentIndex = playIndex;
		File item = (File) fileAdapter.getItem(currentIndex);
		playFile(item);

		titleView.setText(item.getName());

		fileAdapter.notifyDataSetChanged();

		mediaOpened = true;

	}

	private Thread	workerThread;

	volatile boolean finishing;

	ContextApp app;

	// Reads and discards pending socket data until a read fails, times out or meets the end.
	void drainSocket() {

		// A timeout throws SocketTimeoutException, which is an IOException, so it ends the loop.
		// The 500 ms timeout stays set on the shared socket after this returns, so later query
		// reads on it also give up after 500 ms.
		if (app.getSocket() != null) {
			byte buffer[] = new byte[1024];
			int readBytes = 0;
			try {
				while (readBytes >= 0) {
					app.getSocket().setSoTimeout(500);
					readBytes = app.getSocket().getInputStream().read(buffer);
				}
			} catch (IOException e1) {
			}
		}
	}

	public void sendKeyEvent(int keyCode) {
		sendCommand("KEYEVENT\r\n" + keyCode + "\r\n\r\n");
	}

	public String getVolume() {

			// Returns the raw reply of at most 10 bytes, unparsed. "0/0" is kept when there is no
			// socket or the read fails, including an end-of-stream read of -1, which makes the
			// String constructor throw.
			String retValue = "0/0";
			if (null != app.getSocket()) {
				try {
					app.getSocket().getOutputStream().write("MediaControl\r\ngetVolume \r\n\r\n".getBytes());
					app.getSocket().getOutputStream().flush();
					byte buffer[] = new byte[10];
					int readBytes = app.getSocket().getInputStream().read(buffer);

					retValue = new String(buffer, 0, readBytes);
				} catch (Exception e) {

					e.printStackTrace();

				}
			}

			return retValue;
		}

	public String getCurrentVolume() {

		// Position (message 0) and duration (message 2) in the reply update the shared fields. The
		// volume part is returned as "level/max", e.g. "CurrentVolume:7/15" gives "7/15". With no
		// volume match, the whole raw reply is returned rather than "0/0".
		String retValue = "0/0";
		if (app.getSocket() != null) {

			try {

				app.getSocket().getOutputStream().write("MediaControl\r\ngetCurrentVolume \r\n\r\n".getBytes());
				app.getSocket().getOutputStream().flush();
				byte buffer[] = new byte[1024];
				int readBytes = app.getSocket().getInputStream().read(buffer);

				retValue = new String(buffer, 0, readBytes);

				Pattern pattern = Pattern.compile("CurrentPosition:(-?\\d+)");
				Matcher matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					currentPosition = Integer.valueOf(matcher.group(1));
					handler.sendEmptyMessage(0);
				}

				pattern = Pattern.compile("MediaDuration:(\\d+)");
				matcher = pattern.matcher(retValue);
				if (matcher.find()) {
					duration = Integer.valueOf(matcher.group(1));
					handler.sendEmptyMessage(2);
				}

				pattern = Pattern.compile("CurrentVolume:(\\d+)/(\\d+)");
				matcher = pattern.matcher(retValue);

				if (matcher.find()) {
					retValue = matcher.group(0).replace("CurrentVolume:", "");
				}
			} catch (Exception e) {

				e.printStackTrace();

			}

		}

		return retValue;
	
	}

	@Override
	public void finish() {

		try {
			// Any exception from releasing the lock is ignored, so finish() carries on even if the
			// lock is not held.
			wifiLock.release();

		} catch (Exception e) {

		}

		// The finish control is sent twice, with finishing set between the two sends and a 200 ms
		// sleep that blocks the calling thread. That thread is the UI thread when finish() is
		// reached from the back button.
		sendMediaControl("finish");

		finishing = true;
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {

			e.printStackTrace();
		}

		sendMediaControl("finish");
		super.finish();
		// The socket is closed only after super.finish(), and only when the opener asked for it
		// through "needCloseSocket".
		if (closeSocketOnFinish && null != app.getSocket()) {
			try {
				app.getSocket().getInputStream().close();
				app.getSocket().getOutputStream().close();
				app.getSocket().close();
			} catch (IOException e) {

				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onClick(View v) {
		// When RecentCallGate.isRecentCall() is true, the click is dropped before lastClickTime is
		// updated.
		if(RecentCallGate.isRecentCall()){
			return;
		}
		
		switch (v.getId()) {

		case R.id.next:
			// lastClickTime is updated after every click, including dropped and loop clicks, so a
			// tap counts only if 500 ms have passed since the last tap on any button. Taps at 0,
			// 300 and 700 ms act only on the first, because 700 - 300 = 400.
			if(System.currentTimeMillis()-lastClickTime>500)
			playNext();
			break;
		case R.id.prev:
			if(System.currentTimeMillis()-lastClickTime>500)
			playPrevious();
			break;
		case R.id.music_loop:
			toggleLoopMode();
			break;
		case R.id.music_random:
			toggleLoopMode();
			break;
		case R.id.music_loop_one:
			toggleLoopMode();
			break;
		case R.id.play:
			if(System.currentTimeMillis()-lastClickTime>500){
			sendMediaControl("play");
			playButton.setVisibility(View.GONE);
			pauseButton.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.pause:
			if(System.currentTimeMillis()-lastClickTime>500){
			sendMediaControl("pause");
			playButton.setVisibility(View.VISIBLE);
			pauseButton.setVisibility(View.GONE);
			}
			break;
		case R.id.back:
			finish();
			break;
		case R.id.ffwd:
			if(System.currentTimeMillis()-lastClickTime>500){
			seekBy(5000);
			}
			break;
		case R.id.rew:
			if(System.currentTimeMillis()-lastClickTime>500){
			seekBy(-5000);
			}
			break;

		}
		lastClickTime=System.currentTimeMillis();

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		WifiManager wifiManager = (WifiManager) this.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// The Wi-Fi lock is held for the life of this screen and released in finish() or onDestroy().
		wifiLock=wifiManager.createWifiLock("remote player");
		wifiLock.acquire();

		setContentView(R.layout.remoteplayer);
		app=(ContextApp) getApplication();
		File selected = app.getCurrentFile();
		closeSocketOnFinish = getIntent().getBooleanExtra("needCloseSocket",
				false);
		hasMedia = getIntent().getBooleanExtra("hasmedia", false);
		musicPosition = getIntent().getIntExtra("musicPosition", 0);
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// The volume-key step comes from the local stream's maximum: 15 gives 15/30 = 0, so the
		// step is 30/15 = 2; 100 gives 100/30 = 3 > 1, so the step is 1; 30 gives 1 either way.
		volumeStep = maxVolume / 30 > 1 ? 1 : 30 / maxVolume;
		titleView = (TextView) findViewById(R.id.musictitle);
		if (null != selected)
			titleView.setText(selected.getName());

		// initViews needs the layout set above. It runs before the audio and video checks below,
		// which change its views' visibility.
		initViews();
		// The playlist adapter is created only when the selected file's MIME type contains
		// "audio"; otherwise fileAdapter stays null. For "video", the list and the prev, next and
		// loop buttons are hidden.
		if (null != selected
				&& UrlEncoder.getMimeType(selected.getName()).contains("audio")) {
			fileAdapter = new FileListAdapter(this, this);
			musicList.setAdapter(fileAdapter);

			if (hasMedia)
				musicList.setSelection(musicPosition);
			// currentIndex comes from the adapter's indexOf, so playNext and playPrevious step
			// from the file that was opened.
			currentIndex = fileAdapter.indexOf(selected);
		}
		if (null != selected
				&& UrlEncoder.getMimeType(selected.getName()).contains("video")) {
			prevButton.setVisibility(View.GONE);
			nextButton.setVisibility(View.GONE);
			loopButton.setVisibility(View.GONE);
			loopOneButton.setVisibility(View.GONE);
			randomButton.setVisibility(View.GONE);
			musicList.setVisibility(View.GONE);
		}

	}

	@Override
	protected void onDestroy() {
		// Destroyed without finish(), as on rotation: the worker stops and the lock goes.
		finishing = true;
		// isHeld guards the release, because finish() may already have released the lock before
		// the activity is destroyed.
		if (wifiLock.isHeld()) {
			wifiLock.release();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {

		// currentIndex is set to the tapped row before the adapter is told to redraw. List taps
		// are not debounced the way the buttons in onClick are.
		currentIndex = position;
		File item = (File) fileAdapter.getItem(position);

		fileAdapter.notifyDataSetChanged();

		playFile(item);

		titleView.setText(item.getName());

		mediaOpened = true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;

		// Volume keys are consumed here. volumeLevel moves by volumeStep and is clamped to
		// 0..volumeMax for the seek bar, e.g. 14 + 2 with a max of 15 gives 15, and the key is
		// forwarded as a KEYEVENT command.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			volumeLevel = volumeLevel - volumeStep;
			if (volumeLevel <= 0)
				volumeLevel = 0;
			volumeSeekBar.setProgress(volumeLevel);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_DOWN);
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			volumeLevel = volumeLevel + volumeStep;
			if (volumeLevel > volumeMax)
				volumeLevel = volumeMax;
			volumeSeekBar.setProgress(volumeLevel);
			sendKeyEvent(KeyEvent.KEYCODE_VOLUME_UP);
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
