/*
 * Keeps a gallery of phone images in step with the box: selecting an image posts message 3 to the
 * main-thread ImageControlHandler, and play starts a SlideShow thread running AutoPlayRunnable. A
 * separate thread running StatusPollRunnable starts with the screen. Volatile flags and the shared
 * PlayState carry state between these threads. finish() raises the closing flags and closes the
 * command socket only when the caller asked.
 */
package com.belnenex.droidbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belnenex.droidbox.tvremote.RemoteSender;
import com.belnenex.util.MsgPassService;
import com.ecloud.escreen.util.ImageLoader;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.Socket;

/**
 * Remote image viewer: a gallery of images on the phone; the one shown is also shown on the box.
 * Play runs a slide show on both, and the box's status is polled once a second.
 */
@SuppressLint("HandlerLeak")
public class ImageControl extends Activity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, ScaleListener {

    /**
     * Set by play, and cleared by stop, by a zoom or pan during a show, and by finish.
     */
    volatile boolean autoPlaying;
    final PlayState playState = new PlayState();
    volatile boolean paused;
    volatile boolean finished;
    Handler handler = new ImageControlHandler(this);
    ImageGalleryAdapter galleryAdapter;
    volatile int currentIndex;
    volatile String playingStatus;
    TextView titleView;
    ImageButton stopButton;
    ImageButton playButton;
    String previousPath = "";
    String nextPath = "";
    ContextApp app;
    boolean fromMainList;
    boolean browseFolder;
    ImageLoader imageCache;
    WeakReference bitmapRef;
    boolean watchRemote;
    volatile boolean remotePlaying;
    MyGallery gallery;
    /**
     * Comes from the "needCloseSocket" extra; only then does finish() close the app-wide command
     * socket.
     */
    private boolean needCloseSocket;
    /**
     * Set by each play. The stop paths reach it only after a play, since the stop button starts
     * hidden and gestures check autoPlaying first.
     */
    private Thread slideShow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_control);
        app = (ContextApp) getApplication();
        imageCache = ImageLoader.getInstance();
        fromMainList = getIntent().getBooleanExtra("hasmedia", false);
        needCloseSocket = getIntent().getBooleanExtra("needCloseSocket", false);

        titleView = (TextView) findViewById(R.id.image_title);
        playButton = (ImageButton) findViewById(R.id.image_play);
        playButton.setOnClickListener(this);
        stopButton = (ImageButton) findViewById(R.id.image_stop);
        stopButton.setOnClickListener(this);
        stopButton.setVisibility(View.GONE);
        findViewById(R.id.image_back).setOnClickListener(this);

        galleryAdapter = new ImageGalleryAdapter(this, this);
        gallery = (MyGallery) findViewById(R.id.image_gallery);
        gallery.setAdapter(galleryAdapter);
        gallery.setScaleOrTranslateListener(this);
        // currentIndex is set before the selection and before the listener, so the first
        // onItemSelected callback matches it and returns early.
        currentIndex = galleryAdapter.indexOf(app.getCurrentFile());
        gallery.setSelection(currentIndex);
        gallery.setOnItemSelectedListener(this);
        // Message 3 is posted only when the gallery has images; each new selection posts it again.
        if (galleryAdapter.getCount() > 0) {
            handler.sendEmptyMessage(3);
        }
        new Thread(new StatusPollRunnable(this), "ImageStatus").start();
    }

    /** Shows the image on the box, as RemoteSender.sendFile does for any file. */
    void showImage(File file) {
        // Recording the file app-wide first keeps ContextApp.getCurrentFile in step with what the
        // box was sent.
        app.setCurrentFile(file);
        new RemoteSender(app).sendFile(file);
    }

    void sendMediaControl(String command) {
        Intent intent = new Intent(this, MsgPassService.class);
        // Frames a command as a "MediaControl" line, then the command plus a space, then a blank
        // line. For example, "stop" becomes "MediaControl\r\nstop \r\n\r\n". The command goes
        // through MsgPassService rather than the socket.
        intent.putExtra("command", "MediaControl\r\n" + command + " \r\n\r\n");
        startService(intent);
    }

    /** The box's status: the image it shows, ending in "$" while its slide show plays. */
    String getPlayingStatus() throws IOException {
        Socket socket = app.getSocket();
        // With no connection, the result is null rather than an error.
        if (socket == null) {
            return null;
        }
        // Locking on the socket keeps this request and its reply from interleaving with other code
        // that locks the same socket.
        synchronized (socket) {
            socket.getOutputStream().write("MediaControl\r\ngetPlayingStatus \r\n\r\n".getBytes());
            socket.getOutputStream().flush();
            byte[] buffer = new byte[512];
            // A single read of up to 512 bytes is taken as the whole reply; end of stream gives
            // null.
            int read = socket.getInputStream().read(buffer);
            return read > 0 ? new String(buffer, 0, read).trim() : null;
        }
    }

    private void startSlideShow() {
        autoPlaying = true;
        paused = false;
        playButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        slideShow = new Thread(new AutoPlayRunnable(this), "SlideShow");
        slideShow.start();
    }

    private void stopSlideShow() {
        autoPlaying = false;
        // Ends the loop now rather than after its 5 s sleep, so a quick play runs only one.
        slideShow.interrupt();
        sendMediaControl("stop");
        handler.sendEmptyMessage(1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.image_play:
            startSlideShow();
            break;
        case R.id.image_stop:
            stopSlideShow();
            break;
        case R.id.image_back:
            finish();
            break;
        default:
            break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Choosing the image already shown, including the selection made in onCreate, does
        // nothing.
        if (position == currentIndex) {
            return;
        }
        currentIndex = position;
        // Records the move in PlayState, which is shared with the worker threads.
        playState.positionChanged = true;
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    /** Zooming or panning stops a slide show; a long press offers the box's themes. */
    @Override
    public void onScaleOrTranslate(int what) {
        // 3 is a long press; any other gesture ends a running show and is otherwise ignored.
        if (what == 3) {
            new AlertDialog.Builder(this).setTitle(R.string.tips).setMessage(R.string.theme)
                    .setPositiveButton(R.string.yes, new ThemeDialogListener(this))
                    .setNegativeButton(R.string.cancel, new CancelDialogListener(this)).create().show();
        } else if (autoPlaying) {
            stopSlideShow();
        }
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();
    }

    @Override
    protected void onResume() {
        paused = false;
        super.onResume();
    }

    @Override
    public void finish() {
        // The flags are raised before anything else. The socket is closed only when
        // "needCloseSocket" was passed, since it is the app-wide one held by ContextApp.
        finished = true;
        autoPlaying = false;
        playState.closed = true;
        super.finish();
        Socket socket = app.getSocket();
        if (needCloseSocket && socket != null) {
            try {
                // The streams are closed before the socket; an IOException stops the sequence and
                // is only logged.
                socket.getInputStream().close();
                socket.getOutputStream().close();
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
