/*
 * Prepares the process at startup. It loads the native library, copies the listed assets into the
 * cache directory, and initializes the KBV bridge with storage paths, package name, version code
 * and the local UTC offset in hours. The crash handler is installed only when the bridge returns
 * 0.
 */
package com.landaria.realracer;

import android.app.Application;
import android.content.pm.PackageManager;

import com.landaria.kbvandroid.KbvManager;

import java.util.Calendar;
import java.util.Locale;

/** 
 * Application entry point. Loads the native library, prepares asset files
 * and configures the KBV manager.
 */
public class RealRacerApplication extends Application 
{
    private static final String TAG = "RealRacerApplication";
    private static final String[] ASSET_FILES = {"realracer_credits_sonix.mp4"};
    
    static {
        System.loadLibrary("kbvideo");
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();

        // Stays -1 if the package lookup fails, and that value is passed to the bridge.
        int version = -1;
        try
        {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        Calendar cal = Calendar.getInstance(Locale.getDefault());
        // Zone plus daylight offset in milliseconds, converted to minutes, then whole hours
        // truncated toward zero. For example, UTC+5:30 gives 19,800,000 ms, which is 330 minutes,
        // which is 5 hours.
        int hoursOffset = (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)) / (60 * 1000) / 60;

        for(int i = 0; i < ASSET_FILES.length; i++)
        {
            String filePathTo = getCacheDir().getAbsolutePath() + "/" + ASSET_FILES[i];
            Tools.prepareAssetFile(this, ASSET_FILES[i], filePathTo);
        }

        // initialize the KBV bridge with configuration paths and other app related info
        int err = KbvManager.initBridge(
                getFilesDir().getAbsolutePath(),
                getCacheDir().getAbsolutePath(),
                getAssets(),
                getPackageName(),
                version,
                hoursOffset);

        if(err != 0) return;
        
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(this, SplashActivity.class));
    }
}
