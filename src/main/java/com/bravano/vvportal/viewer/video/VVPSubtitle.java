/*
 * Holds one subtitle line's times and text, and lets the line travel in an Intent or saved state
 * as a Parcelable.
 */
package com.bravano.vvportal.viewer.video;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One subtitle line, shown from start (inclusive) to end (exclusive), in milliseconds.
 */
public class VVPSubtitle implements Parcelable {
    public int start;
    public int end;
    public String text;

    public VVPSubtitle(int start, int end, String text) {
        this.start = start;
        this.end = end;
        this.text = text;
    }

    /**
     * Reads in the order writeToParcel writes (start, end, text); changing one order without the
     * other mixes up the values.
     */
    protected VVPSubtitle(Parcel in) {
        this(in.readInt(), in.readInt(), in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(start);
        dest.writeInt(end);
        dest.writeString(text);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VVPSubtitle> CREATOR = new Creator<VVPSubtitle>() {
        @Override
        public VVPSubtitle createFromParcel(Parcel in) {
            return new VVPSubtitle(in);
        }

        @Override
        public VVPSubtitle[] newArray(int size) {
            return new VVPSubtitle[size];
        }
    };
}
