package bos.consoar.imagestitch.ui.activity.manualmode;

class SaveProgressRunnable implements Runnable {
    final ManualModeActivity.StitchTask overlay;

    SaveProgressRunnable(final ManualModeActivity.StitchTask overlay) {
        this.overlay = overlay;
    }

    @Override
    public void run() {
        overlay.activity.progressDialog.setMessage("正在保存图片，请稍等……");
    }
}
