/*
 * Checks the application that Robolectric starts from the manifest. getInstance must return that
 * object, and the screen-size getters must report the 480 by 800 set in the Config qualifiers.
 * After startup, CrashHandler must be the default uncaught-exception handler.
 */
package com.lornevel.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp")
public class CalendarApplicationTest {

    @Test
    public void startsFromManifest() {
        assertSame(RuntimeEnvironment.getApplication(), CalendarApplication.getInstance());
        assertEquals(480, CalendarApplication.getScreenWidth());
        assertEquals(800, CalendarApplication.getScreenHeight());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
    }
}
