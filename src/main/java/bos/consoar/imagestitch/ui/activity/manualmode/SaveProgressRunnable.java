/*
 * Switches the stitch task's progress dialog text to a saving notice when run.
 */
package bos.consoar.imagestitch.ui.activity.manualmode;

class SaveProgressRunnable implements Runnable {
    final ManualModeActivity.StitchTask task;

    SaveProgressRunnable(final ManualModeActivity.StitchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.activity.progressDialog.setMessage("正在保存图片，请稍等……");
    }
}
