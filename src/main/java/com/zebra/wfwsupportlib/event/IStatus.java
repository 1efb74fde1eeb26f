/*
 * Parcelable contract for status results; its creator always builds a Status, so anything written
 * for it must follow Status's field layout.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

public interface IStatus extends Parcelable {
   static  Parcelable.Creator<IStatus> CREATOR = new Parcelable.Creator<IStatus>() {

       @Override
       public IStatus[] newArray(int size) {
           return new IStatus[size];
       }

       @Override
       public IStatus createFromParcel(Parcel parcel) {
           return new Status(parcel);
       }
   };

    int describeContents();

    void writeToParcel(Parcel parcel,int i);

}
