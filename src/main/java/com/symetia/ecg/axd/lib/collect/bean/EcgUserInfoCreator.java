/*
 * Parcelable creator that rebuilds an EcgUserInfo by passing the Parcel to EcgUserInfo's Parcel
 * constructor, and makes typed arrays for unparcelling.
 */
package com.symetia.ecg.axd.lib.collect.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds EcgUserInfo objects from a Parcel for EcgUserInfo.CREATOR.
 */
final class EcgUserInfoCreator implements Parcelable.Creator<EcgUserInfo> {
    @Override
    public EcgUserInfo createFromParcel(Parcel in) {
        return new EcgUserInfo(in);
    }

    @Override
    public EcgUserInfo[] newArray(int size) {
        return new EcgUserInfo[size];
    }
}
