/*
 * Draws the theme's list divider between the items of a RecyclerView laid out by a
 * LinearLayoutManager, in either orientation. getItemOffsets reserves one divider's thickness
 * before each item from adapter position 1 on, and onDrawOver paints the divider into that gap
 * after the children are drawn. Two flags can also add a divider before position 0 and after the
 * last child. With no divider drawable in the theme, nothing is reserved or drawn.
 */
package bos.consoar.imagestitch.support;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable mDivider;
    /**
     * When set, drawFirst also paints a divider for position 0, and drawLast adds one after the
     * last child.
     */
    private boolean drawFirst = false, drawLast = false;

    /**
     * Used if you want to use system default divider.
     */
    public DividerItemDecoration(Context context, AttributeSet attrs) {
        // listDivider is read from the context's theme. The drawable is taken before recycle,
        // because a recycled TypedArray must not be read.
        final TypedArray a = context
                .obtainStyledAttributes(attrs,
                        new int[]{android.R.attr.listDivider});
        mDivider = a.getDrawable(0);
        a.recycle();
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        if (mDivider == null) {
            return;
        }

        // Position 0 gets no offset, so n items get n - 1 gaps. Vertical lists add the intrinsic
        // height above each item, and horizontal lists add the intrinsic width to its left.
        if (parent.getChildPosition(view) >= 1) {
            int orientation = getOrientation(parent);
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.top = mDivider.getIntrinsicHeight();
            } else {
                outRect.left = mDivider.getIntrinsicWidth();
            }
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        // Without a divider this only defers to the base class.
        if (mDivider == null) {
            super.onDrawOver(c, parent, state);
            return;
        }

        // Initialization needed to avoid compiler warning
        int left = 0, right = 0, top = 0, bottom = 0, size;
        int orientation = getOrientation(parent);
        int childCount = parent.getChildCount();

        // Across the list the divider spans the padded interior. Along it, size is the divider's
        // thickness, and the remaining two edges are set per child below.
        if (orientation == LinearLayoutManager.VERTICAL) {
            size = mDivider.getIntrinsicHeight();
            left = parent.getPaddingLeft();
            right = parent.getWidth() - parent.getPaddingRight();
        } else { //horizontal
            size = mDivider.getIntrinsicWidth();
            top = parent.getPaddingTop();
            bottom = parent.getHeight() - parent.getPaddingBottom();
        }

        // Each divider fills the gap reserved by getItemOffsets, just outside the child's leading
        // margin. With drawFirst set, the item at position 0 gets one too.
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            // Skips the item at adapter position 0, matching the missing offset, unless drawFirst
            // is set.
            if (!drawFirst && parent.getChildPosition(child) < 1) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                // For example, a child at top 300 with topMargin 8 and a 2 px divider gets bounds
                // from 292 to 294.
                top = child.getTop() - params.topMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getLeft() - params.leftMargin;
                right = left + size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }

        // This uses the child at the highest view index, which is the last laid-out view and not
        // necessarily the adapter's last item.
        if (drawLast && childCount > 0) {
            View child = parent.getChildAt(childCount - 1);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child
                    .getLayoutParams();

            if (orientation == LinearLayoutManager.VERTICAL) {
                top = child.getBottom() + params.bottomMargin;
                bottom = top + size;
            } else { //horizontal
                left = child.getRight() + params.rightMargin;
                right = left + size;
            }
            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }

    /**
     * Callers get IllegalStateException whenever the layout manager is not a LinearLayoutManager
     * or a subclass of it.
     */
    private int getOrientation(RecyclerView parent) {
        if (parent.getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) parent
                    .getLayoutManager();
            return layoutManager.getOrientation();
        } else {
            throw new IllegalStateException(
                    "DividerItemDecoration can only be used with a LinearLayoutManager.");
        }
    }
}
