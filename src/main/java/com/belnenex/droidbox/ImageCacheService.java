package com.belnenex.droidbox;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.belnenex.util.CommandService;
import com.ecloud.escreen.util.FileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

/**
 * Writes 720p copies of a folder's images (extra "dir") to
 * <storage>/.esharecache/720p/<path below storage with / as $>, where the image viewer looks
 * before it decodes the original.
 */
public class ImageCacheService extends CommandService {

    public ImageCacheService() {
        super(Executors.newSingleThreadExecutor());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String dir = intent.getStringExtra("dir");
        if (dir == null) {
            return;
        }
        String storageRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
        File cacheDir = new File(storageRoot + "/.esharecache/720p/");
        for (Object item : FileManager.getInstance().getImages(new File(dir))) {
            File image = (File) item;
            File cached = new File(cacheDir, image.getAbsolutePath().replace(storageRoot, "").replace("/", "$"));
            if (cached.exists() || !(cacheDir.isDirectory() || cacheDir.mkdirs())) {
                continue;
            }
            try {
                write(image, cached);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /** Scales the image to fit 1280x720 and writes it as JPEG; a failed copy leaves no file. */
    private static void write(File image, File cached) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return;
        }
        float scale = Math.min(1f, Math.min(1280f / options.outWidth, 720f / options.outHeight));
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, (int) (1 / scale) / 2 * 2);
        Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath(), options);
        if (bitmap == null) {
            return;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(options.outWidth * scale)),
                Math.max(1, Math.round(options.outHeight * scale)), true);
        // Written under another name first: the viewer uses any copy that has the final name.
        File part = new File(cached.getPath() + ".part");
        FileOutputStream out = new FileOutputStream(part);
        boolean written;
        try {
            written = scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } finally {
            out.close();
        }
        if (!written || !part.renameTo(cached)) {
            part.delete();
        }
    }
}
