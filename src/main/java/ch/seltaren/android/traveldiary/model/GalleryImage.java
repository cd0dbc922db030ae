/*
 * Maps one stored image to the gallery_images table, keeping a base file name, a comment and a
 * link to its PostComponentGallery. Bitmaps, decode options and the original Uri live in a
 * transient Extras object that is never persisted. The thumbnail and the full image are decoded
 * lazily from the local image directory, using the base name plus a suffix. They are cached in
 * Extras and freed again by closeImage or close.
 */
package ch.seltaren.android.traveldiary.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import ch.seltaren.android.traveldiary.util.FileHelpers;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

@DatabaseTable(tableName = "gallery_images")
public class GalleryImage {
    
    /**
     * Appended to fileName to form the stored names; for example, "trip1" gives "trip1_thumb.jpg"
     * and "trip1.jpg".
     */
    public static final String THUMB_SUFFIX = "_thumb.jpg";
    public static final String IMAGE_SUFFIX = ".jpg";

    @DatabaseField(columnName = "_id", generatedId = true) private Long id = 0L;
    /**
     * Base name without any suffix; both image files are derived from it.
     */
    @DatabaseField(columnName = "fileName", canBeNull = false) private String fileName = "";
    /**
     * Stored in the description column but exposed as comment.
     */
    @DatabaseField(columnName = "description", canBeNull = false) private String comment = "";
    /**
     * Has no column, so a row read from the database starts with the fresh Extras created by the
     * constructor.
     */
    private transient Extras extras = new Extras();

    /**
     * foreignAutoRefresh makes ORMLite load the owning gallery whenever this image is queried.
     */
    @DatabaseField(columnName = "componentId", foreign = true, foreignAutoRefresh = true)
    private PostComponentGallery gallery;

    public GalleryImage() {
        createOptions();
    }

    public GalleryImage(PostComponentGallery gallery) {
        this.gallery = gallery;
        createOptions();
    }

    /**
     * Both option sets decode with inSampleSize 2, which halves each dimension. A 4000x3000 file
     * becomes 2000x1500, which at RGB_565's two bytes per pixel takes 6,000,000 bytes. Each option
     * set gets its own 32 KB temporary buffer.
     */
    private void createOptions() {
        // Options for image
        extras.imageOptions = new BitmapFactory.Options();
        extras.imageOptions.inTempStorage = new byte[32 * 1024];
        extras.imageOptions.inDither = false;
        extras.imageOptions.inPurgeable = true;
        extras.imageOptions.inInputShareable = true;
        extras.imageOptions.inJustDecodeBounds = false;
        extras.imageOptions.inSampleSize = 2;
        extras.imageOptions.inPreferredConfig = Bitmap.Config.RGB_565;

        // Options for thumbnails
        extras.thumbnailOptions = new BitmapFactory.Options();
        extras.thumbnailOptions.inSampleSize = 2;
        extras.thumbnailOptions.inTempStorage = new byte[32 * 1024];
        extras.thumbnailOptions.inDither = false;
        extras.thumbnailOptions.inPurgeable = true;
        extras.thumbnailOptions.inInputShareable = true;
        extras.thumbnailOptions.inJustDecodeBounds = false;
        extras.thumbnailOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }
    
    public String getThumbName()
    {
        return this.fileName + THUMB_SUFFIX;
    }

    public String getImageName()
    {
        return this.fileName + IMAGE_SUFFIX;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setGallery(PostComponentGallery gallery) {
        this.gallery = gallery;
    }

    public PostComponentGallery getGallery() {
        return gallery;
    }

    public Uri getOriginalPath() {
        return extras.originalPath;
    }

    public void setOriginalPath(Uri originalPath) {
        // A null path is stored as Uri.EMPTY instead of null.
        if (originalPath == null)
            extras.originalPath = Uri.EMPTY;
        else
            extras.originalPath = originalPath;
    }


    public void setThumbnail(Bitmap bitmap) {
        extras.thumbnail = bitmap;
    }

    public Bitmap getThumbnail(Context context) {
        // Decodes from disk only when nothing is cached. If decodeFile returns null, for example
        // because the file is missing, the next call tries again.
        if (extras.thumbnail == null) {
            String path = getImageDirectory(context) + File.separator + getFileName() + THUMB_SUFFIX;
            extras.thumbnail = BitmapFactory.decodeFile(path, extras.thumbnailOptions);
        }
        return extras.thumbnail;
    }

    public Bitmap getImage(Context context) {
        // Uses the same lazy caching as getThumbnail, but with the full-image suffix and options.
        if (extras.image == null) {
            String path = getImageDirectory(context) + File.separator + getFileName() + IMAGE_SUFFIX;
            extras.image = BitmapFactory.decodeFile(path, extras.imageOptions);
        }
        return extras.image;
    }

    private String getImageDirectory(Context context) {

        return FileHelpers.getLocalImageDirectory(context);
    }

    public Extras getExtras() {
        return extras;
    }

    /**
     * Replaces all in-memory state at once, including the decode options. GalleryImageParcelable
     * passes a shared Extras here, so recycling through one image clears the bitmaps for every
     * image that holds it.
     */
    public void setExtras(Extras e) {
        extras = e;
    }

    class Extras {
        transient Bitmap thumbnail = null;
        transient Bitmap image = null;
        transient Uri originalPath = Uri.EMPTY;
        transient BitmapFactory.Options thumbnailOptions = null;
        transient BitmapFactory.Options imageOptions = null;
    }
    
    /**
     * Frees only the full image and keeps the thumbnail; setting the field to null lets getImage
     * decode it again.
     */
    public void closeImage()
    {
        if(extras.image != null) {
            extras.image.recycle();
            extras.image = null;
        }
    }

    public void close() {
        if (extras.image != null) {
            System.out.println("Recycling extras.image");
            extras.image.recycle();
            extras.image = null;
        }
        if (extras.thumbnail != null) {
            System.out.println("Recycling extras.thumbnail");
            extras.thumbnail.recycle();
            extras.thumbnail = null;
        }
    }
}
