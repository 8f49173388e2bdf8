/*
 * On each draw pass, gives every visible row a -2 top margin, pulling each row up over the one
 * above it; nothing is drawn.
 */
package air.vjsol.macheV.live.CustomView;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {

    private final Context context;

    public SimpleDividerItemDecoration(Context context) {
        this.context = context;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            final View view = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
            // setMargins takes pixels, so the overlap is two pixels whatever the screen density.
            params.setMargins(0, -2, 0, 0);
            view.setLayoutParams(params);
        }
    }
}
