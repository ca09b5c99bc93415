/*
 * Carries one media entry across Parcel boundaries: an upload id, its Uri, whether it is an image
 * and whether it is local. The fields are final, so an instance is fixed once built.
 */
package com.app.intelligent.snapsell.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class MediaInfoHolder implements Parcelable {
    public final String uploadId;
    public final Uri mediaUri;
    public final Boolean isImage;
    public final Boolean isLocal;

    public MediaInfoHolder(String uploadId, Uri mediaUri, Boolean isImage, Boolean isLocal) {
        this.uploadId = uploadId;
        this.mediaUri = mediaUri;
        this.isImage = isImage;
        this.isLocal = isLocal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Writes the booleans as 1 or 0, and the Parcel constructor reads them back by comparing
        // with 1; it reads the four values in this same order. isImage and isLocal must be
        // non-null here, since they are unboxed.
        out.writeString(uploadId);
        out.writeParcelable(mediaUri, flags);
        out.writeInt(isImage ? 1 : 0);
        out.writeInt(isLocal ? 1 : 0);
    }

    public static final Parcelable.Creator<MediaInfoHolder> CREATOR
            = new Parcelable.Creator<MediaInfoHolder>() {
        public MediaInfoHolder createFromParcel(Parcel in) {
            return new MediaInfoHolder(in);
        }

        public MediaInfoHolder[] newArray(int size) {
            return new MediaInfoHolder[size];
        }
    };

    public MediaInfoHolder(Parcel in) {
        uploadId = in.readString();
        // Passes Uri's class loader so the parcelled Uri can be recreated.
        mediaUri = in.readParcelable(Uri.class.getClassLoader());
        isImage = in.readInt() == 1;
        isLocal = in.readInt() == 1;
    }
}
