/*
 * Abstract base for events sent to listeners; its creator always decodes the parcel as a
 * WFWGenericEvent, which is how the listener's onEvent transaction reads incoming events.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings({"Convert2Diamond", "unused"})
public abstract class IWFWEvent implements Parcelable {

    public static Parcelable.Creator<IWFWEvent> CREATOR = new Parcelable.Creator<IWFWEvent>() {

        @Override
        public IWFWEvent[] newArray(int size) {
            return new IWFWEvent[size];
        }

        @Override
        public IWFWEvent createFromParcel(Parcel parcel) {
            return new WFWGenericEvent(parcel);
        }
    };



}
