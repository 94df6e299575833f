package androidx.swiperefreshlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Stand-in for androidx.swiperefreshlayout's SwipeRefreshLayout (not served here): a FrameLayout
 * that calls its listener when, while enabled, a touch is dragged down far enough from where it
 * went down, and shows a progress indicator above its content while refreshing.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int PULL_DISTANCE_DP = 64;

    private final ProgressBar progress;
    private OnRefreshListener listener;
    private float downY;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        progress = new ProgressBar(context);
        progress.setVisibility(GONE);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        progress.setVisibility(refreshing ? VISIBLE : GONE);
    }

    public boolean isRefreshing() {
        return progress.getVisibility() == VISIBLE;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
        }
        else if (event.getActionMasked() == MotionEvent.ACTION_UP && isEnabled() && listener != null
                && event.getY() - downY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density) {
            setRefreshing(true);
            listener.onRefresh();
        }
        return super.dispatchTouchEvent(event);
    }
}
