/*
 * Measures AspectRatioImageView under exact 300 by 300 specs inside a 400 by 400 FrameLayout, with
 * a 200 by 100 drawable. Robolectric builds the adjust, ratioViewId and widthRatio attributes for
 * each case. The expected sizes show when height follows the drawable's 2:1 ratio and when an
 * ancestor caps the size.
 */
package com.cydevia.lagukangenband;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** The image view that sizes itself from its drawable, capped by an ancestor. */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * The parent gets the settings id so that ratioViewId can point at it. Its 400 px layout width
     * is the ancestor width that widthRatio scales.
     */
    private static AspectRatioImageView measured(AttributeSet attrs) {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        parent.setId(R.id.settings);
        parent.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        AspectRatioImageView view = new AspectRatioImageView(parent.getContext(), attrs);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        view.setImageDrawable(drawable);
        parent.addView(view);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        return view;
    }

    @Test
    public void heightFollowsWidthAndAnAncestorCapsTheSize() {
        // With adjust set to width, the width stays at the exact 300 and height becomes 300 × 100
        // / 200 = 150.
        AspectRatioImageView widthDriven = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width").build());
        assertEquals(300, widthDriven.getMeasuredWidth());
        assertEquals(150, widthDriven.getMeasuredHeight());

        // Half the ancestor's 400 px width caps the 300 px limit at 200, so the drawable keeps its size.
        AspectRatioImageView capped = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width|height")
                .addAttribute(R.attr.ratioViewId, "@id/settings").addAttribute(R.attr.widthRatio, "0.5").build());
        assertEquals(200, capped.getMeasuredWidth());
        assertEquals(100, capped.getMeasuredHeight());

        // In a window, an id that no ancestor has leaves the size uncapped.
        AspectRatioImageView uncapped = measured(Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, "width")
                .addAttribute(R.attr.ratioViewId, "@id/scrollview").addAttribute(R.attr.widthRatio, "0.5").build());
        // Placing the parent in an activity window gives the view real ancestors to search for the
        // scrollview id, and then it is measured again.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView((View) uncapped.getParent());
        uncapped.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        // 150 matches the width-driven case, so the 0.5 ratio was not applied.
        assertEquals(150, uncapped.getMeasuredHeight());
    }
}
