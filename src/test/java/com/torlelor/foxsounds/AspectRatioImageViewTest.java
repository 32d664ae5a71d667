/*
 * Robolectric test of AspectRatioImageView's measuring. Each view gets a 200 by 100 drawable, an
 * aspect of 2, plus flags choosing which side follows the other, and is measured under AT_MOST
 * bounds. The capped case also names a parent by id and a width ratio, which limits the width to a
 * fraction of that ancestor's width.
 */
package com.torlelor.foxsounds;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * One set-up activity supplies the context and window for every view.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private AspectRatioImageView view(String flags, String widthRatio) {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.aspectRatioFlags, flags)
                .addAttribute(R.attr.aspectRatioParent, "@id/recycler")
                .addAttribute(R.attr.aspectRatioWidthRatio, widthRatio)
                .build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        view.setImageDrawable(drawable);
        return view;
    }

    private static int[] measure(View view, int width, int height) {
        // AT_MOST lets the view pick any size up to the bounds, so the measured size shows what
        // the view itself computed.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        return new int[] {view.getMeasuredWidth(), view.getMeasuredHeight()};
    }

    @Test
    public void sizesFromDrawableAspectAndChosenAncestor() {
        // Height follows width: 300 wide gives 150 high.
        assertEquals(150, measure(view("heightFollowsWidth", "1.0"), 300, 1000)[1]);
        // Width follows height: 90 high gives 180 wide.
        assertEquals(180, measure(view("widthFollowsHeight", "1.0"), 1000, 90)[0]);

        // Both: the drawable fits into half of the ancestor's fixed 400 width.
        FrameLayout ancestor = new FrameLayout(activity);
        ancestor.setId(R.id.recycler);
        // Half of 400 gives 200 wide, and the drawable's aspect of 2 then gives 100 high, well
        // under the 1000 that the spec allows.
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 1000));
        AspectRatioImageView capped = view("heightFollowsWidth|widthFollowsHeight", "0.5");
        ancestor.addView(capped);
        int[] size = measure(capped, 1000, 1000);
        assertEquals(200, size[0]);
        assertEquals(100, size[1]);

        // With no ancestor of that id, the search ends at the window's root and nothing caps.
        AspectRatioImageView uncapped = view("heightFollowsWidth", "0.5");
        // These are the first case's 300 by 1000 bounds, and the height is the same 150, so the
        // 0.5 ratio has no effect.
        activity.setContentView(uncapped);
        assertEquals(150, measure(uncapped, 300, 1000)[1]);
    }
}
