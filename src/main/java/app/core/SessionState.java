/*
 * Parcelable holder for session lists, typed items, a version number and a title; instances are
 * rebuilt through the SessionStateCreator in CREATOR.
 */
package app.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class SessionState implements Parcelable {

    public static final Parcelable.Creator<SessionState> CREATOR = new SessionStateCreator((byte) 6);
    public ArrayList names;
    public ArrayList entries;
    public SessionItem[] items;
    public int version;
    public ArrayList ids;
    public ArrayList tags;
    public ArrayList extras;
    public String title;

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(this.names);
        dest.writeStringList(this.tags);
        dest.writeTypedArray(this.items, flags);
        dest.writeInt(this.version);
        dest.writeString(this.title);
        dest.writeStringList(this.ids);
        dest.writeTypedList(this.entries);
        dest.writeTypedList(this.extras);
    }

}
