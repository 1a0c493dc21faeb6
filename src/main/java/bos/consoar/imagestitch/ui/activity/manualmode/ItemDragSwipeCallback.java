/*
 * Lets the image list be reordered by dragging in any direction and an item be deleted by swiping
 * left. Each change is made to activity.images first, then reported to the adapter so both stay in
 * step.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

class ItemDragSwipeCallback extends ItemTouchHelper.Callback {
    final ManualModeActivity activity;

    ItemDragSwipeCallback(final ManualModeActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
        final int swipeFlags = ItemTouchHelper.LEFT;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        final int fromPosition = viewHolder.getAdapterPosition();
        final int toPosition = target.getAdapterPosition();
        boolean moved = false;
        // NO_POSITION means a holder has no adapter position at the moment, so the move is refused
        // and false is returned.
        if (fromPosition != RecyclerView.NO_POSITION && toPosition != RecyclerView.NO_POSITION) {
            // Removing then inserting shifts the neighbours: [A,B,C] moving 0 to 2 becomes
            // [B,C,A].
            activity.images.add(toPosition, activity.images.remove(fromPosition));
            recyclerView.getAdapter().notifyItemMoved(fromPosition, toPosition);
            moved = true;
        }
        return moved;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        final int position = viewHolder.getAdapterPosition();
        // The item is removed before notifyItemRemoved, so the adapter's count already matches
        // when it is told.
        if (position != RecyclerView.NO_POSITION) {
            activity.images.remove(position);
            activity.recyclerView.getAdapter().notifyItemRemoved(position);
        }
    }
}
