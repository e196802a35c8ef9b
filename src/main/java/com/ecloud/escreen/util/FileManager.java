/*
 * Finds media on the phone's storage for the home screen. getRootFiles fills the shared roots list
 * that isRootParent and listFiles check, so it must run before folder listings stop at a root.
 * init calls it, walks each root on a background thread and hands the files found to sort, which
 * rebuilds the five category lists under the object's lock. The synchronized getters return copies
 * of those lists, and a context that implements OnRefreshListener is told on the main thread once
 * a scan has been sorted.
 */
package com.ecloud.escreen.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.belnenex.droidbox.UrlEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The phone's storage as the home screen shows it: the storage roots, folder listings, and the
 * media of each tab, which init() gathers in one scan off the main thread.
 */
public class FileManager {

    /**
     * One shared instance, created lazily by getInstance under the class lock.
     */
    private static FileManager instance;

    private final ArrayList<File> roots = new ArrayList<File>();
    private final ArrayList<File> imageFolders = new ArrayList<File>();
    private final ArrayList<File> audios = new ArrayList<File>();
    private final ArrayList<File> videos = new ArrayList<File>();
    private final ArrayList<File> documents = new ArrayList<File>();
    private final ArrayList<File> apks = new ArrayList<File>();
    /**
     * The scan thread started last; a scan whose thread no longer matches this field, after a
     * newer init or a release, drops its results.
     */
    private volatile Thread scanThread;

    private static final Comparator<File> BY_NAME = new Comparator<File>() {
        @Override
        public int compare(File a, File b) {
            // Directories sort before files; within each group names compare ignoring case, so
            // files "b" and "A.txt" order as "A.txt", "b".
            if (a.isDirectory() != b.isDirectory()) {
                return a.isDirectory() ? -1 : 1;
            }
            return a.getName().compareToIgnoreCase(b.getName());
        }
    };

    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }
        return instance;
    }

    /** The storage roots: the primary external storage and a removable card when present. */
    public ArrayList getRootFiles() {
        roots.clear();
        roots.add(Environment.getExternalStorageDirectory());
        // The card is listed only if this path is a readable directory.
        File card = new File("/storage/sdcard1");
        if (card.isDirectory() && card.canRead()) {
            roots.add(card);
        }
        // Returns a copy, so callers can't change the roots that isRootParent checks.
        return new ArrayList<File>(roots);
    }

    public boolean isRootParent(File file) {
        // Matches only after getRootFiles has filled roots; before that every folder counts as a
        // non-root and gets a parent entry.
        return file != null && roots.contains(file);
    }

    /** The folder's entries, folders first; below a root the parent entry ".#" comes first. */
    public List listFiles(File dir) {
        ArrayList<File> list = new ArrayList<File>();
        if (!isRootParent(dir)) {
            // The parent entry is a File named ".#" inside dir's parent folder.
            list.add(new File(dir.getParentFile(), ".#"));
        }
        File[] children = dir.listFiles();
        // listFiles gives null for a folder it can't read, leaving just the parent entry.
        if (children != null) {
            Arrays.sort(children, BY_NAME);
            for (File child : children) {
                if (!child.isHidden()) {
                    list.add(child);
                }
            }
        }
        return list;
    }

    /** The images directly in the folder. */
    public ArrayList getImages(File folder) {
        ArrayList<File> images = new ArrayList<File>();
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children, BY_NAME);
            for (File child : children) {
                // The type is taken from the file name alone, through UrlEncoder.getMimeType.
                if (child.isFile() && UrlEncoder.getMimeType(child.getName()).startsWith("image")) {
                    images.add(child);
                }
            }
        }
        return images;
    }

    /** The folders that hold images. */
    public synchronized ArrayList getImages() {
        return new ArrayList<File>(imageFolders);
    }

    public synchronized ArrayList getAudios() {
        return new ArrayList<File>(audios);
    }

    public synchronized ArrayList getVideos() {
        return new ArrayList<File>(videos);
    }

    public synchronized ArrayList getDocuments() {
        return new ArrayList<File>(documents);
    }

    public synchronized ArrayList getApks() {
        return new ArrayList<File>(apks);
    }

    /** Scans every root off the main thread, then calls the context's onRefresh on the main thread. */
    public void init(final Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        final List<File> toScan = getRootFiles();
        scanThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<File> found = new ArrayList<File>();
                for (File root : toScan) {
                    collect(root, found, 0);
                }
                // Stops here if release() or a later init() replaced scanThread during the walk,
                // so a stale scan neither overwrites the lists nor triggers a refresh.
                if (Thread.currentThread() != scanThread) {
                    return;
                }
                sort(found);
                // Only a context implementing OnRefreshListener is told; the post moves the call
                // onto the main thread.
                if (context instanceof OnRefreshListener) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            ((OnRefreshListener) context).onRefresh();
                        }
                    });
                }
            }
        }, "FileManager-scan");
        scanThread.start();
    }

    public void release() {
        scanThread = null;
    }

    private void collect(File dir, List<File> found, int depth) {
        File[] children = dir.listFiles();
        // Depth 0 is a root, so folders down to depth 16 are listed and deeper ones are skipped;
        // an unreadable folder gives null and is skipped too.
        if (children == null || depth > 16) {
            return;
        }
        for (File child : children) {
            if (child.isHidden()) {
                continue;
            }
            if (child.isDirectory()) {
                collect(child, found, depth + 1);
            } else {
                found.add(child);
            }
        }
    }

    private synchronized void sort(List<File> found) {
        imageFolders.clear();
        audios.clear();
        videos.clear();
        documents.clear();
        apks.clear();
        for (File file : found) {
            String type = UrlEncoder.getMimeType(file.getName());
            // Checks run in order and the first match wins: images, audio, video, packages by
            // exact type, then text or any application type but octet-stream, so a package never
            // lands in documents and all other types are dropped.
            if (type.startsWith("image")) {
                // Image files are recorded by their folder, each folder once, for the image tab's
                // folder list.
                if (!imageFolders.contains(file.getParentFile())) {
                    imageFolders.add(file.getParentFile());
                }
            } else if (type.startsWith("audio")) {
                audios.add(file);
            } else if (type.startsWith("video")) {
                videos.add(file);
            } else if (type.equals("application/vnd.android.package-archive")) {
                apks.add(file);
            } else if (type.startsWith("text") || (type.startsWith("application") && !type.endsWith("octet-stream"))) {
                documents.add(file);
            }
        }
        for (List<File> list : Arrays.asList(imageFolders, audios, videos, documents, apks)) {
            java.util.Collections.sort(list, BY_NAME);
        }
    }
}
