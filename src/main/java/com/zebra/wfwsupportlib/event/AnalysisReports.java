/*
 * Holds one report string and carries it across process boundaries as a Parcelable. The nested
 * creator and the parcel constructor rebuild the object by reading back the single string that
 * writeToParcel writes.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

public class AnalysisReports implements IAnalysisReports {

    public static Parcelable.Creator<AnalysisReports> CREATOR = new Parcelable.Creator<AnalysisReports>(){

        @Override
        public AnalysisReports[] newArray(int size) {
            return new AnalysisReports[size];
        }

        @Override
        public AnalysisReports createFromParcel(Parcel parcel) {
            return new AnalysisReports(parcel);
        }
    };

    /**
     * May be null; Parcel strings keep null, so a null report survives the round trip as null.
     */
    String reportJsonString;

    public String getAnalysisReports() {
        return reportJsonString;
    }

    public void setAnalysisReports(String analysisReports) {
        this.reportJsonString = analysisReports;
    }

    public AnalysisReports() {
    }


    public AnalysisReports(String reportJsonString) {
        this.reportJsonString = reportJsonString;
    }

    public AnalysisReports(Parcel parcel){
        this.reportJsonString = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(reportJsonString);
    }



    @Override
    public String toString() {
        // No separator is added, so a report of "{}" prints as "Report Events{}".
        return "Report Events" + reportJsonString;
    }
}
