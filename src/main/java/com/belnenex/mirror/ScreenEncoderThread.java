/*
 * Mirrors the screen to a remote peer over TCP. On its own thread it connects to the session's
 * host and port, feeds an H.264 encoder from a virtual display drawn onto the encoder's input
 * surface, and writes each encoded buffer behind a header. startAndWait blocks until run sets
 * running. stopEncoding sets stopRequested, closes the socket and waits until run's finally clears
 * the flag. The codec is built or rebuilt on this thread only when session.restartRequested is
 * set. Encoded data passes through the session's shared timestampBuffer, headerBuffer and
 * frameBuffer, and send failures are reported through session.errorCode.
 */
package com.belnenex.mirror;

import android.annotation.SuppressLint;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.ecloud.escreen.util.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * 投屏数据编码，并发送至对端。
 */
class ScreenEncoderThread extends Thread {
    final MirrorSession session;
    private MediaCodec encoder;
    private Surface inputSurface;
    /**
     * Reused for every dequeueOutputBuffer call. It is only valid until the matching
     * releaseOutputBuffer.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Set by run and read by other threads. startAndWait waits for it to become true, and
     * stopEncoding returns early while it is false.
     */
    private volatile boolean running;
    /**
     * Set by stopEncoding and cleared at the end of run's finally. stopEncoding spins on this
     * flag, so it doubles as the "cleanup finished" signal.
     */
    private volatile boolean stopRequested;
    private Socket socket;
    /**
     * 10000 µs, so each dequeueOutputBuffer poll waits at most 10 ms.
     */
    private final long timeoutUs;

    @SuppressLint("NewApi")
    public ScreenEncoderThread(MirrorSession session) {
        this.session = session;
        timeoutUs = 10000L;
    }

    /**
     * An interrupt is printed and swallowed, so callers keep polling.
     */
    private void sleepMs(long milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 向对端发送编码后的数据。
     *
     * @param b    数据
     * @param len  发送的数据长度
     * @param type 帧类型
     * @param pts  显示时间
     * @return 发送成功返回true，发送失败返回false。
     */
    private boolean sendFrame(byte[] b, int len, short type, long pts) {
        boolean success = true;

        // create the timestamp
        session.timestampBuffer.rewind();
        Timestamp.fromMillis(pts).writeTo(session.timestampBuffer, 0);

        // write the header
        session.headerBuffer.rewind();
        session.headerBuffer.position(0);
        // Header layout: int payload length, short frame type, short 0, then the timestamp bytes.
        // The whole backing array is sent, so headerBuffer must be sized exactly to this layout.
        session.headerBuffer.putInt(len);
        session.headerBuffer.putShort(type);
        session.headerBuffer.putShort((short) 0);
        session.headerBuffer.put(session.timestampBuffer);

        try {
            socket.getOutputStream().write(session.headerBuffer.array());
            // A zero length sends the header alone.
            if (len > 0) {
                socket.getOutputStream().write(b, 0, len);
            }
            socket.getOutputStream().flush();
        } catch (Exception e) {
            Log.d("belnenex", "send h264 failed");
            success = false;
        }

        return success;
    }

    /**
     * The field is nulled only when close() succeeds. Both stopEncoding() and run() call this, so
     * it is synchronized: the second caller finds the field already null.
     */
    private synchronized void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
                socket = null;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 连接电视端，建立socket链接。
     *
     * @return 链接成功返回true，链接失败返回false。
     */
    private boolean connectSocket() {
        try {
            socket = new Socket();
            InetAddress address = InetAddress.getByName(session.host);
            // Gives up after 5000 ms if the peer does not accept.
            socket.connect(new InetSocketAddress(address, session.port), 5000);

            /* TODO 这两个值是否需要调小，在更差的网络下是否能使用？ */
            socket.setTcpNoDelay(true);
            // The value is written to the socket as its IP traffic class.
            socket.setTrafficClass(0x08 | 0x80);
            // The 3000 ms timeout applies only to reads from this socket.
            socket.setSoTimeout(3000);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Polls every 50 ms until run sets running. run's finally keeps running true for at least
     * about 100 ms, so this poll sees it even when run fails at once.
     */
    public void startAndWait() {
        start();
        while (true) {
            if (!running) {
                sleepMs(50);
            } else {
                break;
            }
        }
    }

    @SuppressLint("NewApi")
    protected void sendOutputBuffer(MediaCodec.BufferInfo bufferInfo, ByteBuffer buffer) {
        int ret;

        // The buffer only ever grows. For example, a 12000-byte frame after 8000-byte frames
        // replaces it, and later smaller frames reuse it.
        if (session.frameBuffer.length < bufferInfo.size) {
            session.frameBuffer = new byte[bufferInfo.size];
        }

        // Narrows the buffer to the encoder's reported range so that only the payload is copied.
        buffer.position(bufferInfo.offset);
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        buffer.get(session.frameBuffer, 0, bufferInfo.size);

        // Converts microseconds to milliseconds, for example 33366 µs to 33 ms.
        long pts = bufferInfo.presentationTimeUs / 1000;
        boolean codecConfig = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == MediaCodec.BUFFER_FLAG_CODEC_CONFIG;

        // Codec-config buffers (the H.264 parameter sets) are tagged 0x0100, and every other frame
        // is tagged 0x0101.
        if (codecConfig) {
            ret = sendFrame(session.frameBuffer, bufferInfo.size, (short) 0x0100, pts) ? 0 : -1;
        } else {
            ret = sendFrame(session.frameBuffer, bufferInfo.size, (short) 0x0101, pts) ? 0 : -1;
        }

        if (ret == -1) {
            // This code is only recorded on the session. The drain loop keeps running after a
            // failed send.
            session.errorCode = 259;
        }
    }

    /**
     * 移除虚拟显示。
     *
     * @param surface 无用的。
     */
    protected void releaseVirtualDisplay(Surface surface) {
        if (session.virtualDisplay != null) {
            session.virtualDisplay.release();
            session.virtualDisplay = null;
            Logger.debug("destroy virtualDisplay");
        }
    }

    /**
     * 创建虚拟显示。
     *
     * @param surface 用于创建VirtualDisplay。
     * @param width   传入MediaCodec的分辨率的宽。
     * @param height  传入MediaCodec的分辨率的高。
     * @param density 屏幕密度。
     */
    protected void attachVirtualDisplay(Surface surface, int width, int height, int density) {
        // If the display state is not ready, no virtual display is created. The encoder then gets
        // no input, and draining only times out.
        if (session.displayState.isReady()) {
            // AUTO_MIRROR makes the virtual display show the default display's contents on the
            // encoder surface.
            session.virtualDisplay = DisplayManagerHolder.getInstance().getMediaProjection().createVirtualDisplay("belnenex mirror", width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            Logger.debug("create virtualDisplay");
        } else {
            Logger.debug("onSurfaceCreated failed");
        }
    }

    public void stopEncoding() {
        // A thread that is not running, or whose run has already finished, is not waited on.
        if (!running) {
            return;
        }

        stopRequested = true;

        // Closing the socket first makes a blocked write in sendFrame fail, so the drain loop can
        // reach its stop checks.
        closeSocket();
        // Ends only when run's finally sets stopRequested back to false, after the codec and
        // socket are released.
        while (true) {
            if (stopRequested) {
                sleepMs(50);
            } else {
                break;
            }
        }

        running = false;
    }

    @SuppressLint("NewApi")
    void drainEncoder() {
        // With surface input, this asks the encoder to finish and emit an end-of-stream buffer,
        // which the loops below watch for.
        if (stopRequested) {
            encoder.signalEndOfInputStream();
        }

        // Before Lollipop, output buffers come from an array that must be re-fetched when the
        // codec reports it changed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ByteBuffer[] outputBuffers = encoder.getOutputBuffers();
            // Exits on the end-of-stream buffer, or on an empty poll once a stop is requested.
            // Format-change results are ignored.
            while (true) {
                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // A timed-out poll ends the loop only while stopping. Otherwise it keeps
                    // waiting for output.
                    if (!running || stopRequested) {
                        break;
                    }
                } else if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = encoder.getOutputBuffers();
                } else if (outputIndex >= 0) {
                    ByteBuffer encodedBuffer = outputBuffers[outputIndex];
                    encodedBuffer.position(bufferInfo.offset);
                    encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);

                    boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                    if (!endOfStream) {
                        sendOutputBuffer(bufferInfo, encodedBuffer);
                    }
                    // Released after sendOutputBuffer has copied the data out, because the codec
                    // may reuse the buffer afterwards.
                    encoder.releaseOutputBuffer(outputIndex, false);
                    if (endOfStream) {
                        break;
                    }
                }
            }
        } else {
            while (true) {
                int outputIndex = encoder.dequeueOutputBuffer(bufferInfo, timeoutUs);
                if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // Returning on a timed-out poll lets run rebuild the codec or stop. In normal
                    // streaming the loop stays here.
                    if (stopRequested || session.restartRequested) {
                        return;
                    }
                } else if (outputIndex >= 0) {
                    ByteBuffer encodedBuffer = encoder.getOutputBuffer(outputIndex);
                    if (encodedBuffer != null) {
                        boolean endOfStream = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;

                        if (!endOfStream) {
                            sendOutputBuffer(bufferInfo, encodedBuffer);
                        }
                        encoder.releaseOutputBuffer(outputIndex, false);
                        // We get the EOS flag, break loop
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            break;
                        }
                    }
                }

                // Called after every poll that does not end the loop, including timed-out ones.
                session.onDrainLoop();
            }
        }
    }

    @SuppressLint("NewApi")
    void releaseCodec() {
        try {
            // The virtual display is released before the codec stops, so nothing keeps drawing
            // into the surface being torn down.
            releaseVirtualDisplay(inputSurface);
            if (encoder != null) {
                encoder.stop();
                encoder.release();
            }
            if (inputSurface != null) {
                inputSurface.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 配置MediaCodec。
     */
    @SuppressLint("NewApi")
    void configureEncoder() {
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", session.width, session.height);

        // 输入来自Surface
        int colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface;
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);

        // 码率
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);

        // 帧率
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);

        // 关键帧间隔时间 单位是秒
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 10);

        // 编码档次
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);

        // 编码级别
        format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel31);

        // 创建MediaCodec
        try {
            encoder = MediaCodec.createEncoderByType("video/avc");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // createInputSurface may only be called after configure and before start, so this order is
        // required.
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        inputSurface = encoder.createInputSurface();
        // The virtual display is bound to the input surface before the codec starts producing
        // output.
        attachVirtualDisplay(inputSurface, session.width, session.height, session.density);
        encoder.start();
    }

    @Override
    public void run() {
        long start = System.currentTimeMillis();
        boolean success;
        // Set before connecting so that startAndWait returns even while the connection is pending
        // or failing.
        running = true;
        try {
            success = connectSocket();
            if (success) {
                if (session.callback != null) {
                    // Status 0 reports a connected socket. Status 256 below reports a failed
                    // connection.
                    session.callback.onStatusChanged(0);
                }
                // 需要时在编码线程内重建编码器，然后继续取出编码数据。
                while (running && !stopRequested) {
                    // The encoder is created only here, so the first setup needs restartRequested
                    // to be true.
                    if (session.restartRequested) {
                        releaseCodec();
                        configureEncoder();
                        session.restartRequested = false;
                    }
                    drainEncoder();
                }
                // Runs once more after the loop. With stopRequested set, it signals end of stream
                // and sends any output still queued.
                drainEncoder();
            } else if (session.callback != null) {
                session.callback.onStatusChanged(256);
            }
        } catch (Exception e) {
            Logger.debug("encode error");
        } finally {
            // Makes a run that ends within 100 ms last at least that long, so startAndWait can
            // observe running.
            if (System.currentTimeMillis() - start <= 100L) {
                sleepMs(100);
            }

            releaseCodec();
            closeSocket();

            // Cleared only after cleanup, which releases stopEncoding's wait loop.
            stopRequested = false;
            running = false;
        }
    }
}
