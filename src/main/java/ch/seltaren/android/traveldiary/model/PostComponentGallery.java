/*
 * Maps a post's gallery to its own table. Its images are the GalleryImage rows whose gallery field
 * points to this row.
 */
package ch.seltaren.android.traveldiary.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "post_components_galleries")
public class PostComponentGallery {

    @DatabaseField(columnName = "_id", generatedId = true) private Long id;

    /**
     * Eager loading fills the collection when the gallery is read, so close walks it without
     * another query.
     */
    @ForeignCollectionField(eager = true, foreignFieldName = "gallery")
    private ForeignCollection<GalleryImage> images;

    public ForeignCollection<GalleryImage> getImages() {
        return images;
    }

    /**
     * Frees the bitmaps that the images hold.
     */
    public void close() {
        if (images != null) {
            for (GalleryImage image : images) {
                image.close();
            }
        }
    }
}
