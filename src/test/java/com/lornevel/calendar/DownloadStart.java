/*
 * Serves as a manual download run rather than an assertion test. It starts the app under
 * Robolectric, gives StatFs the cache directory's real disk space, and then downloads the apk
 * named by -Durl on the test thread. Progress, the result or a failure is printed to stdout.
 */
package com.lornevel.calendar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/**
 * 启动应用并下载 -Durl 给出的apk: mvn -B test -Dtest=DownloadStart -Durl=...
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadStart {

    @Test
    public void start() {
        // Robolectric的StatFs默认报0空闲, 告诉它缓存目录真实的空闲空间
        File cacheDir = CalendarApplication.getInstance().getCacheDir();
        int block = ShadowStatFs.BLOCK_SIZE;
        // Byte counts are divided by the shadow's block size, because registerStats takes block
        // counts as ints.
        ShadowStatFs.registerStats(cacheDir, (int) (cacheDir.getTotalSpace() / block),
                (int) (cacheDir.getFreeSpace() / block), (int) (cacheDir.getUsableSpace() / block));
        new ApkDownloadTask(System.getProperty("url"), new ApkDownloadTask.ApkDownloadListener() {
            @Override
            public void downloadComplete(File file) {
                System.out.println("downloaded: " + file + " (" + file.length() + " bytes)");
            }

            @Override
            public void downloadProgress(int cur, int total) {
                System.out.println(cur + "/" + total);
            }

            @Override
            public void downloadFail() {
                System.out.println("download failed");
            }
        }).run();
    }
}
