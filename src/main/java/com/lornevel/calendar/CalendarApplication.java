/*
 * Process-wide application object that stores itself in a static field on creation, so other
 * classes, such as the download task, can reach the cache directory through getInstance(). During
 * onCreate it records screen size, density and status bar height, installs the crash handler and
 * configures analytics. getInstance returns null until onCreate has run.
 */
package com.lornevel.calendar;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;

public class CalendarApplication  extends Application
{
    static CalendarApplication app;
    public static int ArticlePhotoHeight;
    private float density;
    private int densityDpi;
    public static String CHANNEL_S  = "yingyongbao";
	@Override
	public void onCreate() {
		super.onCreate();
        app = this;
        // Fills the static screen fields; getScreenWidth and getScreenHeight return 0 until this
        // runs.
        getDpi();
        CrashHandler.getInstance().init(getApplicationContext());
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
	}
    public static CalendarApplication getInstance() {
        return app;
    }

    private void getDpi(){
        WindowManager wManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wManager.getDefaultDisplay().getMetrics(dm);
        density = dm.density;
        densityDpi = dm.densityDpi;
        screenWidth = wManager.getDefaultDisplay().getWidth();
        screenHeight = wManager.getDefaultDisplay().getHeight();

        Class<?> c = null;
        Object obj = null;
        Field field = null;
        int x = 0;
        try {
            // 通过反射读取系统状态栏高度
            c = Class.forName("com.android.internal.R$dimen");
            obj = c.newInstance();
            field = c.getField("status_bar_height");
            x = (Integer) field.get(obj);
            statusBarHeight = getResources().getDimensionPixelSize(x);
        }  catch (Exception e1) {
            e1.printStackTrace();
        }
        System.out.println("Levin:screenwidth="+screenWidth+"  screenHeight="+screenHeight+" density="+density+" densityDpi="+densityDpi);
    }


    private static int screenWidth;
    private static int screenHeight;
    private static int statusBarHeight;
    public static int getScreenWidth(){
        return screenWidth ;
    }
    public static int getScreenHeight(){
        return screenHeight;
    }

    @Override
    public void onTerminate() {
        // Killing its own process ends execution here, so the super call that follows is not
        // reached in practice.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onTerminate();
    }
}
