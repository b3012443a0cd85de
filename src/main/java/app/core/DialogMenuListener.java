/*
 * Ties a dialog that shows a menu to that menu and its presenter. A click passes the adapter item
 * at the clicked position to the menu's q, and dismissal notifies the presenter. A close callback
 * for this menu, or any close when z is true, dismisses the dialog. Menu and back keys are tracked
 * from down to up through the window's key dispatcher state, so only a complete, uncanceled press
 * calls the menu's c(true) and dismisses. Other keys, repeats, and presses that cannot be tracked
 * go to performShortcut.
 */
package app.core;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

import app.core.pi;
import app.core.vk;

public final class DialogMenuListener implements DialogInterface.OnKeyListener, DialogInterface.OnClickListener,
	DialogInterface.OnDismissListener, MenuCloseCallback {

	public DialogWindow dialog;
	public vk menu;
	public pi presenter;

	@Override
	public final void onCloseMenu(vk menuBuilder, boolean z) {
		DialogWindow dialog = this.dialog;

		boolean isValidState = (z || menuBuilder == menu) && dialog != null;
		if (isValidState) {
			dialog.dismiss();
		}
	}

	@Override
	public final boolean onOpenSubMenu(vk menuBuilder) {
		return false;
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		pi presenter = this.presenter;
		vk menu = this.menu;

		MenuListAdapter adapter = presenter.f;
		if (adapter == null) {
			adapter = new MenuListAdapter(presenter);
			presenter.f = adapter;
		}

		menu.q(adapter.getItem(i), null, 0);
	}

	@Override
	public final void onDismiss(DialogInterface dialogInterface) {
		presenter.a(menu, true);
	}

	@Override
	public final boolean onKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
		vk menu = this.menu;

		// A down event is consumed only on its first press (repeat count 0) when the decor view
		// supplies a dispatcher state; an up event is consumed only when it is not canceled and
		// that state is tracking it.
		boolean isTargetKeycode = i == KeyEvent.KEYCODE_MENU || i == KeyEvent.KEYCODE_BACK;
		if (isTargetKeycode) {
			int action = keyEvent.getAction();
			boolean isDownAction = action == KeyEvent.ACTION_DOWN;

			if (isDownAction) {
				int repeatCount = keyEvent.getRepeatCount();
				boolean isNotRepeat = repeatCount == 0;
				if (isNotRepeat) {
					DialogWindow currentDialog = dialog;
					Window window = currentDialog.getWindow();
					if (window != null) {
						View decorView = window.getDecorView();
						if (decorView != null) {
							KeyEvent.DispatcherState state = decorView.getKeyDispatcherState();
							if (state != null) {
								state.startTracking(keyEvent, this);
								return true;
							}
						}
					}
				}
			} else {
				boolean isUpAction = action == KeyEvent.ACTION_UP;
				if (isUpAction) {
					boolean isCanceled = keyEvent.isCanceled();
					if (!isCanceled) {
						DialogWindow currentDialog = dialog;
						Window window = currentDialog.getWindow();
						if (window != null) {
							View decorView = window.getDecorView();
							if (decorView != null) {
								KeyEvent.DispatcherState state = decorView.getKeyDispatcherState();
								if (state != null && state.isTracking(keyEvent)) {
									menu.c(true);
									dialogInterface.dismiss();
									return true;
								}
							}
						}
					}
				}
			}
		}

		boolean handled = menu.performShortcut(i, keyEvent, 0);
		return handled;
	}
}
