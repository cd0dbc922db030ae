/*
 * Holds the database file name and the table, view and column names as string constants, so the
 * helper, export and import code agree on one set of schema names. It has no state or behaviour;
 * every member is a compile-time constant.
 */
package ch.seltaren.android.traveldiary.data;

public class DataSource {

	public static final String DATABASE_NAME = "traveldiary.db";

	/** The view used to select timeline elements.*/
	public static final String VIEW_TIMELINE 						= "vw_timeline";

	/**
	 * Same string that the current-trip lookup in the helper passes literally as the key column.
	 */
	public static final String COLUMN_ID							= "_id";

	/** The trips table. */
	public static final String TABLE_TRIPS							= "trips";
	public static final String COLUMN_TITLE 						= "title";
	/**
	 * The comment column is stored under the name description, so raw SQL must use this value
	 * rather than the constant's name.
	 */
	public static final String COLUMN_COMMENT 						= "description";
	public static final String COLUMN_DATE							= "date";

	/** The post component tables. */
	public static final String TABLE_POST_COMPONENT_GALLERIES		= "post_components_galleries";
	public static final String TABLE_GALLERY_IMAGES					= "gallery_images";
	public static final String TABLE_POST_COMPONENT_TEXTS			= "post_components_texts";
	public static final String TABLE_POSTS							= "posts";

	public static final String COLUMN_COMPONENT_TYPE				= "componentType";

	public static final String COLUMN_FILE_NAME						= "fileName";
	public static final String COLUMN_TEXT							= "text";

	// Foreign keys.
	public static final String FK_COLUMN_POST_ID 					= "postId";
	public static final String FK_COLUMN_COMPONENT_ID 				= "componentId";
	public static final String FK_COLUMN_TEXT_ID 					= "textId";
	public static final String FK_COLUMN_TRIP_ID 					= "tripId";
	public static final String FK_COLUMN_GALLERY_ID 				= "galleryId";
}
