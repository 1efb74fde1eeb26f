/*
 * Wraps a Parcelable payload as an event. writeToParcel stores the payload's class name ahead of
 * the payload, and the parcel constructor uses that name to choose a class loader before reading
 * the payload back. toEvent returns the payload.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

import com.zebra.wfwsupportlib.log.LogManager;

@SuppressWarnings("ALL")
public class WFWGenericEvent<Type> extends IWFWEvent {

    private Type data = null;

    public WFWGenericEvent(Type data) {
        this.data = data;
    }

    public WFWGenericEvent(Parcel parcel)
    {
        String val = parcel.readString();
        // A null name leaves data null without logging; an unknown or non-Parcelable class logs an
        // error and also leaves data null.
        if(val != null) {
            try {
                Class<?> cls = Class.forName(val, false, WFWGenericEvent.class.getClassLoader());
                if (!Parcelable.class.isAssignableFrom(cls)) {
                    LogManager.SMULog.e("Error in conversion!! Not a Parcelable type: " + val);
                    return;
                }
                ClassLoader loader = cls.getClassLoader();
                if (loader != null)
                    this.data = parcel.readParcelable(loader);
            } catch (ClassNotFoundException ex) {
                LogManager.SMULog.e("Error in conversion!!", ex);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Requires data to be non-null and Parcelable, because its class name is taken and it is
        // cast before it is written.
        parcel.writeString(data.getClass().getName());
        parcel.writeParcelable((Parcelable)this.data, 0);
    }

    public Type toEvent() {
        return this.data;
    }
}
