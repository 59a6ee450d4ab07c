/*
 * Immutable record of one media store row: id, content URI, bucket name, mime type, dates,
 * orientation and media type. It can be copied and sent through a Parcel. The Parcel constructor
 * reads fields in exactly the order writeToParcel writes them.
 */
package com.velvitia.photo.selfie.fragment;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaStoreData implements Parcelable {

    public final long rowId;
    public final Uri uri;
    public final String bucketName;
    public final String mimeType;
    public final long dateModified;
    public final int orientation;
    public final MediaType type;
    public final long dateTaken;
    public enum MediaType { VIDEO, IMAGE }



    /**
     * dateTaken comes before dateModified in this argument list.
     */
    public MediaStoreData(
            long rowId,
            Uri uri,
            String bucketName,
            String mimeType,
            long dateTaken,
            long dateModified,
            int orientation,
            MediaType type) {
        this.rowId = rowId;
        this.uri = uri;
        this.dateModified = dateModified;
        this.bucketName = bucketName;
        this.mimeType = mimeType;
        this.orientation = orientation;
        this.type = type;
        this.dateTaken = dateTaken;
    }

    /**
     * Field-by-field copy; the Uri and String references are shared with the source.
     */
    public MediaStoreData(MediaStoreData o) {
        this.rowId = o.rowId;
        this.uri = o.uri;
        this.dateModified = o.dateModified;
        this.bucketName = o.bucketName;
        this.mimeType = o.mimeType;
        this.orientation = o.orientation;
        this.type = o.type;
        this.dateTaken = o.dateTaken;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in write order: rowId, uri as a string, bucketName, mimeType, dateTaken, dateModified,
     * orientation, type name. Changing one side without the other misreads every later field.
     */
    MediaStoreData(Parcel in) {
        this.rowId = in.readLong();
        this.uri = Uri.parse(in.readString());
        this.bucketName = in.readString();
        this.mimeType = in.readString();
        this.dateTaken = in.readLong();
        this.dateModified = in.readLong();
        this.orientation = in.readInt();
        // The type travels as its enum name, e.g. IMAGE, and valueOf maps it back.
        this.type = MediaStoreData.MediaType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.rowId);
        out.writeString(this.uri.toString());
        out.writeString(this.bucketName);
        out.writeString(this.mimeType);
        out.writeLong(this.dateTaken);
        out.writeLong(this.dateModified);
        out.writeInt(this.orientation);
        out.writeString(this.type.name());
    }

    public static final Parcelable.Creator<MediaStoreData> CREATOR = new Parcelable.Creator<MediaStoreData>() {
        @Override
        public MediaStoreData createFromParcel(Parcel in) {
            return new MediaStoreData(in);
        }

        @Override
        public MediaStoreData[] newArray(int size) {
            return new MediaStoreData[size];
        }

    };

    @Override
    public String toString() {
        return "MediaStoreData{" +
                "rowId=" + rowId +
                ", uri=" + uri +
                ", bucketName=" + bucketName +
                ", mimeType='" + mimeType + '\'' +
                ", dateModified=" + dateModified +
                ", orientation=" + orientation +
                ", type=" + type +
                ", dateTaken=" + dateTaken +
                '}';
    }
}
