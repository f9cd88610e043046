/*
 * Holds one download URL and carries it through Android's Parcel so it can travel inside an
 * Intent. The Parcel constructor reads back the single string that writeToParcel writes, so both
 * must change together.
 */
package com.telvolio.webapp.modes;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A file for DownloadFileExcutorService, carried in an Intent under "fileInfo".
 */
public class FileInfo implements Parcelable {
    private String fileUrl;

    public FileInfo() {
    }

    protected FileInfo(Parcel in) {
        fileUrl = in.readString();
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileUrl);
    }

    /**
     * Android uses this factory to rebuild a FileInfo when the Intent is unparceled; without it
     * the extra cannot be read back.
     */
    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
