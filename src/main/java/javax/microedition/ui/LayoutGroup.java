/*
 * Absolute layout: each visible child is placed at the x, y of its PositionParams and sized by its
 * own measurement, and the group measures itself to the furthest right and bottom child edge. GONE
 * children are skipped in both passes. Every child must carry PositionParams; addView without
 * params gets them from generateDefaultLayoutParams, at 0, 0.
 */
package javax.microedition.ui;

import android.view.View;
import android.view.ViewGroup;

import javax.microedition.midlet.MIDlet;

public final class LayoutGroup extends ViewGroup {

    private int paddingRight;
    private int paddingLeft;
    private int paddingTop;
    private int paddingBottom;

    public LayoutGroup() {
        super(MIDlet.getContext());
    }

    @Override
    protected final LayoutParams generateDefaultLayoutParams() {
        return new PositionParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, 0, 0);
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                // A child with any other params type fails here with ClassCastException.
                final PositionParams lp = (PositionParams) child
                        .getLayoutParams();
                int left = paddingLeft + lp.x;
                int top = paddingTop + lp.y;
                // Uses the sizes from onMeasure, so children are not stretched to fit the group.
                child.layout(left, top, left + child.getMeasuredWidth(), top
                        + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = 0;
        int maxHeight = 0;

        final int count = getChildCount();

        measureChildren(widthMeasureSpec, heightMeasureSpec);

        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                final PositionParams lp = (PositionParams) child
                        .getLayoutParams();
                // A child at x 20 that measures 100 wide reaches 120.
                int width = lp.x + child.getMeasuredWidth();
                int height = lp.y + child.getMeasuredHeight();
                maxWidth = Math.max(maxWidth, width);
                maxHeight = Math.max(maxHeight, height);
            }
        }

        maxWidth += paddingLeft + paddingRight;
        maxHeight += paddingTop + paddingBottom;
        maxHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        // resolveSize lets an exact parent spec win and caps the size at an at-most spec.
        final int width = resolveSize(Math.max(maxWidth,
                getSuggestedMinimumWidth()), widthMeasureSpec);
        final int height = resolveSize(maxHeight, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }
}
