package com.quatalor.musicanova;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call: it loads no ad and reaches no network, so the
 * screens' ad containers stay empty.
 */
public final class AdManager
{
    private AdManager()
    {
    }

    public static void loadContentAd(Activity activity, LinearLayout container)
    {
    }

    public static void onActivityRestart()
    {
    }
}
