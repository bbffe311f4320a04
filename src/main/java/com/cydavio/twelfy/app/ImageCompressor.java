/*
 * Decodes an image file, turns it upright from its EXIF orientation, shrinks it so its longer side
 * fits a limit, and writes it as WEBP on a background thread. Each compress call stores its limit,
 * quality and target in fields, then starts a new thread that runs rotateAndCompressImage and then
 * saveImageFile; both work through the shared mBitmap field. The listener is called on that worker
 * thread, with null when decoding or writing fails.
 */
package com.cydavio.twelfy.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCompressor {
    private Thread thread;
    private Listener mListener;
    private File mFile;
    private int mMaxMeasure;
    private int mQuality;
    private Bitmap mBitmap;

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    public Listener getListener() {
        return mListener;
    }

    public void compress(String path) {
        // Defaults: a longer side of at most 1024 pixels and quality 80.
        compress(path, 1024, 80);
    }

    public void compress(String path, int maxMeasure, int quality) {
        compress(path, null, maxMeasure, quality);
    }

    public void compress(String path, File file) {
        compress(path, file, 1024, 80);
    }

    public void compress(String path, File file, int maxMeasure, int quality) {
        // maxMeasure must be larger than 0 and quality must be in range 0..100
        this.mMaxMeasure = maxMeasure;
        this.mQuality = quality;
        this.mFile = file;
        thread = new Thread(() -> {
            mBitmap = rotateAndCompressImage(path);
            if (this.mFile == null) {
                // With no target given, a new cache file is made with the source's extension,
                // although the bytes written are WEBP.
                this.mFile = FileUtils.getCachedFile(FileUtils.getFileExtension(path));
            }
            File compressedFile = saveImageFile(this.mFile);
            // The bitmap's pixels are freed before the listener runs, so nothing may use mBitmap
            // after saving.
            if (mBitmap != null && !mBitmap.isRecycled())
                mBitmap.recycle();
            if (mListener != null)
                mListener.onCompressFinished(compressedFile);
            if (thread != null && !thread.isInterrupted())
                thread.interrupt();
        });
        thread.setName("ImageCompressor");
        thread.start();
    }

    private Bitmap rotateAndCompressImage(String path) {
        try {
            // A path that does not decode gives a null bitmap, so getWidth throws and the catch
            // returns null. saveImageFile then fails on that null bitmap and returns null as well.
            mBitmap = BitmapFactory.decodeFile(path);
            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();
            ExifInterface ei = null;
            try {
                ei = new ExifInterface(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
            // When the EXIF data cannot be read, the decoded bitmap is returned unrotated and
            // unscaled, at full size.
            if (ei != null) {
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                Matrix matrix = new Matrix();
                // Only the three pure rotations change the matrix; normal, mirrored and transposed
                // orientations leave it as the identity.
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.setRotate(90);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.setRotate(180);
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.setRotate(270);
                        break;
                }
                mBitmap = Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
                width = mBitmap.getWidth();
                height = mBitmap.getHeight();
                int outWidth;
                int outHeight;
                // fit the longer side into mMaxMeasure keeping the aspect ratio
                if (width > mMaxMeasure || height > mMaxMeasure) {
                    if (width > height) {
                        outWidth = mMaxMeasure;
                        // Example with limit 1024: 4000x3000 becomes 1024x768, 3000x4000 becomes
                        // 768x1024, a 2000x2000 square takes the else branch and becomes
                        // 1024x1024, and 800x600 keeps its size.
                        outHeight = outWidth * height / width;
                    } else {
                        outHeight = mMaxMeasure;
                        outWidth = outHeight * width / height;
                    }
                } else {
                    outWidth = width;
                    outHeight = height;
                }
                mBitmap = Bitmap.createScaledBitmap(mBitmap, outWidth, outHeight, true);
            }
            return mBitmap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private File saveImageFile(File file) {
        try {
            OutputStream outputStream = new FileOutputStream(file);
            // mQuality goes straight to WEBP compression, where 0..100 trades file size against
            // fidelity.
            mBitmap.compress(Bitmap.CompressFormat.WEBP, mQuality, outputStream);
            outputStream.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void cancel() {
        // Interrupts the latest worker thread and frees the shared bitmap's pixels if they have
        // not been freed yet.
        if (thread != null && !thread.isInterrupted())
            thread.interrupt();
        if (mBitmap != null && !mBitmap.isRecycled())
            mBitmap.recycle();
    }

    public interface Listener {
        void onCompressFinished(File newFile);
    }
}
