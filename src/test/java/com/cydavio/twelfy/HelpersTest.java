/*
 * Exercises the app's static helpers directly, as callers use them: cache file naming, sizes, MIME
 * types, content URIs, copying, gallery broadcasts and recent-file listing; image downscaling; log
 * splitting; JSON unwrapping; MD5; the named work queues; HTTP fetching; the shared web view; and
 * the main layout binding. Helpers that finish on another thread report through callbacks into
 * thread-safe lists. The test then waits on those lists with Driver.await until its condition
 * holds.
 */
package com.cydavio.twelfy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.cydavio.twelfy.app.ApiUtils;
import com.cydavio.twelfy.app.AsyncExecutor;
import com.cydavio.twelfy.app.CryptUtils;
import com.cydavio.twelfy.app.FileSizeUnit;
import com.cydavio.twelfy.app.FileUtils;
import com.cydavio.twelfy.app.HttpRequest;
import com.cydavio.twelfy.app.ImageCompressor;
import com.cydavio.twelfy.app.LogHelper;
import com.cydavio.twelfy.app.StorageUtils;
import com.cydavio.twelfy.app.WebViewSingleton;
import com.cydavio.twelfy.app.dto.Translation;
import com.cydavio.twelfy.databinding.ActivityMainBinding;
import com.cydavio.twelfy.host.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The file helpers and the other helpers, as callers use them. */
@RunWith(HostRunner.class)
public class HelpersTest {
    /**
     * Robolectric's application, used as the context for every helper call here.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void fileHelpers() throws Exception {
        // getCachedFile must create the file in the cache directory, not just name it, so
        // existence is asserted along with the extension.
        File file = FileUtils.getCachedFile("png");
        assertEquals(app.getCacheDir(), file.getParentFile());
        assertTrue(file.exists() && file.getName().endsWith(".png"));
        // Only the text after the last dot counts, so "a.tar.gz" gives "gz". A name that ends in a
        // dot gives null rather than an empty string.
        assertEquals("gz", FileUtils.getFileExtension("a.tar.gz"));
        assertNull(FileUtils.getFileExtension("a."));
        // 1536 zero bytes make the kilobyte size exactly 1536 / 1024 = 1.5. A path that does not
        // exist reports 0 instead of throwing.
        Files.write(file.toPath(), new byte[1536]);
        assertEquals(1.5f, FileUtils.getFileSize(file.getPath(), FileSizeUnit.KILOBYTE), 0);
        assertEquals(0f, FileUtils.getFileSize(file.getPath() + ".missing", FileSizeUnit.BYTE), 0);
        // The MIME type comes from the ".png" extension, since the content is only zeros.
        assertEquals("image/png", FileUtils.getFileMimeType(file));
        // Robolectric's retriever only answers metadata registered for the same data source, so
        // the key is built from the file path parsed as a Uri. The string "1234" must come back as
        // the number 1234.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.parse(file.getPath())), MediaMetadataRetriever.METADATA_KEY_DURATION, "1234");
        assertEquals(1234, FileUtils.getMediaDuration(app, file.getPath()));
        // Cache files are exposed through the app's content provider under a "cache" root, keeping
        // the file name.
        assertEquals("content://com.cydavio.twelfy.provider/cache/" + file.getName(), FileUtils.getUri(file).toString());
        // A file Uri maps straight back to its File. A content Uri whose query returns an empty
        // cursor must make getFile throw IOException.
        assertEquals(file, FileUtils.getFile(app, Uri.fromFile(file)));
        Uri noRows = Uri.parse("content://photos/9");
        shadowOf(app.getContentResolver()).setCursor(noRows, new RoboCursor());
        assertThrows(IOException.class, () -> FileUtils.getFile(app, noRows));

        // The copy keeps both the source's extension and its exact bytes.
        File copy = StorageUtils.getCachedFile(Uri.fromFile(file));
        assertEquals("png", FileUtils.getFileExtension(copy.getPath()));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(copy.toPath()));

        // addToGallery must send a broadcast whose data is the file's Uri; this is the first
        // broadcast sent in this test.
        FileUtils.addToGallery(app, file.getPath());
        assertEquals(Uri.fromFile(file), shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getData());
        // Deleting twice gives true, then false, and the path is then reported missing.
        assertTrue(FileUtils.deleteFile(file.getPath()));
        assertFalse(FileUtils.deleteFile(file.getPath()) || FileUtils.checkFileExists(file.getPath()));

        // One file sits under an "Android" subfolder, one is old (last modified 1000 ms after the
        // epoch), and one is new.
        File dir = new File(app.getFilesDir(), "recent");
        new File(dir, "Android").mkdirs();
        Files.writeString(new File(dir, "Android/hidden.pdf").toPath(), "");
        File old = new File(dir, "old.txt");
        File recent = new File(dir, "recent.pdf");
        Files.writeString(old.toPath(), "");
        Files.writeString(recent.toPath(), "");
        old.setLastModified(1000);
        // Files come newest first, and nothing under the "Android" subfolder is listed. An
        // extension argument narrows the list to files with that extension.
        assertArrayEquals(new File[]{recent, old}, FileUtils.getRecentFiles(dir.getPath()));
        assertArrayEquals(new File[]{recent}, FileUtils.getRecentFiles(dir.getPath(), "pdf"));
    }

    /**
     * Native graphics mode makes Bitmap encoding and decoding work on real pixels, so the decoded
     * size is meaningful.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageCompressorFitsTheGivenLongestSide() throws Exception {
        File source = FileUtils.getCachedFile("png");
        try (FileOutputStream output = new FileOutputStream(source)) {
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // The listener may be called from another thread, hence the copy-on-write list.
        List<File> done = new CopyOnWriteArrayList<>();
        ImageCompressor compressor = new ImageCompressor();
        compressor.setListener(done::add);
        compressor.compress(source.getPath(), 500, 50);
        Driver.await(() -> !done.isEmpty());
        Bitmap compressed = BitmapFactory.decodeFile(done.get(0).getPath());
        // A 2000x1000 image fitted to a longest side of 500 keeps its 2:1 ratio: 2000 / 4 = 500
        // and 1000 / 4 = 250.
        assertEquals("500x250", compressed.getWidth() + "x" + compressed.getHeight());
    }

    @Test
    public void logHelperCutsLinesInto4000CharChunks() {
        // The text is split at newlines first, then each line into pieces of at most 4000. The
        // 9000 'a's give 4000, 4000 and 1000, the blank line gives 0, and "end" gives 3.
        LogHelper.e("CHUNKS", "a".repeat(9000) + "\n\nend");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CHUNKS");
        assertEquals(List.of(4000, 4000, 1000, 0, 3), logs.stream().map(log -> log.msg.length()).toList());
    }

    @Test
    public void apiUtilsUnwrapsNestedJson() {
        // The array arrives as a JSON string whose content is itself JSON, so jsonToList must
        // unquote it before parsing. A null input gives an empty list, and null for a single
        // object.
        List<Translation> list = ApiUtils.jsonToList("\"[{\\\"l\\\":\\\"az\\\",\\\"t\\\":\\\"Oyun\\\"}]\"", Translation[].class);
        assertEquals("Oyun", list.get(0).getT());
        assertTrue(ApiUtils.jsonToList(null, Translation[].class).isEmpty());
        assertNull(ApiUtils.jsonToObject(null, Translation.class));
        // The round trip keeps only the field that was set, so unset fields are left out of the
        // output.
        assertEquals("{\"l\":\"en\"}", ApiUtils.objectToJson(ApiUtils.jsonToObject("{\"l\":\"en\"}", Translation.class)));
    }

    @Test
    public void md5IsLowercaseHex() {
        // The digest must be 32 lowercase hex characters, with leading zeros kept.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptUtils.md5("abc"));
    }

    @Test
    public void queuesRunWorkInOrderOnTheirNamedThread() throws Exception {
        List<String> ran = new CopyOnWriteArrayList<>();
        // Each queue runs its work on a thread named after the queue. Two posts to the same queue
        // must run in the order they were posted.
        AsyncExecutor.mainQueue.postRunnable(() -> ran.add(Thread.currentThread().getName()));
        AsyncExecutor.networkAndListQueue.postRunnable(() -> ran.add("1 " + Thread.currentThread().getName()));
        AsyncExecutor.networkAndListQueue.postRunnable(() -> ran.add("2"));
        Driver.await(() -> ran.size() == 3);
        assertTrue(ran.contains("MainQueue"));
        assertTrue(ran.indexOf("1 NetworkAndListQueue") < ran.indexOf("2"));
    }

    @Test
    public void httpRequestGivesTheBodyOn200AndNullOtherwise() {
        HttpRequest request = new HttpRequest();
        // getHttpData returns the body for a successful answer. It returns null, not an exception,
        // for a missing resource or an unknown host.
        assertTrue(request.getHttpData("https://api.quizapp.example/storage/versions.json").contains("site_version"));
        assertNull(request.getHttpData("https://api.quizapp.example/storage/missing.json"));
        assertNull(request.getHttpData("https://unknown.quizapp.example/"));
    }

    @Test
    public void oneSharedWebViewAndTheBindingOfActivityMain() {
        // getInstance hands back the same WebView whatever context is passed later, including a
        // wrapped one.
        WebViewSingleton shared = WebViewSingleton.getInstance(app);
        assertSame(shared.getWebView(), WebViewSingleton.getInstance(new ContextThemeWrapper(app, 0)).getWebView());
        assertFalse(WebViewSingleton.isEmpty());

        // The binding needs the app theme to inflate. Binding an empty FrameLayout fails with a
        // NullPointerException naming the first required view it could not find.
        ActivityMainBinding binding = ActivityMainBinding.inflate(LayoutInflater.from(new ContextThemeWrapper(app, R.style.Theme_Twelfy)));
        assertEquals(R.id.layoutMain, binding.getRoot().getId());
        assertEquals(R.id.playerView, binding.playerView.getId());
        NullPointerException missing = assertThrows(NullPointerException.class, () -> ActivityMainBinding.bind(new FrameLayout(app)));
        assertEquals("Missing required view with ID: com.cydavio.twelfy:id/btnCancel", missing.getMessage());
    }
}
