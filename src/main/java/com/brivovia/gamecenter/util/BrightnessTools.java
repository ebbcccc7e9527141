package com.brivovia.gamecenter.util;

import android.content.Context;
import android.provider.Settings;

/**
 * 屏幕亮度工具
 */
public class BrightnessTools {

    /**
     * The system screen brightness, 0-255; 0 when the setting cannot be read.
     */
    public static int getScreenBrightness(Context ctx) {
        return Settings.System.getInt(ctx.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }
}
