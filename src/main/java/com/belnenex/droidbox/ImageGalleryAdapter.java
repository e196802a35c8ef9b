/*
 * Builds the gallery's image list once, when constructed, and serves each image as a full-size
 * ZoomImageView. It reads and writes ImageControl state: currentIndex and autoPlaying decide which
 * image getView shows, playState.positionChanged is consumed, and bitmapRef is replaced by every
 * call. Bitmaps come from control.imageCache, with a cached 720p copy preferred when one exists.
 */
package com.belnenex.droidbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Gallery source for ImageControl: MainActivity.playlist when opened from the main list without
 * folder browsing, otherwise the image files in the current file's folder.
 */
class ImageGalleryAdapter extends BaseAdapter {

    final ImageControl control;
    List images;
    private String storageRoot;
    private Context context;

    public ImageGalleryAdapter(ImageControl control, Context context) {
        super();
        images = new ArrayList();
        storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        this.control = control;
        this.context = context;
        File current = control.app.getCurrentFile();
        // With no current file the list stays empty.
        if (current != null) {
            if (control.fromMainList && !control.browseFolder) {
                images.addAll(MainActivity.playlist);
            } else {
                // otherwise show all images in the folder of the current file
                File folder = current.getParentFile();
                // A null folder listing, as for an unreadable folder, and an empty folder both
                // leave the current file as the only image.
                File children[] = folder.listFiles();
                if (children != null && children.length > 0) {
                    int j = children.length;
                    int i = 0;
                    while (i < j) {
                        File child = children[i];
                        String mimeType = UrlEncoder.getMimeType(child.getAbsolutePath());
                        // Files keep the order listFiles returns; a folder holding no images gives
                        // an empty list.
                        if (mimeType.contains("image")) {
                            images.add(child);
                        }
                        i++;
                    }
                } else {
                    images.add(current);
                }
            }

        }
    }

    /**
     * Returns the position of pic by equals, or 0 when pic is null or absent, so callers then land
     * on the first image.
     */
    public int indexOf(File pic) {
        if (pic != null) {
            for (int i = 0; i < images.size(); i++) {
                if (pic.equals(images.get(i))) {
                    return i;
                }
            }
        }
        return 0;
    }

    @Override
    public int getCount() {
        return images == null ? 0 : images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View contentView, ViewGroup parent) {
        File file;

        // During auto play the position is ignored and the current image is shown, unless
        // playState.positionChanged asks for the real position.
        if (control.autoPlaying) {
            file = (File) images.get(control.currentIndex);

            if (control.playState.positionChanged) {
                file = (File) images.get(position);
            }
        } else {
            file = (File) images.get(position);
        }

        // Cleared on every call, so one positionChanged request affects a single getView.
        control.playState.positionChanged = false;

        // prefer the cached 720p copy when it exists
        File cached = new File(storageRoot + "/.esharecache/720p/"
                + file.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
        // For storageRoot /sdcard and /sdcard/DCIM/a.jpg, the cache file looked for is
        // /sdcard/.esharecache/720p/$DCIM$a.jpg.
        if (cached.exists()) {
            file = cached;
        }
        Bitmap bitmap = control.imageCache.getBitmap(file.getAbsolutePath());

        // The local bitmap keeps the image strongly reachable until setImageBitmap below, so the
        // weak reference cannot be cleared in between.
        control.bitmapRef = new WeakReference(bitmap);
        ZoomImageView imageView;
        if (contentView == null) {
            imageView = new ZoomImageView(context);
            // The view is its own tag, so a recycled contentView is read back as the same
            // ZoomImageView.
            imageView.setTag(imageView);
            imageView.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT, Gallery.LayoutParams.MATCH_PARENT));
        } else {
            imageView = (ZoomImageView) contentView.getTag();
        }

        imageView.setImageBitmap((Bitmap) control.bitmapRef.get());
        return imageView;
    }

}
