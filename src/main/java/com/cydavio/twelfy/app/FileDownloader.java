/*
 * Downloads a URL into a local file on a new thread and can resume from a byte offset with an HTTP
 * Range header. Progress and the final status go to the registered listeners on the UI thread
 * through MainActivity.activity. The caller's thread and the worker share the isDownloading and
 * isCancelled flags: cancel sets the flag and reports CANCELLED at once, and the read loop stops
 * before its next read.
 */
package com.cydavio.twelfy.app;

import com.cydavio.twelfy.MainActivity;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

public class FileDownloader {
    private final String mSourceUrl, mDownloadPath;
    private long mFileLength;
    /**
     * These are volatile because the worker thread and the caller's thread both read and write
     * them.
     */
    private volatile boolean isDownloading = false, isCancelled = false;
    private Thread thread;
    private List<DownloadListener> mDownloadListeners;

    public interface DownloadListener {
        void onProgressChanged(long current, long totalLength);
        void onDownloadFinished(Status status, final String errorMessage);
    }

    public enum Status {
        SUCCESS,
        FAILURE,
        CANCELLED
    }

    public FileDownloader(String sourceUrl, String downloadPath) {
        this.mSourceUrl = sourceUrl;
        this.mDownloadPath = downloadPath;
    }

    public void setDownloadListener(DownloadListener downloadListener) {
        if(mDownloadListeners == null) {
            mDownloadListeners = new ArrayList<>();
        }
        // Replaces every listener registered so far with this one.
        mDownloadListeners.clear();
        mDownloadListeners.add(downloadListener);
    }

    public void addDownloadListener(DownloadListener downloadListener) {
        if(mDownloadListeners == null) {
            mDownloadListeners = new ArrayList<>();
        }
        mDownloadListeners.add(downloadListener);
    }

    /**
     * Returns null only when no list exists or it is empty. A position outside a non-empty list
     * throws IndexOutOfBoundsException.
     */
    public DownloadListener getDownloadListener(int position) {
        return mDownloadListeners != null && mDownloadListeners.size() > 0
				? mDownloadListeners.get(position) : null;
    }

    public List<DownloadListener> getDownloadListeners() {
        // Returns the live field, not a copy, and it is null until a listener is added.
        return mDownloadListeners;
    }

    public void download() {
        download(0);
    }

    public void download(final long downloadStartSize) {
        // The flag is cleared so the same downloader can start again after a cancel.
        isCancelled = false;
        thread = new Thread() {
            public void run() {
                isDownloading = true;
                HttpURLConnection connection = null;
                InputStream is = null;
                FileOutputStream fos = null;
                // Keeps a failed download from being reported as a success afterwards
                boolean failed = false;

                try {
                    //连接
                    connection = (HttpURLConnection) new URL(mSourceUrl).openConnection();
                    //设置开始下载点
                    connection.setRequestProperty("Range", String.format("bytes=%s-", downloadStartSize));
                    connection.connect();

                    // 206 is accepted as well as 200 because a Range header is sent.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK && connection.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                        failed = true;
                        finish(Status.FAILURE, "ERROR: " + connection.getResponseCode() + " - " + connection.getResponseMessage());
                        return;
                    }
                    // This is the length of the remaining body only, or -1 if it is unknown.
                    mFileLength = connection.getContentLength();

                    is = connection.getInputStream();
                    // Append mode is used when resuming, so earlier bytes are kept.
                    fos = new FileOutputStream(mDownloadPath, downloadStartSize > 0 /*是否继续拼接之前的文件大小*/);

                    int readLength;
                    byte buf[] = new byte[4 << 10];  //4096
                    long currentDownloadLength = downloadStartSize;
                    // Resuming at 1000 with 4000 bytes left gives a total of 5000. Starting at 0
                    // with an unknown length gives -1, and no progress is published.
                    long totalLength = currentDownloadLength + mFileLength;

                    FileChannel fileChannel = fos.getChannel();
                    fileChannel.position(downloadStartSize);

                    // Cancellation is checked only before each read, so a blocked read finishes
                    // first.
                    while (isCancelled==false && (readLength = is.read(buf)) != -1) {
                        currentDownloadLength += readLength;

                        if(totalLength > 0) publishProgress(currentDownloadLength, totalLength);

                        fileChannel.write(ByteBuffer.wrap(buf, 0, readLength));
                    }
                } catch (Exception e) {
                    failed = true;
                    e.printStackTrace();
                    // Errors after a cancel are not reported because cancel has already sent
                    // CANCELLED.
                    if(!isCancelled) finish(Status.FAILURE, e.toString());
                } finally {
                    try{
                        if(fos != null) {
							fos.close();
						}
                        if(is != null) {
							is.close();
						}
                    } catch (Exception ignored) {

                    }
                    if(connection != null) {
						connection.disconnect();
					}
                    // The finally block also runs after the early return on a bad response code.
                    // The failed flag keeps that case from being reported as SUCCESS.
                    if(!isCancelled && !failed) {
                        finish(Status.SUCCESS, null);
                    }
                }
                super.run();
                this.interrupt();
            }
        };
        thread.start();
    }

    public boolean isDownloading() {
        return isDownloading;
    }

    public void cancel() {
        isCancelled = true;
        if(thread != null && !thread.isInterrupted()) {
            thread.interrupt();
        }
        // This is reported from the caller's thread without waiting for the worker to stop.
        finish(Status.CANCELLED, null);
    }

    private void publishProgress(long current, long total) {
        // The update is dropped when there are no listeners or no activity. Otherwise the
        // callbacks run on the UI thread, where listeners may touch views.
        if(mDownloadListeners != null && mDownloadListeners.size() > 0 && MainActivity.activity != null) {
            MainActivity.activity.runOnUiThread(() -> {
                for(DownloadListener downloadListener : mDownloadListeners) {
					downloadListener.onProgressChanged(current, total);
				}
            });
        }
    }

    private void finish(Status status, final String errorMessage) {
        // The flag is cleared before any listener is told, so it is already false inside
        // onDownloadFinished.
        isDownloading = false;
        if(mDownloadListeners != null && mDownloadListeners.size() > 0 && MainActivity.activity != null) {
			MainActivity.activity.runOnUiThread(() -> {
			    for(DownloadListener downloadListener : mDownloadListeners) {
					downloadListener.onDownloadFinished(status, errorMessage);
				}
			});
		}
    }

}
