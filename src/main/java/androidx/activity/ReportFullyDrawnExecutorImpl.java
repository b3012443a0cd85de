/*
 * Drives a per-frame check on an activity's decor view. execute stores a pending runnable and
 * forces a redraw, and onDraw runs that runnable on the next draw. onDrawScheduled marks whether
 * this object is the active draw listener, and endWatchTimeMillis holds an uptime deadline in
 * milliseconds. If the activity's fully-drawn reporter flag is set after a run, or the deadline
 * passes with nothing pending, onDraw posts itself so that run detaches the listener.
 */
package androidx.activity;

import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.invoke.VarHandle;

import app.core.ResultHolder;
import app.core.TaskExecutor;
import app.core.InitTask;
import app.core.BaseActivity;

public final class ReportFullyDrawnExecutorImpl implements TaskExecutor, ViewTreeObserver.OnDrawListener, Runnable {
    public Runnable currentRunnable;
    public BaseActivity activity;
    public boolean onDrawScheduled;
    public long endWatchTimeMillis;

    @Override
    public final void run() {
        // Detaching happens here, in a posted task, rather than inside onDraw while the observer
        // is still dispatching.
        activity.getWindow().getDecorView().getViewTreeObserver().removeOnDrawListener(this);
    }

    @Override
    public final void onDraw() {
        Runnable runnable = currentRunnable;
        if (runnable != null) {
            runnable.run();
            currentRunnable = null;
            ResultHolder fullyDrawnReporter = activity.mFullyDrawnReporter;
            synchronized (fullyDrawnReporter.value) {
                if (!fullyDrawnReporter.flag) {
                    return;
                }
            }
            onDrawScheduled = false;
            activity.getWindow().getDecorView().post(this);
            return;
        }
        if (SystemClock.uptimeMillis() > endWatchTimeMillis) {
            onDrawScheduled = false;
            activity.getWindow().getDecorView().post(this);
        }
    }

    @Override
    public final void execute(Runnable runnable) {
        currentRunnable = runnable;
        View view = activity.getWindow().getDecorView();
        if (onDrawScheduled) {
            // invalidate is used only on the main thread; other threads use postInvalidate.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                view.invalidate();
                return;
            } else {
                view.postInvalidate();
                return;
            }
        }
        InitTask task = new InitTask((byte) 4);
        task.target = this;
        VarHandle.storeStoreFence();
        view.postOnAnimation(task);
    }
}
