/*
 * Installs a recording lambda as the default handler and then inits CrashHandler, so the lambda
 * becomes the next handler in the chain. It crashes two threads in turn, then checks that
 * crash.log holds both traces in order and that the first exception reached the lambda.
 */
package com.lornevel.calendar;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    @Test
    public void crashIsAppendedToLogThenHandedOn() throws Exception {
        List<Throwable> handedOn = new ArrayList<>();
        // This must come before init, because init captures whatever default is set at that
        // moment.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        CalendarApplication app = CalendarApplication.getInstance();
        CrashHandler.getInstance().init(app);

        IllegalStateException first = new IllegalStateException("boom");
        crash(first);
        crash(new IllegalArgumentException("again"));

        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()));
        assertTrue(log.contains("java.lang.IllegalStateException: boom"));
        assertTrue(log.contains("at " + CrashHandlerTest.class.getName()));
        assertTrue(log.indexOf("boom") < log.indexOf("again"));
        assertSame(first, handedOn.get(0));
    }

    private static void crash(RuntimeException e) throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw e;
        });
        thread.start();
        // Joining makes sure the handler has finished writing before the next crash starts and
        // before the log is read.
        thread.join();
    }
}
