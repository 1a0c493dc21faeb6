package bos.consoar.imagestitch.ui;

import android.view.View;
import android.widget.Toast;

import bos.consoar.imagestitch.R;
import bos.consoar.imagestitch.model.ImageBox;
import bos.consoar.imagestitch.support.util.BitmapLoader;

class SaveAndDeleteClickListener implements View.OnClickListener {
    final MainActivity activity;

    SaveAndDeleteClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Copies the cached stitched image into the save folder from the settings. A null path
        // means the save failed, and then only the failure toast shows.
        String saveFolder = activity.cropSettings.getPath();
        String path = BitmapLoader.saveImage(activity.getApplicationContext(), saveFolder);
        if (path != null) {
            String info = String.format(activity.getString(R.string.save_success), path);
            Toast.makeText(activity, info, Toast.LENGTH_SHORT).show();
            boolean result = false;
            // Source images are deleted only after a successful save, and only when the settings
            // have delete-original enabled.
            if (activity.cropSettings.isDeleteOriginalEnabled()) {
                // stop at the first source image that cannot be deleted
                for (ImageBox it : activity.imageItems) {
                    result = BitmapLoader.deleteImage(activity.getApplicationContext(), it.getPath());
                    if (!result) {
                        break;
                    }
                }
                // If imageItems is empty, result stays false and the error toast shows. Files
                // deleted before a failure stay deleted, and the list is kept.
                if (result) {
                    Toast.makeText(activity, "成功删除原始图片~", Toast.LENGTH_SHORT).show();
                    activity.imageItems.clear();
                    activity.imagesAdapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(activity, "删除原始图片时发生错误！", Toast.LENGTH_SHORT).show();
                return;
            }
            return;
        }
        Toast.makeText(activity, activity.getString(R.string.save_failed), Toast.LENGTH_SHORT).show();
    }
}
