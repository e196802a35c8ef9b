// TvBox: a stand-in for the TV box (a device these machines lack), for runs and tests of the
// DroidBox app. It answers LAN discovery (UDP 48689), the text command channel (TCP 2012), the
// screen-mirror stream (TCP 51030) and sensor packets (UDP 12305). It prints one line per message
// it receives and keeps what arrived in public fields, so tests can check them in-process.
//
// Run:  java stubs/TvBox.java [bindHost]     (default 127.0.0.2, or -Dtvbox.host=..., -Dtvbox.name=...)

package stubs;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class TvBox {
    public static final String DEFAULT_HOST = "127.0.0.2";
    public static final int DISCOVERY_PORT = 48689, COMMAND_PORT = 2012, SPEAKER_PORT = 25123,
            MIRROR_PORT = 51030, SENSOR_PORT = 12305, MAX_VOLUME = 15;

    // Settings: change before start() (or any time; they are read when answering).
    public final String host;
    public volatile String name = "TvBox";
    public volatile String features = "mirror,sensor,image,media";
    public volatile int version = 30;
    public volatile String serial; // hex digits after "sn=0x"; defaults to the bind address

    // What arrived. Lists are synchronized; lock the list while iterating it.
    public final List<String> received = Collections.synchronizedList(new ArrayList<>()); // "section body"
    public final List<Integer> keyCodes = Collections.synchronizedList(new ArrayList<>());
    public final List<byte[]> sensorPackets = Collections.synchronizedList(new ArrayList<>());
    public final List<Integer> sensorRequests = Collections.synchronizedList(new ArrayList<>());
    public volatile int discoveries, heartBeats, themeChanges, opens, sensorData;
    public volatile int lastWebPort = -1, lastKeyCode = -1;
    public volatile String lastPeer, lastLink, lastOpenedPath, lastOpenedMime;
    public volatile long lastOpenedBytes = -1; // -1 when the last fetch failed
    public volatile int mirrorFrames, lastFrameType = -1, lastFrameLength = -1;
    public volatile long lastFrameTimestamp = -1; // raw 8 bytes: seconds << 32 | binary fraction

    // Player state, guarded by this. Position = posBase (+ time since posBaseAt while playing).
    private boolean playing, closed = true, slideShow, imageMode;
    private long duration, posBase, posBaseAt;
    private int volume = MAX_VOLUME / 2, openSeq;
    private String currentImage;

    private final Object life = new Object(); // guards sockets, loops
    private final List<Closeable> sockets = new ArrayList<>();
    private final List<Thread> loops = new ArrayList<>();
    private volatile boolean running;

    public TvBox(String bindHost) {
        host = bindHost == null || bindHost.isEmpty() ? DEFAULT_HOST : bindHost;
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : InetAddress.getByName(host).getAddress()) sb.append(String.format("%02x", b));
            serial = sb.toString();
        } catch (IOException e) {
            serial = Integer.toHexString(host.hashCode());
        }
    }

    /** Binds all four ports on the host and starts serving. Throws if a port cannot be bound. */
    public void start() throws IOException {
        synchronized (life) {
            if (running) return;
            running = true;
            try {
                DatagramSocket discovery = udp(DISCOVERY_PORT), sensor = udp(SENSOR_PORT);
                ServerSocket command = tcp(COMMAND_PORT), mirror = tcp(MIRROR_PORT);
                loop("discovery", () -> discoveryLoop(discovery));
                loop("sensor", () -> sensorLoop(sensor));
                loop("command", () -> acceptLoop(command, this::commandConnection));
                loop("mirror", () -> acceptLoop(mirror, this::mirrorConnection));
            } catch (IOException e) {
                stop();
                throw e;
            }
        }
    }

    /** Closes every socket and waits briefly for the loops to end. Safe to call more than once. */
    public void stop() {
        List<Closeable> toClose;
        List<Thread> toJoin;
        synchronized (life) {
            running = false;
            toClose = new ArrayList<>(sockets);
            toJoin = new ArrayList<>(loops);
            sockets.clear();
            loops.clear();
        }
        for (Closeable c : toClose) closeQuietly(c);
        for (Thread t : toJoin) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public boolean isRunning() { return running; }

    // ---- read access to the player state ----
    public synchronized long positionMs() { return position(); }
    public synchronized long durationMs() { return duration; }
    public synchronized boolean isPlaying() { position(); return playing; }
    public synchronized boolean isClosed() { return closed; }
    public synchronized int volume() { return volume; }
    public synchronized String currentImage() { return currentImage; }
    public synchronized boolean isSlideShow() { return slideShow; }
    public synchronized String playingStatus() { return currentImage == null ? "none" : currentImage + (slideShow ? "$" : ""); }

    /** A mirror timestamp (32-bit seconds, 32-bit binary fraction) in ms, rounded. */
    public static long timestampMillis(long raw) {
        return (raw >>> 32) * 1000 + (((raw & 0xffffffffL) * 1000 + (1L << 31)) >>> 32);
    }

    /** Duration the box gives a media file of the given size: its byte count in ms, 1 s to 1 day. */
    public static long durationFor(long bytes) { return Math.max(1000, Math.min(bytes, 86_400_000L)); }

    // ---- sockets and threads ----
    private DatagramSocket udp(int port) throws IOException {
        DatagramSocket s = new DatagramSocket(null);
        track(s);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, port));
        return s;
    }

    private ServerSocket tcp(int port) throws IOException {
        ServerSocket s = new ServerSocket();
        track(s);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, port), 50);
        return s;
    }

    private void track(Closeable c) {
        synchronized (life) {
            if (running) sockets.add(c);
            else closeQuietly(c); // stop() already ran: close at once
        }
    }

    private void untrack(Closeable c) {
        synchronized (life) { sockets.remove(c); }
        closeQuietly(c);
    }

    private void loop(String what, Runnable r) {
        Thread t = daemon("tvbox-" + what, r);
        synchronized (life) { loops.add(t); }
    }

    private static Thread daemon(String threadName, Runnable r) {
        Thread t = new Thread(r, threadName);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(Closeable c) {
        try { c.close(); } catch (IOException ignored) { }
    }

    private void acceptLoop(ServerSocket server, Consumer<Socket> handler) {
        while (running) {
            try {
                Socket s = server.accept();
                track(s);
                daemon("tvbox-conn-" + server.getLocalPort(), () -> {
                    try { handler.accept(s); } finally { untrack(s); }
                });
            } catch (IOException e) {
                if (running) log("accept on " + server.getLocalPort() + " failed: " + e);
                return;
            }
        }
    }

    private static void log(String line) { System.out.println("tvbox: " + line); }

    private static long now() { return System.nanoTime() / 1_000_000; }

    private static long num(String s, long fallback) {
        try { return Long.parseLong(s.trim()); } catch (RuntimeException e) { return fallback; }
    }

    private static long clamp(long v, long lo, long hi) { return Math.max(lo, Math.min(v, hi)); }

    private static String hex(byte[] b, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(b.length, max); i++) sb.append(String.format("%02x", b[i]));
        return b.length > max ? sb + ".." : sb.toString();
    }

    // ---- 1. discovery (UDP) ----
    private void discoveryLoop(DatagramSocket s) {
        byte[] buf = new byte[1024];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (running) {
            try {
                p.setLength(buf.length);
                s.receive(p);
                int len = p.getLength();
                int n = len >= 16 ? ByteBuffer.wrap(buf, 12, 4).getInt() : -1;
                boolean ok = n > 0 && 20 + n <= len && "FindECloudBox".equals(new String(buf, 20, n, ISO_8859_1));
                if (!ok) {
                    log("discovery: ignored " + len + " bytes from " + p.getSocketAddress() + " " + hex(Arrays.copyOf(buf, len), 24));
                    continue;
                }
                synchronized (this) { discoveries++; }
                String reply = "ECloudBox:" + name + ":" + COMMAND_PORT + ":" + SPEAKER_PORT + ":" + version + ":sn=0x" + serial;
                log("discovery from " + p.getSocketAddress() + " -> " + reply);
                byte[] r = reply.getBytes(UTF_8);
                s.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
            } catch (IOException e) {
                if (running) log("discovery error: " + e);
                if (s.isClosed()) return;
            }
        }
    }

    // ---- 2. command channel (TCP): blocks "section\r\nbody\r\n\r\n" ----
    private void commandConnection(Socket s) {
        String peer = s.getInetAddress().getHostAddress();
        int[] webPort = {-1}; // this connection's web port, from auth
        log("command connection from " + s.getRemoteSocketAddress());
        try {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            StringBuilder pending = new StringBuilder(); // bytes as ISO-8859-1 chars, decoded per block
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) {
                pending.append(new String(b, 0, n, ISO_8859_1));
                for (int i; (i = pending.indexOf("\r\n\r\n")) >= 0; ) {
                    String block = new String(pending.substring(0, i).getBytes(ISO_8859_1), UTF_8);
                    pending.delete(0, i + 4);
                    String reply = handle(block, peer, webPort);
                    if (reply != null) {
                        out.write(reply.getBytes(UTF_8));
                        out.flush();
                    }
                }
            }
            log("command connection from " + s.getRemoteSocketAddress() + " closed");
        } catch (IOException e) {
            if (running) log("command connection from " + peer + " ended: " + e);
        }
    }

    private String handle(String block, String peer, int[] webPort) {
        int nl = block.indexOf("\r\n");
        String section = (nl < 0 ? block : block.substring(0, nl)).trim();
        String body = nl < 0 ? "" : block.substring(nl + 2).trim();
        if (section.isEmpty() && body.isEmpty()) return null;
        String line = body.isEmpty() ? section : section + " " + body;
        received.add(line);
        log(line);
        String[] w = body.split("\\s+");
        switch (section) {
            case "auth":
                if (w.length >= 2) {
                    webPort[0] = (int) num(w[1], -1);
                    lastWebPort = webPort[0];
                    lastPeer = peer;
                }
                return null;
            case "HeartBeat":
                synchronized (this) { heartBeats++; }
                return null;
            case "getFeatures":
                return "server_features:" + features;
            case "serverinfo":
                return "version:" + version;
            case "Openfile":
                if (w.length >= 2 && w[0].equals("Open"))
                    open(peer, webPort[0] > 0 ? webPort[0] : lastWebPort, w[1], w.length > 2 ? w[2] : "");
                return null;
            case "OpenLink":
                lastLink = body;
                return null;
            case "KEYEVENT":
                key((int) num(w[0], -1));
                return null;
            case "MediaControl":
                return media(w[0], w.length > 1 ? w[1] : "");
            default:
                return null;
        }
    }

    private synchronized void key(int code) {
        lastKeyCode = code;
        keyCodes.add(code);
        if (code == 24) volume = Math.min(volume + 1, MAX_VOLUME);
        if (code == 25) volume = Math.max(volume - 1, 0);
    }

    /** Current position; notices the end of the track (holds this). */
    private long position() {
        if (!playing) return posBase;
        long p = posBase + now() - posBaseAt;
        if (p < duration) return p;
        posBase = duration; // track ended
        playing = false;
        return duration;
    }

    private synchronized String media(String cmd, String arg) {
        long pos = position();
        String full = "CurrentPosition:" + pos + "\r\nCurrentVolume:" + volume + "/" + MAX_VOLUME + "\r\nMediaDuration:" + duration;
        switch (cmd) {
            case "play":
                if (imageMode) slideShow = currentImage != null;
                else if (!closed) {
                    posBase = pos >= duration ? 0 : pos; // play at the end starts over
                    posBaseAt = now();
                    playing = true;
                }
                return null;
            case "pause":
                if (imageMode) slideShow = false;
                posBase = pos;
                playing = false;
                return null;
            case "stop":
                slideShow = false;
                posBase = 0;
                playing = false;
                return null;
            case "finish":
                closed = true;
                playing = slideShow = false;
                posBase = duration = 0;
                currentImage = null;
                return null;
            case "seekTo":
                posBase = clamp(num(arg, pos), 0, duration);
                posBaseAt = now();
                position(); // a seek to the end ends the track
                return null;
            case "setVolume":
                volume = (int) clamp(num(arg, volume), 0, MAX_VOLUME);
                return null;
            case "theme":
                themeChanges++;
                return null;
            case "getCurrentPos": return String.valueOf(pos);
            case "getDuration": return String.valueOf(duration);
            case "getVolume": return volume + "/" + MAX_VOLUME;
            case "getCurrentPosition":
            case "getMediaDuration":
            case "getCurrentVolume": return full;
            case "getPlayingStatus": return playingStatus();
            default: return null;
        }
    }

    // ---- Openfile: fetch from the phone's web server, off the command thread ----
    private void open(String peer, int port, String encodedPath, String mimeArg) {
        String path = URLDecoder.decode(encodedPath.replace("+", "%2B"), UTF_8);
        String guessed = URLConnection.guessContentTypeFromName(path);
        String mime = mimeArg.matches("(audio|video|image|text|application)/[\\w.+-]+") ? mimeArg
                : guessed != null ? guessed : "application/octet-stream";
        int seq;
        synchronized (this) { seq = ++openSeq; }
        daemon("tvbox-fetch", () -> {
            long bytes = -1;
            try {
                bytes = fetch(peer, port, encodedPath);
                log("opened " + path + " (" + mime + ") " + bytes + " bytes");
            } catch (IOException | RuntimeException e) {
                log("open failed " + path + " (" + mime + "): " + e);
            }
            opened(seq, path, mime, bytes);
        });
    }

    private static long fetch(String peer, int port, String encodedPath) throws IOException {
        if (port <= 0) throw new IOException("no web port (no auth on this box yet)");
        String h = peer.contains(":") ? "[" + peer + "]" : peer;
        String p = encodedPath.startsWith("/") ? encodedPath : "/" + encodedPath;
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + h + ":" + port + p).openConnection(Proxy.NO_PROXY);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try (InputStream in = c.getInputStream()) {
            return in.transferTo(OutputStream.nullOutputStream());
        } finally {
            c.disconnect();
        }
    }

    private synchronized void opened(int seq, String path, String mime, long bytes) {
        lastOpenedPath = path;
        lastOpenedMime = mime;
        lastOpenedBytes = bytes;
        if (seq == openSeq) { // a later Openfile replaces this one; only the latest sets the state
            imageMode = mime.startsWith("image/");
            closed = bytes < 0;
            slideShow &= imageMode && !closed; // a slide show goes on with each image opened next
            posBase = 0;
            posBaseAt = now();
            playing = !closed && !imageMode;
            duration = playing ? durationFor(bytes) : 0;
            currentImage = !closed && imageMode ? path.substring(path.lastIndexOf('/') + 1) : null;
        }
        opens++; // last, so a test that sees the count also sees the fields above
    }

    // ---- 3. mirror stream (TCP): 16-byte header (length, type, 0, timestamp) + payload ----
    private void mirrorConnection(Socket s) {
        log("mirror connection from " + s.getRemoteSocketAddress());
        int frames = 0;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                int len;
                try {
                    len = in.readInt();
                } catch (EOFException e) {
                    break;
                }
                int type = in.readUnsignedShort();
                int zero = in.readUnsignedShort();
                long ts = in.readLong();
                if (len < 0) throw new IOException("bad frame length " + len);
                in.skipNBytes(len);
                frames++;
                synchronized (this) {
                    lastFrameType = type;
                    lastFrameLength = len;
                    lastFrameTimestamp = ts;
                    mirrorFrames++;
                }
                log(String.format("mirror frame type 0x%04x (%s) %d bytes ts %d ms%s", type,
                        type == 0x0100 ? "config" : type == 0x0101 ? "picture" : "unknown", len, timestampMillis(ts),
                        zero != 0 ? " (reserved bytes 0x" + Integer.toHexString(zero) + ")" : ""));
            }
            log("mirror stream ended after " + frames + " frames");
        } catch (IOException e) {
            if (running) log("mirror stream ended after " + frames + " frames: " + e);
        }
    }

    // ---- 4. sensor packets (UDP): requests (code 256..511) get "code, 0" back, sent to the
    // sender's address on the sensor port, where the phone's response thread listens ----
    private void sensorLoop(DatagramSocket s) {
        byte[] buf = new byte[2048];
        DatagramPacket p = new DatagramPacket(buf, buf.length);
        while (running) {
            try {
                p.setLength(buf.length);
                s.receive(p);
                byte[] data = Arrays.copyOf(buf, p.getLength());
                sensorPackets.add(data);
                int code = data.length >= 4 ? ByteBuffer.wrap(data).getInt() : -1;
                boolean request = code >= 256 && code <= 511;
                log("sensor " + data.length + " bytes from " + p.getSocketAddress() + " " + hex(data, 16)
                        + (request ? " request " + code : ""));
                if (request) {
                    sensorRequests.add(code);
                    byte[] r = ByteBuffer.allocate(8).putInt(code).putInt(0).array();
                    s.send(new DatagramPacket(r, r.length, p.getAddress(), SENSOR_PORT));
                } else {
                    synchronized (this) { sensorData++; }
                }
            } catch (IOException e) {
                if (running) log("sensor error: " + e);
                if (s.isClosed()) return;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : System.getProperty("tvbox.host", DEFAULT_HOST);
        TvBox box = new TvBox(host);
        box.name = System.getProperty("tvbox.name", box.name);
        box.start();
        Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
        log("\"" + box.name + "\" on " + box.host + ": discovery udp " + DISCOVERY_PORT + ", commands tcp " + COMMAND_PORT
                + ", mirror tcp " + MIRROR_PORT + ", sensor udp " + SENSOR_PORT + " (speaker port advertised " + SPEAKER_PORT + ")");
        new CountDownLatch(1).await(); // until killed
    }
}
