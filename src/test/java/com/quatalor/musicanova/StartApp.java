/*
 * Launches every launcher activity of the app's package under Robolectric, with a loopback server
 * serving a podcast and a ServiceHost answering the services. After each screen is set up, the
 * host runs the services it started, and the test prints the screen's title and the text of each
 * row the recycler lays out. The server and the host stay open for all screens and are closed, in
 * reverse order, when the loop ends.
 */
package com.quatalor.musicanova;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The app's start here, with Robolectric as its host: launches each launcher entry of the
 * manifest and prints the screen's title and the rows it shows. Tracks on this machine's loopback
 * are served while it runs.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Only this package's launcher entries are listed, and with no entry nothing is printed.
        List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        try (LoopbackServer server = new LoopbackServer().servePodcast();
             ServiceHost host = new ServiceHost(RuntimeEnvironment.getApplication())) {
            for (ResolveInfo entry : entries) {
                Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                // The launcher intent is copied with an explicit class, so the activity sees the
                // same action and category a real launch gives.
                Activity activity = Robolectric.buildActivity(screen, new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)).setup().get();
                // Runs after setup, so any loading the screen started during creation has finished
                // before its rows are read.
                host.run();
                System.out.println("== " + activity.getTitle());
                RecyclerView rows = rows(activity);
                for (int i = 0; i < rows.getChildCount(); i++)
                    System.out.println("   " + text(rows.getChildAt(i)));
            }
        }
    }

    private static RecyclerView rows(Activity activity)
    {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        // RecyclerView creates its row views only during layout, so without this the child count
        // would be zero. A 480 by 1600 area limits the output to the rows that fit in it.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 1600);
        return rows;
    }

    private static String text(View view)
    {
        // A TextView gives its text, a ViewGroup joins its children's non-empty texts depth-first
        // with " | ", and any other view gives "". For example, a row holding TextViews "A" and
        // "B" and an ImageView gives "A | B".
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        StringBuilder line = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String part = text(((ViewGroup) view).getChildAt(i));
                if (!part.isEmpty())
                    line.append(line.length() > 0 ? " | " : "").append(part);
            }
        }
        return line.toString();
    }
}
