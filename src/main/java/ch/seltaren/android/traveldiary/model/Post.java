/*
 * Maps a diary post to the posts table with ORMLite: a generated id, a title and a date, plus
 * foreign links to its text, its gallery and the trip it belongs to.
 */
package ch.seltaren.android.traveldiary.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "posts")
public class Post {

    /**
     * Null until the DAO creates the row and fills it in.
     */
    @DatabaseField(columnName = "_id", generatedId = true) private Long id;
    @DatabaseField(columnName = "title") private String title;
    @DatabaseField(columnName = "date") private Date date;

    /**
     * Auto-refresh loads the text row together with the post, so getText returns its content and
     * not just an id.
     */
    @DatabaseField(columnName = "textId", foreign = true, foreignAutoRefresh = true)
    private PostComponentText text;

    @DatabaseField(columnName = "galleryId", foreign = true, foreignAutoRefresh = true)
    private PostComponentGallery gallery;

    /**
     * Not auto-refreshed and has no getter here. The column stores the trip's id, and that is what
     * places the post in Trip's posts collection.
     */
    @DatabaseField(columnName = "tripId", foreign = true)
    private Trip trip;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public PostComponentText getText() {
        return text;
    }

    public void setText(PostComponentText text) {
        this.text = text;
    }

    public PostComponentGallery getGallery() {
        return gallery;
    }

    public void setGallery(PostComponentGallery gallery) {
        this.gallery = gallery;
    }

    public void setTrip(Trip trip) {
        this.trip = trip;
    }
}
