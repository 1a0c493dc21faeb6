/*
 * RecyclerView adapter that shows each ImageBox's cropped region, scaled to at most half the
 * screen width. Binding sets the ImageView's height to the crop's aspect ratio and shows a shared
 * placeholder. It then starts an AsyncTask that gets the full image from the shared BitmapCache or
 * decodes and rotates it, crops and scales it, and displays it. Each scaled result is kept per
 * position so it can be recycled when replaced or when recycleBitmaps is called. The screen width
 * comes from AppApplication, so the application must already be created, and listeners must be set
 * before holders are created.
 */
package bos.consoar.imagestitch.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import bos.consoar.imagestitch.AppApplication;
import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.BitmapCache;
import bos.consoar.imagestitch.support.listener.ItemLongClickListener;
import bos.consoar.imagestitch.support.listener.OnItemClickListener;
import bos.consoar.imagestitch.support.util.BitmapLoader;
import bos.consoar.imagestitch.support.util.BitmapUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ManualModeImagesAdapter extends RecyclerView.Adapter<ManualModeImagesAdapter.ViewHolder> {

    private List<ImageBox> imageBoxes;
    private BitmapCache bitmapCache;
    private Bitmap placeholderBitmap;
    private Context context;

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imageView;
        private OnItemClickListener clickListener;
        private ItemLongClickListener longClickListener;

        public ViewHolder(View itemView, OnItemClickListener onItemClick, ItemLongClickListener itemLongClickListener) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.image);
            clickListener = onItemClick;
            longClickListener = itemLongClickListener;
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }


        @Override
        public void onClick(View v) {
            if (clickListener != null)
                clickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (longClickListener != null)
                longClickListener.onItemLongClick(v, getAdapterPosition());
            return true;
        }

    }

    private OnItemClickListener clickListener;
    private ItemLongClickListener longClickListener;
    /**
     * Owns the last scaled bitmap made for each adapter position; these are the only bitmaps this
     * adapter recycles.
     */
    private Map<Integer, Bitmap> bitmapsByPosition;

    public ManualModeImagesAdapter(Context context, List<ImageBox> imageBoxes) {
        this.context = context;
        this.imageBoxes = imageBoxes;
        bitmapCache = BitmapCache.getInstance();
        bitmapsByPosition = new HashMap<>();
        // Decoded once and shared by every item while its real image loads.
        placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_error);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        recycleHolder(holder);
    }

    public void recycleHolder(ViewHolder holder) {
        super.onViewRecycled(holder);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public ViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.manual_item, parent, false);
        return new ViewHolder(v, clickListener, longClickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, final int position) {
        bindHolder(viewHolder, position);
    }

    public void bindHolder(final ViewHolder viewHolder, final int position) {
        final ImageBox imageBox = imageBoxes.get(position);
        if (imageBox == null || imageBox.getPath() == null) {
            return;
        }
        // Shows the placeholder at once, so a reused view does not keep the previous item's
        // picture while the task runs.
        viewHolder.imageView.setImageBitmap(placeholderBitmap);

        // item width is at most half the screen width, height keeps the crop's aspect ratio
        Rect rect = imageBox.getCropRect();
        double maxScaleWidth = (double) AppApplication.getInstance().getScreenWidth() / 2;
        // rect.width() / 2 is integer division, so a 601-pixel crop gives 300. Example with a
        // 1080-pixel screen (limit 540): a 1600x900 crop gives 800 > 540, so maxWidth = 540 and h
        // = 540/1600*900 = 303.75, truncated to 303. A 600x400 crop gives 300 and h = 200.
        double maxWidth = (rect.width() / 2 > maxScaleWidth) ? maxScaleWidth : rect.width() / 2;
        int h = (int) (maxWidth / rect.width() * rect.height());
        // The cast requires the image's parent in manual_item to be a LinearLayout; any other
        // parent throws ClassCastException.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)viewHolder.imageView.getLayoutParams();
        layoutParams.height = h;
        viewHolder.imageView.setLayoutParams(layoutParams);

        // Each bind starts a new task, and AsyncTask.execute runs them one after another on its
        // default serial executor.
        new LoadBitmapTask(viewHolder.imageView, position).execute(imageBox.getPath());
    }

    class LoadBitmapTask extends AsyncTask<String, Object, Bitmap> {

        private int position;
        private ImageView imageView;
        private final Object lock = new Object();

        public LoadBitmapTask(ImageView imageView, int position) {
            this.imageView = imageView;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadScaledBitmap(params);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected Bitmap loadScaledBitmap(String... params) {
            // Repeats the width limit from bindHolder so the decoded bitmap matches the height
            // already given to the view.
            Rect originFrameRect = imageBoxes.get(position).getCropRect();
            double maxScaleWidth = (double) AppApplication.getInstance().getScreenWidth() / 2;
            double maxWidth = (originFrameRect.width() / 2 > maxScaleWidth) ? maxScaleWidth : originFrameRect.width() / 2;

            Bitmap bitmap =  loadBitmap(params[0]);
            // The crop rectangle is applied after EXIF rotation, so its coordinates refer to the
            // upright image.
            bitmap = BitmapUtils.crop(bitmap, originFrameRect);
            // The height follows the cropped bitmap's own ratio; the 1600x900 crop with maxWidth
            // 540 becomes 540x303.
            Bitmap scaledBitmap = BitmapUtils.scale(
                    bitmap,
                    (int) maxWidth,
                    (int) (maxWidth / bitmap.getWidth() * bitmap.getHeight())
            );
            // keep one scaled bitmap per position, recycling the one it replaces
            synchronized (lock) {
                // The unscaled crop is freed in both branches. When the position already has a
                // bitmap from an earlier bind, that one is recycled and replaced, so each position
                // holds at most one.
                if (bitmapsByPosition.get(position) == null) {
                    bitmap.recycle();
                    bitmapsByPosition.put(position, scaledBitmap);
                } else {
                    bitmap.recycle();
                    bitmapsByPosition.get(position).recycle();
                    bitmapsByPosition.put(position, scaledBitmap);
                }
            }
            return scaledBitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            // A null result leaves the placeholder showing.
            if (bitmap != null) {
                this.imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            showBitmap(bitmap);
        }
    }

    /**
     * Frees every stored scaled bitmap and forgets them. Android throws when drawing a recycled
     * bitmap, so this belongs where the adapter's views are no longer shown.
     */
    public void recycleBitmaps(){
        for (Map.Entry<Integer, Bitmap> entry: bitmapsByPosition.entrySet()){
            entry.getValue().recycle();
        }
        bitmapsByPosition.clear();
    }

    /**
     * The cache is keyed by file path and stores the image after rotation. A later hit therefore
     * needs no EXIF read, and an angle of 0 skips rotating.
     */
    private Bitmap loadBitmap(String filename) {
        Bitmap bitmap = bitmapCache.getBitmap(filename);
        if (bitmap == null) {
            bitmap = BitmapLoader.decodeFile(filename);
            int angle;
            if ((angle = BitmapUtils.readRotation(filename)) != 0) {
                bitmap = BitmapUtils.rotate(bitmap, angle);
            }
            bitmapCache.putBitmap(filename, bitmap);
        }

        return bitmap;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return imageBoxes == null ? 0 : imageBoxes.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClick) {
        this.clickListener = onItemClick;
    }

    public void setOnItemLongClickListener(ItemLongClickListener itemLongClickListener) {
        this.longClickListener = itemLongClickListener;
    }


}
