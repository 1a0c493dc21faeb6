/*
 * Lets the user reorder the activity's image list by dragging in any of four directions, and
 * remove an item by swiping left. Each change edits activity.imageItems first and then notifies
 * the adapter, so the list and its grid stay in step.
 */
package bos.consoar.imagestitch.ui;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

class ImageDragCallback extends ItemTouchHelper.Callback {
    final MainActivity activity;

    ImageDragCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return makeMovementFlags(
                ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                ItemTouchHelper.LEFT);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        // A holder with no adapter position refuses the move.
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        } else {
            // Removing and then inserting shifts the item and its neighbours: moving from 0 to 2
            // in [A,B,C] removes A to give [B,C], then inserts it at 2 for [B,C,A].
            activity.imageItems.add(to, activity.imageItems.remove(from));
            recyclerView.getAdapter().notifyItemMoved(from, to);
            return true;
        }
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // A holder already detached reports NO_POSITION; the check skips it, so nothing is removed
        // and no notification is sent.
        int index = viewHolder.getAdapterPosition();
        if (index != RecyclerView.NO_POSITION) {
            activity.imageItems.remove(index);
            activity.imageGrid.getAdapter().notifyItemRemoved(index);
        }
    }

}
