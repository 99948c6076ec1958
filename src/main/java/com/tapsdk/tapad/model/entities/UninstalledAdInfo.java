/*
 * Pairs an AdInfo with the path of its downloaded APK and parcels both. The ad is nested with
 * writeParcelable and read back with AdInfo's class loader, and the path follows it. The reading
 * constructor must keep that order. Through CREATOR, ParcelUtils can turn such an object into
 * bytes and back.
 */
package com.tapsdk.tapad.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An ad whose app was downloaded but not yet installed, with the path of its APK.
 */
public class UninstalledAdInfo implements Parcelable {
    public final AdInfo adInfo;
    public final String apkFilePath;

    public UninstalledAdInfo(AdInfo adInfo, String apkFilePath) {
        this.adInfo = adInfo;
        this.apkFilePath = apkFilePath;
    }

    protected UninstalledAdInfo(Parcel in) {
        // AdInfo's class loader is passed so that the nested ad's CREATOR can be found when
        // reading.
        adInfo = in.readParcelable(AdInfo.class.getClassLoader());
        apkFilePath = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(adInfo, flags);
        dest.writeString(apkFilePath);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UninstalledAdInfo> CREATOR = new Creator<UninstalledAdInfo>() {
        @Override
        public UninstalledAdInfo createFromParcel(Parcel in) {
            return new UninstalledAdInfo(in);
        }

        @Override
        public UninstalledAdInfo[] newArray(int size) {
            return new UninstalledAdInfo[size];
        }
    };
}
