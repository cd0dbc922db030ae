/*
 * Maps the text body of a post to its own table with a generated id. Post refers to a row through
 * its textId column.
 */
package ch.seltaren.android.traveldiary.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "post_components_texts")
public class PostComponentText {

    @DatabaseField(columnName = "_id", generatedId = true) private Long id;
    @DatabaseField(columnName = "text") private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
