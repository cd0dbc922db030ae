/*
 * Carries a GalleryImage's id, file name, comment and original Uri through a Parcel, then rebuilds
 * a GalleryImage from them. The gallery link is not carried, so rebuilt images have no gallery.
 */
package ch.seltaren.android.traveldiary.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class GalleryImageParcelable implements Parcelable {

    /**
     * Required by Parcelable; createFromParcel delegates to the private constructor.
     */
    public static final Creator<GalleryImageParcelable> CREATOR = new Creator<GalleryImageParcelable>() {
        public GalleryImageParcelable createFromParcel(Parcel in) {
            return new GalleryImageParcelable(in);
        }

        public GalleryImageParcelable[] newArray(int size) {
            return new GalleryImageParcelable[size];
        }
    };

    private Long id = 0L;
    private String fileName = "";
    private String comment = "";
    private Uri originalPath = Uri.EMPTY;
    /**
     * Taken by reference from the source image, so images rebuilt in the same process share its
     * cached bitmaps.
     */
    private transient GalleryImage.Extras extras = null;

    /**
     * Bitmaps are not parcelled: an image read back gets fresh Extras, and its bitmaps are decoded
     * again when needed.
     */
    private GalleryImageParcelable(Parcel in) {
        id = in.readLong();
        fileName = in.readString();
        comment = in.readString();
        originalPath = in.readParcelable(Uri.class.getClassLoader());
        extras = new GalleryImage().getExtras();
    }

    public GalleryImageParcelable(GalleryImage galleryImage) {
        this.id = galleryImage.getId();
        this.fileName = galleryImage.getFileName();
        this.comment = galleryImage.getComment();
        this.originalPath = galleryImage.getOriginalPath();
        this.extras = galleryImage.getExtras();
    }

    public GalleryImage getGalleryImage() {
        GalleryImage img = new GalleryImage();
        img.setId(id);
        img.setFileName(fileName);
        img.setComment(comment);
        // Extras must be set before the original path, because setOriginalPath writes into the
        // current Extras; in the other order the path would be lost with the replaced object.
        img.setExtras(extras);
        img.setOriginalPath(originalPath);
        return img;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in the private constructor.
        out.writeLong(id);
        out.writeString(fileName);
        out.writeString(comment);
        out.writeParcelable(originalPath, flags);
    }

}
