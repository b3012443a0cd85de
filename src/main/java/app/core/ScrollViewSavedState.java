/*
 * Saved view state for a horizontal scroll position, written to the parcel after the superclass
 * state.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public final class ScrollViewSavedState extends View.BaseSavedState {

    /**
     * The creator is a shared SavedStateCreator configured by its kind value 10.
     */
    public static final Parcelable.Creator<ScrollViewSavedState> CREATOR = new SavedStateCreator((byte) 10);

    public int scrollPosition;

    @Override
    public final String toString() {
        return ("HorizontalScrollView.SavedState{" +
            Integer.toHexString(System.identityHashCode(this)) + " scrollPosition=" + this.scrollPosition
            + "}");
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.scrollPosition);
    }

    /**
     * The parcel constructor restores only the superclass state; scrollPosition is not read here
     * and stays 0 unless it is set afterwards.
     */
    public ScrollViewSavedState(Parcel source) {
        super(source);
    }

    public ScrollViewSavedState(Parcelable parcelable) {
        super(parcelable);
    }
}
