/*
 * Static helpers for files on the device: uniquely named files in the app cache, the extension,
 * size, MIME type and media duration of a file, deletion, media scanning, conversion between File
 * and Uri, and a newest-first listing of every file under a folder. The cache helpers and getUri
 * read the static ApplicationLoader.context, so it must be set before they run. getFile falls back
 * to the private content-resolver lookup, and getRecentFiles runs the recursive search before it
 * sorts.
 */
package com.cydavio.twelfy.app;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class FileUtils {
    // use getCachedFile() as cache file
    public static String getCachedPath() {
        return getCachedFile().getPath();
    }

    // a new file in app cache directory with random name
    public static File getCachedFile() {
        return getCachedFile(null);
    }

    // a new file with random name and given extension in app cache directory
    public static File getCachedFile(String extension) {
        String name = UUID.randomUUID().toString();
        // The UUID makes each name unique per call: extension "jpg" gives "<uuid>.jpg", and null
        // gives the bare UUID.
        File file = new File(ApplicationLoader.context.getCacheDir().getPath(), extension != null ? String.format("%s.%s", name, extension) : name);
        try {
            // createNewFile leaves an empty file so the name is taken on disk; if it throws, only
            // the parent folders are created, and the returned File may not exist yet.
            if (!file.exists() && file.createNewFile())
                LogHelper.i("FileUtils", "Directory has been created.");
        } catch (Exception ignored) {
            if (!file.exists() && file.getParentFile() != null && file.getParentFile().mkdirs())
                LogHelper.i("FileUtils", "Directory has been created.");
        }
        return file;
    }

    // file path must not be null; returns null if the path has no extension
    public static String getFileExtension(String filePath) {
        // The last dot in the path counts: "a/photo.tar.gz" gives "gz", while "a/photo." gives
        // null because the dot is the final character.
        int i = filePath.lastIndexOf(".");
        if (i != -1 && i < filePath.length() - 1) {
            return filePath.substring(i + 1);
        }
        return null;
    }

    // get file size in specified unit
    public static float getFileSize(String filePath, FileSizeUnit unit) {
        if (filePath != null) {
            File file = new File(filePath);
            if (file.exists()) {
                switch (unit) {
                    case BYTE:
                        return file.length();
                    case KILOBYTE:
                        // Units are powers of 1024: 1,572,864 bytes is 1536 KB or 1.5 MB. A null
                        // path or a missing file returns 0, the same as an empty file.
                        return file.length() / 1024.0f;
                    case MEGABYTE:
                        return file.length() / 1024.0f / 1024.0f;
                    case GIGABYTE:
                        return file.length() / 1024.0f / 1024.0f / 1024.0f;
                }
            }
        }
        return 0;
    }

    // get file MIME Type
    public static String getFileMimeType(File file) {
        String mimeType = "*/*";
        try {
            mimeType = file.toURL().openConnection().getContentType();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mimeType;
    }

    // get audio/video media duration in milliseconds
    public static long getMediaDuration(Context context, String mediaPath) {
        long duration = 0;
        if (checkFileExists(mediaPath)) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                LogHelper.d("URI", Uri.parse(mediaPath).toString());
                // Any failure, such as a missing duration key that makes parseLong throw, is
                // swallowed and leaves 0. The finally block releases the retriever on every path.
                retriever.setDataSource(context, Uri.parse(mediaPath));
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                duration = Long.parseLong(time);
            } catch (Exception ignored) {
            } finally {
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            LogHelper.e("MEDIA DURATION", "FILE NOT EXISTS");
        }
        return duration;
    }

    // check existence of a file
    public static boolean checkFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    public static boolean deleteFile(String filePath) {
        if (filePath != null) {
            // Returns false for a null path, and otherwise whatever File.delete reports, so a
            // missing file also gives false.
            return new File(filePath).delete();
        }
        return false;
    }

    public static void addToGallery(Context context, String filePath) {
        Intent mediaScanIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
        File file = new File(filePath);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        context.sendBroadcast(mediaScanIntent);
    }

    public static File getFile(Context context, Uri uri) throws IOException {
        // A Uri whose path names an existing file is used as is. Otherwise the content resolver is
        // asked for its DATA column, and getting no path becomes an IOException.
        File file = new File(uri.getPath());//create path from uri
        if (file.exists())
            return file;
        else {
            file = getFileFromInternalStorage(context, uri);
            if (file == null)
                throw new IOException("File not found");
            return file;
        }
    }

    public static Uri getUri(File file) {
        // From Android N on, a FileProvider content Uri with authority "<package>.provider" is
        // built, and it throws IllegalArgumentException for a file outside that provider's
        // configured paths. Older versions get a plain file Uri.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                FileProvider.getUriForFile(ApplicationLoader.context, ApplicationLoader.context.getPackageName() + ".provider", file) : Uri.fromFile(file);
    }

    private static File getFileFromInternalStorage(Context context, Uri uri) {
        String[] projection = {MediaStore.Files.FileColumns.DATA};
        String path;
        // Reads the DATA column of the first row; a cursor with no rows gives no path. When the
        // resolver returns no cursor, the Uri's own path is used instead.
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            boolean hasRow = cursor.moveToFirst();
            int column_index = cursor.getColumnIndex(projection[0]);
            path = hasRow ? cursor.getString(column_index) : null;
            cursor.close();
        } else
            path = uri.getPath();
        return path != null ? new File(path) : null;
    }

    public static File[] getRecentFiles(String internalParentDirectoryPath) {
        return getRecentFiles(internalParentDirectoryPath, null);
    }

    public static File[] getRecentFiles(String internalParentDirectoryPath, String groupExtension) {
        List<File> result = new ArrayList<>();// array list for matched files
        File document = new File(internalParentDirectoryPath);
        search(document, result, groupExtension);//search
        File[] resultFiles = result.toArray(new File[0]);// datatypes conversion from list to array
        // Comparing file2 against file puts the newest lastModified first.
        Arrays.sort(resultFiles, (file, file2) -> Long.compare(file2.lastModified(), file.lastModified()));//sort from recently modified files to old files
        return resultFiles;
    }

    private static void search(File document, List<File> matchedFiles, String groupExtension) {
        if (document.isDirectory()) {
            // Any folder named exactly "Android" is skipped at any depth, together with everything
            // under it.
            if (!document.getName().equals("Android")) {
                File[] dirs = document.listFiles();
                // listFiles returns null when a folder cannot be read, so such a folder adds
                // nothing.
                if (dirs != null)
                    for (File f : dirs)
                        search(f, matchedFiles, groupExtension);
            }
        } else {
            // The filter is a plain suffix of the name: "jpg" matches "a.jpg" and also "ajpg", and
            // null keeps every file.
            if (groupExtension == null || document.getName().endsWith(groupExtension)) {
                matchedFiles.add(document);
            }
        }
    }
}
