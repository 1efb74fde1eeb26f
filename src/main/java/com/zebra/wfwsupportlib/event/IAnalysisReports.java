/*
 * Parcelable contract for analysis reports whose shared creator always builds an AnalysisReports,
 * so any parcel read through this interface must use AnalysisReports' layout.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

public interface IAnalysisReports extends Parcelable {

    static Parcelable.Creator<IAnalysisReports> CREATOR = new Parcelable.Creator<IAnalysisReports>() {

        @Override
        public IAnalysisReports[] newArray(int size) {
            return new IAnalysisReports[size];
        }

        @Override
        public IAnalysisReports createFromParcel(Parcel parcel) {
            return new AnalysisReports(parcel);
        }


    };

     int describeContents();
     void writeToParcel(Parcel parcel,int i);

}
