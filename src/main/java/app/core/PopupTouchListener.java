/*
 * A press inside the showing popup's bounds schedules the popup's dismissTask after 250 ms, and
 * any release cancels it. Returning false leaves the touch to the view as well.
 */
package app.core;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class PopupTouchListener implements View.OnTouchListener
{
	public DropdownPopup popupController;

	@Override
	public final boolean onTouch(View v, MotionEvent ev)
	{
		DropdownPopup popup = popupController;

		DismissTask dismissTask = popup.dismissTask;
		Handler handler = popup.handler;
		PopupWindow window = popup.popupWindow;

		int action = ev.getAction();

		int x = (int) ev.getX();
		int y = (int) ev.getY();

		// Coordinates are cast to int and must fall in [0, width) and [0, height); e.g. x = 300 on
		// a 300-pixel-wide window is outside.
		if (action == MotionEvent.ACTION_DOWN &&
				window != null && window.isShowing() &&
				x >= 0 && x < window.getWidth() &&
				y >= 0 && y < window.getHeight())
		{
			handler.postDelayed(dismissTask, 250L);
		}
		else if (action == MotionEvent.ACTION_UP)
		{
			handler.removeCallbacks(dismissTask);
		}

		return false;
	}
}
