/*
 * Runs ApkDownloadTask synchronously against a local HttpServer, with the test class as the
 * listener. The listener callbacks record completion, progress and failure into fields that each
 * test asserts on. setUp tells Robolectric's StatFs shadow that the cache dir has ample room. The
 * cases cover success, a 404, a body shorter than its declared length, too little space, mounted
 * external storage, and cancelling from a progress callback.
 */
package com.lornevel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class ApkDownloadTaskTest implements ApkDownloadTask.ApkDownloadListener {

    private static final int SIZE = 10000;

    private static final int ROOM = 100000; // 块数, 约400MB

    private HttpServer mServer;
    private File mCacheDir;
    private ApkDownloadTask mTask;
    private boolean mCancelOnProgress;
    private File mDone;
    private boolean mFailed;
    private int mCur;
    private int mTotal;

    @Before
    public void setUp() throws Exception {
        // Port 0 makes the OS pick a free port, which download reads back from getAddress.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean found = path.equals("/app.apk") || path.equals("/short.apk");
            byte[] body = found ? new byte[SIZE] : "not found".getBytes();
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            // short.apk declares SIZE (10000) bytes but writes only 5000 before closing, so the
            // client receives a truncated body; any other path gets a 404 with a "not found" body.
            exchange.getResponseBody().write(body, 0, path.equals("/short.apk") ? SIZE / 2 : body.length);
            exchange.close();
        });
        mServer.start();
        mCacheDir = CalendarApplication.getInstance().getCacheDir();
        // Total, free and available blocks are all ROOM, so the space check passes unless a test
        // registers smaller stats.
        ShadowStatFs.registerStats(mCacheDir, ROOM, ROOM, ROOM);
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    private void download(String name) {
        mTask = new ApkDownloadTask("http://127.0.0.1:" + mServer.getAddress().getPort() + "/" + name, this);
        // run() executes on the test thread, so all callbacks have already fired when it returns.
        mTask.run();
    }

    @Test
    public void downloadsIntoCacheDirWithProgress() throws Exception {
        download("app.apk");
        assertEquals(new File(mCacheDir, "app.apk"), mDone);
        assertEquals(SIZE, mDone.length());
        assertEquals(SIZE, mCur);
        assertEquals(SIZE, mTotal);
        // Waits for every child process of the test JVM to exit, so a permission change made by a
        // spawned process has finished before the check below.
        ProcessHandle.current().children().forEach(p -> p.onExit().join()); // chmod
        assertFalse(Files.getPosixFilePermissions(mDone.toPath()).contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void notFoundFails() {
        download("missing.apk");
        assertTrue(mFailed);
        assertFalse(new File(mCacheDir, "missing.apk").exists());
    }

    @Test
    public void truncatedDownloadFails() {
        download("short.apk");
        assertTrue(mFailed);
        assertNull(mDone);
        assertFalse(new File(mCacheDir, "short.apk").exists());
    }

    @Test
    public void tooLittleRoomFails() {
        // Registering again replaces setUp's stats, leaving 100 blocks instead of 100000.
        ShadowStatFs.registerStats(mCacheDir, 100, 100, 100);
        download("app.apk");
        assertTrue(mFailed);
        assertNull(mDone);
    }

    @Test
    public void mountedExternalStorageIsTakenFirst() {
        // With external storage mounted and given room, the file is expected on external storage
        // rather than in the cache dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File external = Environment.getExternalStorageDirectory();
        ShadowStatFs.registerStats(external, ROOM, ROOM, ROOM);
        download("app.apk");
        assertEquals(new File(external, "app.apk"), mDone);
        assertEquals(SIZE, mDone.length());
    }

    @Test
    public void cancelStopsBeforeComplete() {
        mCancelOnProgress = true;
        download("app.apk");
        assertNull(mDone);
        assertFalse(new File(mCacheDir, "app.apk").exists());
    }

    @Override
    public void downloadComplete(File file) {
        mDone = file;
    }

    @Override
    public void downloadProgress(int cur, int total) {
        mCur = cur;
        mTotal = total;
        if (mCancelOnProgress) {
            // Cancelling inside the first progress callback must leave no completion call and no
            // partial file behind.
            mTask.cancel();
        }
    }

    @Override
    public void downloadFail() {
        mFailed = true;
    }
}
