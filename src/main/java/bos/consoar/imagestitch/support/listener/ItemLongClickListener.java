package bos.consoar.imagestitch.support.listener;

import android.view.View;

public interface ItemLongClickListener {
    void onItemLongClick(View view, int position);
}
