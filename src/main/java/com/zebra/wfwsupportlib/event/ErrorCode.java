/*
 * Pairs a numeric error code with a text reason and makes the pair Parcelable so it can travel
 * inside Status. The parcel constructor must read the fields in the same order that writeToParcel
 * writes them.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

public class ErrorCode implements Parcelable{
    int errorcode ;
    String reason ;

    public static Parcelable.Creator<ErrorCode> CREATOR = new Parcelable.Creator<ErrorCode>(){

        @Override
        public ErrorCode[] newArray(int size) {
            return new ErrorCode[size];
        }

        @Override
        public ErrorCode createFromParcel(Parcel parcel) {
            return new ErrorCode(parcel);
        }
    };

    public ErrorCode(){
        errorcode=0;
        reason="nothing";
    }

    public ErrorCode(int errorcode, String reason){
        this.errorcode = errorcode;
        this.reason = reason;
    }


    /**
     * These accessors are package-private, so after construction only code in this package can
     * read or change the fields.
     */
    void setErrorCode(int errorcode) {   this.errorcode = errorcode;  }

    int getErrorCode() { return errorcode; }

    void setReason(String reason) {
        this.reason = reason;
    }

    String getReason(){
        return reason;
    }

    @Override
    public String toString() {
        return "Error Code"+errorcode +", " + "reason=" + reason;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order matters: the reason string goes first, then the int, and the parcel constructor
        // reads them back in that order. Changing one side alone would read string data as the
        // code.
        parcel.writeString(reason);
        parcel.writeInt(errorcode);
    }

    public ErrorCode(Parcel parcel) {
        reason = parcel.readString();
        errorcode = parcel.readInt();
    }
}
