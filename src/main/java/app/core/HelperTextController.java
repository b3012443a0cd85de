/*
 * Manages the helper and error indicator views below a TextInputLayout. It lazily builds a
 * horizontal LinearLayout row with a weighted FrameLayout, into which indicator views are added
 * and from which they are removed. State 0 shows nothing, 1 the helper view and 2 the error view.
 * refreshState recomputes pendingState and calls transitionState, which either animates the switch
 * with an AnimatorSet and a StateTransitionListener or swaps visibility at once, then calls back
 * into the layout.
 */
package app.core;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import net.renvezo.appbatterytools.R;

public final class HelperTextController {

	public Context context;
	public TextInputLayout inputLayout;
	public CharSequence helperText;
	public ColorStateList helperColors;
	public TextIndicatorView helperView;
	public boolean helperEnabled;
	public int helperTextColorId;
	public int helperTextAppearance;
	public CharSequence errorMessage;
	public ColorStateList hintColors;
	public TextIndicatorView errorView;
	public boolean errorEnabled;
	public int errorTextAppearance;
	public CharSequence pendingText;
	public FrameLayout frame;
	public TimeInterpolator alphaInterpolatorIn;
	public TimeInterpolator alphaInterpolatorOut;
	public TimeInterpolator translationInterpolator;
	public int indicatorCount;
	public Typeface typeface;
	public LinearLayout container;
	public int animDuration;
	public int animDurationIn;
	public int animDelay;
	public byte currentState;
	public byte pendingState;
	public AnimatorSet animatorSet;
	public float translationDistance;

	/**
	 * The first call creates the row, with width MATCH_PARENT and height WRAP_CONTENT, and a frame
	 * of width 0 and weight 1 that takes the leftover width. Indices 0 and 1 go into the frame;
	 * others are appended to the row. indicatorCount counts added views so removeIndicatorView can
	 * hide the row at zero.
	 */
	public final void addIndicatorView(TextIndicatorView indicatorView, int index) {
		TextInputLayout layout = inputLayout;
		Context ctx = context;

		if (container == null && frame == null) {
			container = new LinearLayout(ctx);
			container.setOrientation(LinearLayout.HORIZONTAL);
			layout.addView(container, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			frame = new FrameLayout(ctx);
			LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
			container.addView(frame, containerParams);

			if (layout.getEditText() != null) {
				adjustPadding();
			}
		}

		if (index == 0 || index == 1) {
			frame.setVisibility(View.VISIBLE);
			frame.addView(indicatorView);
		}

		LinearLayout.LayoutParams layoutParams = null;
		boolean isCounterOrHint = !(index == 0 || index == 1);
		if (isCounterOrHint) {
			layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			container.addView(indicatorView, layoutParams);
		}

		container.setVisibility(View.VISIBLE);
		indicatorCount++;
	}

	/**
	 * Aligns the row with the EditText's start and end padding. A large font scale swaps in the
	 * font_1_3 dimensions for both horizontal padding and top padding. Bottom padding is always 0.
	 */
	public final void adjustPadding() {
		Context ctx = context;
		TextInputLayout layout = inputLayout;

		boolean hasContainer = container != null;
		EditText editText = layout.getEditText();
		boolean hasEditText = editText != null;

		if (hasContainer && hasEditText) {
			EditText et = layout.getEditText();
			boolean isLargeFont = CompatHelper.isLargeFontScale(ctx);

			View container = this.container;
			int startPadding = et.getPaddingStart();
			int topPadding = ctx.getResources().getDimensionPixelSize(R.dimen.material_helper_text_default_padding_top);
			int paddingEnd = et.getPaddingEnd();
			int bottomPadding = 0;

			if (isLargeFont) {
				startPadding = ctx.getResources().getDimensionPixelSize(R.dimen.material_helper_text_font_1_3_padding_horizontal);
				topPadding = ctx.getResources().getDimensionPixelSize(R.dimen.material_helper_text_font_1_3_padding_top);
				paddingEnd = ctx.getResources().getDimensionPixelSize(R.dimen.material_helper_text_font_1_3_padding_horizontal);
			}

			container.setPaddingRelative(startPadding, topPadding, paddingEnd, bottomPadding);
		}
	}

	public final void cancelAnimator() {
		Animator animator = animatorSet;

		if (animator != null) {
			animator.cancel();
		}
	}

	/**
	 * oldState and newState are the states transitionState moves between. The view for index
	 * fades in if it is the new state, fades out if it is the old state, and gets nothing
	 * otherwise. Example: old 1, new 2: the helper view fades out over animDelay, while the error
	 * view fades in after animDelay and slides from -translationDistance to 0.
	 */
	public final void createAnimators(ArrayList animators, boolean enabled, TextIndicatorView indicatorView, int index, int oldState, int newState) {
		int baseDuration = animDelay;

		if (indicatorView == null || !enabled) {
			return;
		}

		boolean shouldShow;
		if (newState == index) {
			shouldShow = true;
		} else {
			if (oldState != index) {
				return;
			}
			shouldShow = false;
		}

		float targetAlpha = shouldShow ? 1.0f : 0.0f;

		ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(indicatorView, View.ALPHA, targetAlpha);
		fadeAnimator.setDuration(shouldShow ? animDurationIn : baseDuration);
		fadeAnimator.setInterpolator(shouldShow ? alphaInterpolatorIn : alphaInterpolatorOut);

		boolean fromShownState = oldState != 0;
		if (newState == index && fromShownState) {
			fadeAnimator.setStartDelay(baseDuration);
		}

		animators.add(fadeAnimator);

		boolean shouldAnimateTranslation = newState == index && fromShownState;
		if (shouldAnimateTranslation) {
			ObjectAnimator translateAnimator = ObjectAnimator.ofFloat(
					indicatorView,
					View.TRANSLATION_Y,
					-translationDistance,
					0.0f
			);
			translateAnimator.setDuration(animDuration);
			translateAnimator.setInterpolator(translationInterpolator);
			translateAnimator.setStartDelay(baseDuration);
			animators.add(translateAnimator);
		}
	}

	/**
	 * State 0 has no view, so any value other than 1 or 2 yields null.
	 */
	public final TextView getTextViewForState(int viewState) {
		if (viewState == 1) {
			return helperView;
		}
		if (viewState != 2) {
			return null;
		}
		return errorView;
	}

	/**
	 * When the helper is currently shown, the target becomes the error state if errors are enabled
	 * with a non-empty message, or else state 0; in other states pendingState is kept.
	 */
	public final void refreshState() {
		pendingText = null;
		cancelAnimator();

		if (currentState == 1) {
			boolean shouldShowError = errorEnabled && !TextUtils.isEmpty(errorMessage);
			pendingState = shouldShowError ? (byte) 2 : (byte) 0;
		}

		transitionState(
				currentState,
				pendingState,
				shouldAnimate(helperView, "")
		);
	}

	/**
	 * Does nothing before the row exists. At a count of zero the row becomes GONE.
	 */
	public final void removeIndicatorView(TextIndicatorView indicatorView, int index) {
		ViewGroup ctr = container;

		if (ctr == null) {
			return;
		}

		boolean isFrameEligible = (index == 0 || index == 1) && frame != null;
		if (isFrameEligible) {
			frame.removeView(indicatorView);
		} else {
			ctr.removeView(indicatorView);
		}

		indicatorCount--;
		if (indicatorCount == 0) {
			ctr.setVisibility(View.GONE);
		}
	}

	/**
	 * Animates only when the layout is laid out and enabled, and either the state changes or the
	 * view's text differs from text. Example: same state and equal text gives false.
	 */
	public final boolean shouldAnimate(TextIndicatorView indicatorView, CharSequence text) {
		TextInputLayout layout = inputLayout;
		boolean isLaidOut = layout.isLaidOut();
		boolean isEnabled = false;

		if (layout.isEnabled()) {
			isEnabled = true;
			boolean differentState = pendingState != currentState;
			if (!differentState && indicatorView != null) {
				boolean textChanged = !TextUtils.equals(indicatorView.getText(), text);
				if (!textChanged) {
					isEnabled = false;
				}
			}
		}

		return isLaidOut && isEnabled;
	}

	/**
	 * Returns early when the states match, skipping the layout calls at the end.
	 */
	public final void transitionState(int oldState, int newState, boolean animate) {
		TextInputLayout layout = inputLayout;

		if (oldState == newState) {
			return;
		}

		if (animate) {
			AnimatorSet animatorSet = new AnimatorSet();
			this.animatorSet = animatorSet;

			ArrayList animators = new ArrayList();
			createAnimators(animators, errorEnabled, errorView, 2, oldState, newState);
			createAnimators(animators, helperEnabled, helperView, 1, oldState, newState);

			int size = animators.size();

			long maxDuration = 0L;
			for (int i = 0; i < size; i++) {
				Animator animator = (Animator) animators.get(i);
				long duration = animator.getDuration();
				long startDelay = animator.getStartDelay();

				maxDuration = Math.max(maxDuration, startDelay + duration);
			}

			// A 0-to-0 ValueAnimator whose duration equals the largest start delay plus duration
			// makes the set last as long as its longest child; e.g. children of 167 ms, and of 167
			// ms delay plus 217 ms, give 384 ms.
			Animator delayAnimator = ValueAnimator.ofInt(0, 0);
			delayAnimator.setDuration(maxDuration);
			animators.add(0, delayAnimator);

			animatorSet.playTogether(animators);

			TextView oldView = getTextViewForState(oldState);
			TextView newView = getTextViewForState(newState);

			// In this path currentState is not set here; the listener receives newState for the end
			// of the animation.
			StateTransitionListener listener = new StateTransitionListener(this, newState, oldView, oldState, newView);
			animatorSet.addListener(listener);
			animatorSet.start();
		} else {
			if (oldState != newState) {
				boolean isNewViewValid = newState != 0;
				if (isNewViewValid) {
					View newPlaceholderView = getTextViewForState(newState);
					if (newPlaceholderView != null) {
						newPlaceholderView.setVisibility(View.VISIBLE);
						newPlaceholderView.setAlpha(1.0f);
					}
				}

				boolean isOldViewValid = oldState != 0;
				if (isOldViewValid) {
					TextView oldPlaceholderView = getTextViewForState(oldState);
					if (oldPlaceholderView != null) {
						oldPlaceholderView.setVisibility(View.INVISIBLE);

						// Text is cleared only when the outgoing state is 1, the helper view per
						// getTextViewForState.
						boolean isHelperView = oldState == 1;
						if (isHelperView) {
							oldPlaceholderView.setText(null);
						}
					}
				}

				currentState = (byte) newState;
			}
		}

		layout.updateEditTextBackground();
		layout.updateLabelState(animate, false);
		layout.updateTextInputBoxState();
	}
}
