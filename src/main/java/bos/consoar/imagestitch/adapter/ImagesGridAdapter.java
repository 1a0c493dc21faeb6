/*
 * RecyclerView adapter that shows each ImageBox's file as a thumbnail, loaded by Picasso and
 * center-cropped to fill the grid cell. Each holder is inflated from grid_item and keeps the click
 * and long-click listeners the adapter holds at the moment it is created. The listener setters
 * must therefore run before the first layout, or earlier holders keep null listeners. Clicks
 * report the holder's current adapter position. The adapter keeps the list it is given rather than
 * a copy, so changes to that list show up here.
 */
package bos.consoar.imagestitch.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.listener.ItemLongClickListener;
import bos.consoar.imagestitch.support.listener.OnItemClickListener;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

public class ImagesGridAdapter extends RecyclerView.Adapter<ImagesGridAdapter.ViewHolder>  {

    private List<ImageBox> imageBoxes;

    private Context context;

    /**
     * Forwards item clicks to the listeners passed in; a null listener makes that gesture do
     * nothing.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imageView;
        private OnItemClickListener clickListener;
        private ItemLongClickListener longClickListener;

        public ViewHolder(View itemView, OnItemClickListener onItemClick, ItemLongClickListener itemLongClickListener){
            super(itemView);
            imageView = (ImageView)itemView.findViewById(R.id.image);
            clickListener = onItemClick;
            longClickListener = itemLongClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
            // removed or awaiting a layout pass, so listeners may receive -1.
            if (clickListener != null)
                clickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null)
                longClickListener.onItemLongClick(v, getAdapterPosition());
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }

    }

    private OnItemClickListener clickListener;
    private ItemLongClickListener longClickListener;

    public ImagesGridAdapter(Context context, List<ImageBox> imageBoxes){
        this.context = context;
        this.imageBoxes = imageBoxes;
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        recycleHolder(holder);
    }

    /**
     * Only delegates to the default recycling; no per-holder cleanup happens here.
     */
    public void recycleHolder(ViewHolder holder){
        super.onViewRecycled(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        // The listeners are captured now, and a later setter call does not reach holders that
        // already exist.
        return new ViewHolder(v, clickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        bindHolder(viewHolder, position);
    }

    public void bindHolder(ViewHolder viewHolder, final int position){
        // Throws if position is outside the list, so the list must not shrink without notifying
        // the adapter.
        final ImageBox imageBox = imageBoxes.get(position);
        // Returns without touching the ImageView, so a reused holder keeps whatever image it
        // showed before.
        if (imageBox == null || imageBox.getPath() == null){
            return;
        }

        File file = new File(imageBox.getPath());
        // fit() waits until the ImageView is measured and resizes to its bounds, centerCrop fills
        // the cell by trimming overflow, and into() replaces any earlier request for the same
        // view.
        Picasso.with(context)
                .load(file)
                .placeholder(R.drawable.loading)
                .error(R.drawable.default_error)
                .fit()
                .centerCrop()
                .into(viewHolder.imageView);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return imageBoxes == null ? 0 : imageBoxes.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClick){
        this.clickListener = onItemClick;
    }

    public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener){
        this.longClickListener = itemLongClickListener;
    }


}
