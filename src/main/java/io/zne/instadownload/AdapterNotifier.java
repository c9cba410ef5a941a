/*
 * Schedules a full adapter refresh for a RecyclerView using a Handler on the calling thread. It
 * checks every 300 ms until the view is neither computing layout nor animating and
 * notifyDataSetChanged succeeds. A null view schedules nothing.
 */
package io.zne.instadownload;

import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

public class AdapterNotifier {
    public static void notifyWhenReady(final RecyclerView recyclerView){
        if(recyclerView != null) {
            final Handler handler = new Handler();
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if (!recyclerView.isComputingLayout() && !recyclerView.isAnimating()) {
                        try {
                            recyclerView.getAdapter().notifyDataSetChanged();
                            return;
                        } catch (IllegalStateException e) {
                            Log.e("ContentValues", e.getMessage(), e);
                        }
                    }
                    // Reached when the view is busy or the notify threw, so the runnable reposts
                    // itself and tries again.
                    handler.postDelayed(this, 300);
                }
            };

            handler.postDelayed(runnable, 300);
        }
    }
}
