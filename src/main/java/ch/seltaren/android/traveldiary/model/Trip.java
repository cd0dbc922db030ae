/*
 * Maps a trip to the trips table with a generated id and a title. Its posts are the Post rows
 * whose tripId refers to it, ordered by the date column.
 */
package ch.seltaren.android.traveldiary.model;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "trips")
public class Trip {

    @DatabaseField(columnName = "_id", generatedId = true) private Long id;
    @DatabaseField(columnName = "title") private String title;

    /**
     * Newest first; the timeline and the ODF export reverse it where they need oldest first.
     */
    @ForeignCollectionField(orderColumnName = "date", orderAscending = false)
    private ForeignCollection<Post> posts;

    /**
     * Null until the trip row is created.
     */
    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public ForeignCollection<Post> getPosts() {
        return posts;
    }
}
