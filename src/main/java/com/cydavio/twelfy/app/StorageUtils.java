/*
 * Copies the data behind a content Uri into a new cache file and hands back that file.
 * getCachedFile first picks an extension from the resolver's MIME type, or else from the Uri's own
 * path. It then asks FileUtils for a cache file with that extension and streams the bytes into it
 * through copy, which HttpRequest also uses to read response bodies.
 */
package com.cydavio.twelfy.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StorageUtils {

    /**
     * Copies what the Uri holds into a new cache file, keeping the source's extension where it is
     * known.
     */
    public static File getCachedFile(Uri uri) throws IOException {
        ContentResolver resolver = ApplicationLoader.context.getContentResolver();
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
        if (extension == null && uri.getPath() != null) {
            extension = FileUtils.getFileExtension(uri.getPath());
        }
        File file = FileUtils.getCachedFile(extension);
        // Both streams close when the block ends, even if copy throws; in that case the exception
        // propagates and the partly written file is left in the cache.
        try (InputStream input = resolver.openInputStream(uri); OutputStream output = new FileOutputStream(file)) {
            copy(input, output);
        }
        return file;
    }

    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];
        int length;
        // read returns -1 only at end of stream, and each pass writes just the bytes it read. For
        // example, a 5000-byte source goes out as 4096 bytes and then 904 bytes.
        while ((length = input.read(buffer)) != -1) {
            output.write(buffer, 0, length);
        }
    }
}
