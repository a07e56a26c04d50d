/*
 * Downloads an APK from a URL on whatever thread runs it, and reports progress, completion or
 * failure through a listener. run first opens a connection, retrying up to five times and
 * recording the advertised length. It then picks external storage or the app cache by free space.
 * The body is written to a ".temp" sibling that is renamed to the final name only after the byte
 * count matches that length. If the final file already exists, the connection is dropped and
 * completion is reported at once. cancel sets a volatile flag that is checked before each read.
 */
package com.lornevel.calendar;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本apk的任务
 */
public class ApkDownloadTask implements Runnable {

    /**
     * Callbacks run on the downloading thread; downloadProgress receives the bytes written so far
     * and the Content-Length taken from the connection.
     */
    public interface ApkDownloadListener {
        void downloadComplete(File file);
        void downloadProgress(int cur, int total);
        void downloadFail();
    }

    private final int DEFAULT_CONN_TIMEOUT = 5000;

    private final int DEFAULT_READ_TIMEOUT = 5000;

    /**
     * Free bytes required on the chosen volume: 28 × 1024 × 1024 = 29,360,128; the checks use
     * strict greater-than.
     */
    private final int NEED_SPACE = 28 * 1024 * 1024;

    private String mDownloadUrl;

    /**
     * Set by getHttpURLConnection from Content-Length, or -1 when the length is missing or
     * non-positive, or every attempt failed.
     */
    private int mTotalSize;

    /**
     * Accumulates across reads and is never reset, so a second run on the same instance would
     * continue from the previous count.
     */
    private int mCurrentSize;

    private ApkDownloadListener mApkDownloadListener;

    /**
     * Volatile so that a cancel() call from another thread is seen by the read loop.
     */
    private volatile boolean isCancel = false;

    public ApkDownloadTask(final String downloadUrl, final ApkDownloadListener downloadListener) {
        mDownloadUrl = downloadUrl;
        mApkDownloadListener = downloadListener;
    }

    public void cancel() {
        isCancel = true;
    }

    @Override
    public void run() {
        downloadApk();
    }

    private void downloadApk() {
        // 获取Http链接
        HttpURLConnection httpConn = getHttpURLConnection(mDownloadUrl);

        // 取最后一个/后边的文件命作为最终下载结果本地文件
        File resultFile = null;
        // External storage is preferred; the cache directory is tried only when external space is
        // not above NEED_SPACE, and if neither qualifies, failure is reported and nothing is
        // written.
        if (getExternalDirAvailableSpaces() > NEED_SPACE) {
            int p = mDownloadUrl.lastIndexOf("/");
            // The substring keeps the last slash, e.g. ".../app/cal.apk" gives "/cal.apk", which
            // is why the cache path below can be built by plain string concatenation.
            String fileName = mDownloadUrl.substring(p);
            resultFile = new File(Environment.getExternalStorageDirectory(), fileName);
        } else {
            if (getCacheDirAvailableSpaces() > NEED_SPACE) {
                int p = mDownloadUrl.lastIndexOf("/");
                String fileName = mDownloadUrl.substring(p);
                resultFile = new File(CalendarApplication.getInstance().getCacheDir().getPath() + fileName);
            } else {
                if (mApkDownloadListener != null) {
                    mApkDownloadListener.downloadFail();
                }
                if (httpConn != null) {
                    httpConn.disconnect();
                }
                return;
            }
        }

        // Any existing file with the target name counts as a finished earlier download; its size
        // is not checked.
        if (resultFile.exists()) {
            if (httpConn != null) {
                httpConn.disconnect();
            }
            if (mApkDownloadListener != null) {
                mApkDownloadListener.downloadComplete(resultFile); // apk已存在 直接执行回调
            }
        } else {
            FileOutputStream fos = null;
            InputStream is = null;
            try {
                // Writing to a ".temp" file keeps a partial download from appearing under the
                // final name that the existence check above accepts.
                File tempFile = new File(resultFile.getAbsolutePath() + ".temp");
                try {
                    if (tempFile.exists()) {
                        tempFile.delete();
                    }
                    tempFile.createNewFile();
                    // A null connection here means all five attempts failed, so it ends in
                    // downloadFail; otherwise a first progress call reports 0 of the total before
                    // reading.
                    if (httpConn != null && httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        if (mApkDownloadListener != null) {
                            mApkDownloadListener.downloadProgress(mCurrentSize, mTotalSize);
                        }

                        fos = new FileOutputStream(tempFile);
                        is = httpConn.getInputStream();
                        if (is != null) {
                            byte[] b = new byte[2048];
                            int c;
                            do {
                                // Cancelling returns without any callback; the finally block still
                                // closes the streams and the connection, and the next run deletes
                                // the leftover temp file before recreating it.
                                if (isCancel) {
                                    return;
                                }
                                c = is.read(b);
                                // read returns -1 at end of stream, which ends the loop.
                                if (c > 0) {
                                    fos.write(b, 0, c);
                                    mCurrentSize += c;
                                    if (mApkDownloadListener != null) {
                                        mApkDownloadListener.downloadProgress(mCurrentSize, mTotalSize);
                                    }
                                }
                            } while (c > 0);
                            // The total is the positive Content-Length, e.g. 5,000,000; stopping
                            // at 4,999,000 bytes throws here, the catch reports failure, and the
                            // temp file is not renamed.
                            if (mCurrentSize != mTotalSize) {
                                throw new IOException("下载不完整");
                            }
                            tempFile.renameTo(resultFile);
                            // Grants owner read/write and read for everyone else; the command runs
                            // as a separate process and its exit is not awaited.
                            Runtime.getRuntime().exec("chmod 644 " + resultFile);
                            if (mApkDownloadListener != null) {
                                mApkDownloadListener.downloadComplete(resultFile);
                            }
                        }
                    } else {
                        if (mApkDownloadListener != null) {
                            mApkDownloadListener.downloadFail();
                        }
                    }
                } catch (Exception e) {
                    Log.e("apkDownloadTask", "下载新版本失败");
                    if (mApkDownloadListener != null) {
                        mApkDownloadListener.downloadFail();
                    }
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (httpConn != null) {
                    httpConn.disconnect();
                }
            }
        }
    }

    /**
     * 获取Http链接
     * 
     * @param downloadUrl apk下载链接
     * @return HttpURLConnection
     */
    private HttpURLConnection getHttpURLConnection(String downloadUrl) {
        // An attempt succeeds only when connect() works and Content-Length is positive, so a
        // server that sends no length yields null after five tries.
        int retry = 5;
        HttpURLConnection conn = null;
        URL url;
        while (retry > 0) {
            retry--;
            try {
                url = new URL(downloadUrl);
                conn = (HttpURLConnection) url.openConnection();
                if (conn != null) {
                    conn.setConnectTimeout(DEFAULT_CONN_TIMEOUT);
                    conn.setReadTimeout(DEFAULT_READ_TIMEOUT);
                    conn.connect();
                    mTotalSize = conn.getContentLength();
                    if (mTotalSize <= 0) {
                        conn.disconnect();
                        conn = null;
                        mTotalSize = -1;
                    } else {
                        break;
                    }
                } else {
                    // Reached only when openConnection returns null; attempts that end in an
                    // exception retry without this pause.
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (conn != null) {
                    conn.disconnect();
                    conn = null;
                }
                mTotalSize = -1;
            }
        }
        return conn;
    }

    /**
     * Returns 0 when external storage is not mounted, which sends downloadApk to the cache
     * directory; otherwise free bytes are blocks × block size, e.g. 100,000 × 4096 = 409,600,000.
     */
    private long getExternalDirAvailableSpaces() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            return availableBlocks * blockSize;
        } else {
            return 0;
        }
    }

    /**
     * Computes free bytes for the app cache directory the same way, without a mounted-state check.
     */
    private long getCacheDirAvailableSpaces() {
        File path = CalendarApplication.getInstance().getCacheDir();
        StatFs stat = new StatFs(path.getPath());

        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();

        return availableBlocks * blockSize;
    }
}
