/*
 * Base Parcelable holder for a parent saved state. It uses the shared EMPTY_STATE sentinel in
 * place of null, so a missing parent survives a parcel round trip.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbsSavedState implements Parcelable {
    public static final EmptySavedState EMPTY_STATE;
    public static final Parcelable.Creator<AbsSavedState> CREATOR;
    public Parcelable superState;

    static {
        EmptySavedState emptySavedState = new EmptySavedState();
        emptySavedState.superState = null;
        EMPTY_STATE = emptySavedState;
        CREATOR = new MultiParcelCreator((byte) 0);
    }

    @Override // android.os.Parcelable
    public final int describeContents() {
        return 0;
    }

    public AbsSavedState(Parcelable parcelable) {
        if (parcelable != null) {
            // EMPTY_STATE is stored as null, so writeToParcel writes null and the parcel
            // constructor turns that back into EMPTY_STATE.
            this.superState = parcelable == EMPTY_STATE ? null : parcelable;
        } else {
            // A null argument is rejected here, and throw null ends the branch if the helper
            // returns.
            SearchFilter.throwIllegalArgument("superState must not be null");
            throw null;
        }
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeParcelable(this.superState, i);
    }

    public AbsSavedState(Parcel parcel, ClassLoader classLoader) {
        Parcelable readParcelable = parcel.readParcelable(classLoader);
        this.superState = readParcelable == null ? EMPTY_STATE : readParcelable;
    }

    /**
     * Leaves superState null; the static block builds EMPTY_STATE with this constructor and then
     * sets superState to null itself.
     */
    public AbsSavedState() {
    }
}
