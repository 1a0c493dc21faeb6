/*
 * Keeps the toolbar title of the pager screen in step with the page in view. Only page selection
 * does anything here; scrolling and scroll-state changes are ignored.
 */
package bos.consoar.imagestitch.ui.activity;

import android.support.v4.view.ViewPager;

class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {

    final ViewPagerTouchImageViewActivity activity;

    ViewPagerPageChangeListener(ViewPagerTouchImageViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * ViewPager 的状态已经被改变时触发此方法
     */
    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * 当页面被选择（滑动选择）时，调用此方法
     */
    @Override
    public void onPageSelected(int position) {
        // The position is zero-based, so page 0 gives a title containing 1 and page 4 one
        // containing 5.
        activity.toolbar.setTitle("第" + (position + 1) + "张图");
    }
}
