/*
 * Reports whether an operation succeeded, together with an optional ErrorCode, and is Parcelable
 * so it can be returned across processes. The parcel constructor reads back what writeToParcel
 * writes, in the same order: the flag first, then the error code.
 */
package com.zebra.wfwsupportlib.event;

import android.os.Parcel;
import android.os.Parcelable;

public class Status implements IStatus {
    public static Parcelable.Creator<Status> CREATOR = new Parcelable.Creator<Status>(){

        @Override
        public Status[] newArray(int size) {
            return new Status[size];
        }

        @Override
        public Status createFromParcel(Parcel parcel) {
            return new Status(parcel);
        }
    };

    boolean isSuccess;
    ErrorCode errorCode;

    public boolean getStatus() {
        return isSuccess;
    }

    public void setStatus(boolean status) {
        this.isSuccess = status;
    }

    public void setErrorCode(ErrorCode errorCode){
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode(){
        return errorCode;
    }


    public Status() {
    }

    public Status(boolean status, ErrorCode errorCode) {
        this.isSuccess = status;
        this.errorCode = errorCode;
    }

    public Status(Parcel parcel) {
        // The boolean travels as an int: true is written as 1 and false as 0. On reading, any
        // nonzero value counts as true.
        this.isSuccess = parcel.readInt() != 0;
        // The ErrorCode class loader lets readParcelable resolve the class name stored by
        // writeParcelable and use ErrorCode's creator; a null error code written out reads back as
        // null.
        this.errorCode = parcel.readParcelable(ErrorCode.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(isSuccess? 1:0);
        parcel.writeParcelable(errorCode, 0);
    }

    @Override
    public String toString() {
        return " " + "errorcode = "+errorCode +" isSuceess = "+isSuccess ;
    }


}
