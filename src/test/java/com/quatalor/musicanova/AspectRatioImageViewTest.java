/*
 * Checks how AspectRatioImageView sizes itself. It keeps the drawable's aspect ratio and caps the
 * size at a share of the ancestor whose id matches ratioViewId, when such an ancestor exists.
 */
package com.quatalor.musicanova;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest
{
    @Test
    public void keepsTheDrawablesRatioInsideTheReferenceViewsShare()
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both sides adjust, bounded by half the width and half the height of the view whose id is
        // android.R.id.list.
        AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioViewId, "@android:id/list")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "0.5")
                .build());
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(600, 300);
        view.setImageDrawable(drawable);

        FrameLayout reference = new FrameLayout(activity);
        reference.setId(android.R.id.list);
        // The bound comes from these 400x300 layout params, since the frame itself is never
        // measured.
        reference.setLayoutParams(new FrameLayout.LayoutParams(400, 300));
        reference.addView(view);

        // The bound is half the reference view, 200x150; a 600x300 drawable fits it at 200x100.
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        assertEquals(200, view.getMeasuredWidth());
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the walk ends at the window and no cap applies.
        reference.setId(View.NO_ID);
        // Attaching the frame to the activity gives the walk a window to stop at. A width of 1000
        // then fixes a height of 500 from the 2:1 drawable.
        activity.setContentView(reference);
        view.measure(spec, spec);
        assertEquals(1000, view.getMeasuredWidth());
        assertEquals(500, view.getMeasuredHeight());
    }
}
