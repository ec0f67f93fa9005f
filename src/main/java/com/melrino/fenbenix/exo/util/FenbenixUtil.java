/*
 * Builds the user agent from the app's id and version, the device's Android release and
 * ExoPlayer's library token.
 */
package com.melrino.fenbenix.exo.util;

import android.os.Build;

import com.melrino.fenbenix.exo.models.AppConfig;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;

public class FenbenixUtil {

    /** For example "com.app/2.0 (Linux; Android 15) Fenbenix/1.1.1 ExoPlayerLib/2.19.1". */
    public static String createUserAgent(AppConfig appConfig) {
        return appConfig.getApplicationId() + "/" + appConfig.getAppVersion() + " (Linux; Android "
                + Build.VERSION.RELEASE + ") Fenbenix/1.1.1 " + ExoPlayerLibraryInfo.VERSION_SLASHY;
    }
}
