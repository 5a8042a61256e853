/*
 * Sizes an image view so that its drawable keeps its intrinsic aspect ratio inside the space it is
 * offered. The constructor reads layout attributes once into final fields. onMeasure first
 * computes the available content width and height from the measure specs minus padding. It may
 * tighten that space using a scaled size of a chosen ancestor. It then passes EXACTLY specs built
 * from the drawable's proportions to ImageView's own measuring.
 */
package com.quatalor.musicanova;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    /**
     * Id of an ancestor whose size, scaled by widthRatio and heightRatio, caps the space; -1 means
     * none was set.
     */
    private final int ratioViewId;
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        // read attributes
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);

        // The adjust attribute is a bit set: 1 adjusts the width, 2 adjusts the height, and 3
        // adjusts both.
        int adjust = ta.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        adjustWidth = (adjust & 1) == 1;
        adjustHeight = (adjust & 2) == 2;

        ratioViewId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
        widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        ta.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Retrieve the width and size mode.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int sizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        int sizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        int innerDeltaW = getPaddingLeft() + getPaddingRight();
        int innerDeltaH = getPaddingTop() + getPaddingBottom();

        // Content box available from the parent; it may be lowered below by the ratio ancestor but
        // never raised.
        double maxW = MeasureSpec.getSize(widthMeasureSpec)  - innerDeltaW;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - innerDeltaH;

        // The ancestor is looked up only when an id is set and at least one ratio differs from
        // 1.0. For example, an ancestor 400 px wide with widthRatio 0.5 and 20 px of horizontal
        // padding caps maxW at 180.
        if (ratioViewId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d)) {
            View p = (View) getParent();
            while (p != null) {
                if (p.getId() == ratioViewId) {
                    ViewGroup.LayoutParams lp = p.getLayoutParams();
                    if (lp != null) {
                        double parentW;
                        // A positive layout width is a fixed pixel size; MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // instead.
                        if (lp.width > 0) {
                            parentW = lp.width;
                        }
                        else {
                            parentW = p.getMeasuredWidth();
                        }

                        parentW = parentW*widthRatio - innerDeltaW;

                        double parentH;
                        if (lp.height > 0) {
                            parentH = lp.height;
                        }
                        else {
                            parentH = p.getMeasuredHeight();
                        }

                        parentH = parentH*heightRatio - innerDeltaH;

                        // Non-positive results, for example from an ancestor not yet measured,
                        // leave the limit unchanged.
                        if (parentW > 0 && maxW > parentW) maxW = parentW;
                        if (parentH > 0 && maxH > parentH) maxH = parentH;
                    }
                    // The search stops at the first ancestor with a matching id, even when it has
                    // no layout params.
                    break;
                }

                // The walk ends at the view root, whose parent is not a View.
                p = p.getParent() instanceof View ? (View) p.getParent() : null;
            }
        }

        Drawable d = getDrawable();

        if (d != null)
        {
            if (adjustWidth && adjustHeight) {
                double iw = d.getIntrinsicWidth();
                double ih = d.getIntrinsicHeight();

                if (iw <= 0 || ih <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The smaller scale factor fits both sides. With 300 by 200 available and a 100 by
                // 100 drawable, the factor is min(3, 2) = 2, giving 200 by 200.
                double ratioW = Math.min(Math.abs(maxW / iw), Math.abs(maxH / ih));

                // Adding 0.5 before truncating rounds to the nearest pixel.
                int nw = (int) (iw * ratioW + 0.5d);
                int nh = (int) (ih * ratioW + 0.5d);

                super.onMeasure(MeasureSpec.makeMeasureSpec(nw + innerDeltaW, MeasureSpec.EXACTLY),
                		MeasureSpec.makeMeasureSpec(nh + innerDeltaH, MeasureSpec.EXACTLY));
            }
            else if (adjustWidth) {
                // fixed width
                double iw = d.getIntrinsicWidth();

                // Drawables with no intrinsic size, such as colors, report -1, so the default
                // measuring is used.
                if (iw <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The height is derived from the available width: with maxW 200 and a 100 by 50
                // drawable, 0.5 + 200 * 50 / 100 gives 100, and padding is then added.
                int nw = (int) (0.5d + maxW * d.getIntrinsicHeight() / iw);

                super.onMeasure(widthMeasureSpec,
                		MeasureSpec.makeMeasureSpec(nw + innerDeltaH, MeasureSpec.EXACTLY));
            }
            else if (adjustHeight) {
                // fixed height
                double ih = d.getIntrinsicHeight();

                if (ih <= 0) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }

                // The width is derived from the available height: with maxH 120 and a 60 by 30
                // drawable, 0.5 + 120 * 60 / 30 gives 240.
                int nh = (int) (0.5d + maxH * d.getIntrinsicWidth() / ih);

                super.onMeasure(MeasureSpec.makeMeasureSpec(nh + innerDeltaW, MeasureSpec.EXACTLY),
                		heightMeasureSpec);
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }


}
