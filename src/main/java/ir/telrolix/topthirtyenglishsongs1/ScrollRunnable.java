/*
 * Scrolls the activity's lyric scroll view smoothly until the given line's top edge sits at the
 * top of the view. The activity posts it to that scroll view.
 */
package ir.telrolix.topthirtyenglishsongs1;

import android.widget.TextView;

public class ScrollRunnable implements Runnable {
    public final musicPlayer_Activity2 activity;
    public final TextView view;

    public ScrollRunnable(musicPlayer_Activity2 activity, TextView view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void run() {
        activity.scrollView.smoothScrollTo(0, view.getTop());
    }
}
