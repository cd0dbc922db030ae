/*
 * Opens the SQLite database through ORMLite, creates the five model tables when the database is
 * first created, and hands out lazily cached DAOs for them. It also tracks a current trip. The
 * trip's id is kept in private shared preferences and read on the first request. If there is no
 * usable id, the first stored trip is used, or a new default trip is created. close() drops the
 * connection source and every cache, so the next DAO or current-trip request reads the database
 * file afresh.
 */
package ch.seltaren.android.traveldiary.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.PostComponentGallery;
import ch.seltaren.android.traveldiary.model.PostComponentText;
import ch.seltaren.android.traveldiary.model.Trip;

import com.j256.ormlite.android.AndroidConnectionSource;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.List;

public class DatabaseHelperOrmlite extends OrmLiteSqliteOpenHelper {

	/**
	 * Each DAO is built on the first call of its getter and reset to null by close(), so after
	 * close() the next getter call builds one on the new connection source.
	 */
	private RuntimeExceptionDao<Trip, String> tripDao = null;
	private RuntimeExceptionDao<Post, String> postDao = null;
	private RuntimeExceptionDao<PostComponentGallery, String> galleryDao = null;
	private RuntimeExceptionDao<PostComponentText, String> textDao = null;
	private RuntimeExceptionDao<GalleryImage, String> imageDao = null;

	/**
	 * Null means not yet loaded, and the next getCurrentTrip call resolves it again from
	 * preferences and the database.
	 */
	private Trip currentTrip = null;

	private Context context = null;

	private static final int DATABASE_VERSION = 1;

	public DatabaseHelperOrmlite(Context context) {
		// R.raw.ormlite_config passes ORMLite its table configuration from that resource.
		super(context, DataSource.DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		// Tables are created in this order; a failure on any of them is logged and rethrown
		// unchecked, so opening the database fails instead of carrying on with tables missing.
		try {
			Log.i(DatabaseHelperOrmlite.class.getName(), "onCreate");
			TableUtils.createTable(connectionSource, Trip.class);
			TableUtils.createTable(connectionSource, Post.class);
			TableUtils.createTable(connectionSource, PostComponentGallery.class);
			TableUtils.createTable(connectionSource, PostComponentText.class);
			TableUtils.createTable(connectionSource, GalleryImage.class);
		} catch (SQLException e) {
			Log.e(DatabaseHelperOrmlite.class.getName(), "Can't create database", e);
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Trip getCurrentTrip() {
		if (currentTrip == null) {
			SharedPreferences settings = context.getSharedPreferences("preferences-trip", Context.MODE_PRIVATE);
			// 0 is the default when no id was ever stored, and it counts as no stored trip.
			Long currentTripId = settings.getLong("current-trip-id", 0);

			List<Trip> trips;
			if (currentTripId != 0) {
				trips = getTripDao().queryForEq("_id", currentTripId);

				// Example: stored id 5 with no matching row creates a default trip and stores its
				// id in place of 5; currentTrip is then set, so the fallback below is skipped.
				if (trips == null || trips.size() == 0) {
					setCurrentTrip(createInitialTrip());
				} else {
					currentTrip = trips.get(0);
				}
			}
			if (currentTrip == null) {
				// Reached when no id was stored: the first trip returned becomes current and its
				// id is stored; an empty table gets a new default trip.
				trips = getTripDao().queryForAll();

				if (trips == null || trips.size() == 0) {
					setCurrentTrip(createInitialTrip());
				} else {
					setCurrentTrip(trips.get(0));
				}
			}

			if (currentTrip != null) {
				// Reloads the trip's fields from its row, so the returned object matches what the
				// database holds.
				getTripDao().refresh(currentTrip);
			}
		}

		return currentTrip;
	}

	/**
	 * trip must not be null, because its id is read; commit writes the preference synchronously
	 * before returning.
	 */
	public void setCurrentTrip(Trip trip) {
		currentTrip = trip;
		SharedPreferences settings = context.getSharedPreferences("preferences-trip", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("current-trip-id", trip.getId());
		editor.commit();
	}

	public RuntimeExceptionDao<Trip, String> getTripDao() {
		if (tripDao == null) {
			tripDao = getRuntimeExceptionDao(Trip.class);
		}
		return tripDao;
	}

	public RuntimeExceptionDao<Post, String> getPostDao() {
		if (postDao == null) {
			postDao = getRuntimeExceptionDao(Post.class);
		}
		return postDao;
	}

	public RuntimeExceptionDao<PostComponentGallery, String> getGalleryDao() {
		if (galleryDao == null) {
			galleryDao = getRuntimeExceptionDao(PostComponentGallery.class);
		}
		return galleryDao;
	}

	public RuntimeExceptionDao<PostComponentText, String> getTextDao() {
		if (textDao == null) {
			textDao = getRuntimeExceptionDao(PostComponentText.class);
		}
		return textDao;
	}

	public RuntimeExceptionDao<GalleryImage, String> getImageDao() {
		if (imageDao == null) {
			imageDao = getRuntimeExceptionDao(GalleryImage.class);
		}
		return imageDao;
	}

	@Override
	public void close() {
		super.close();
		// A new connection source opens the database file afresh on its next use, so a file that
		// a restore put in place is read, and so is its current trip. The cached DAOs and table
		// configs hold field types bound to the old source, so they are dropped as well.
		DaoManager.clearCache();
		connectionSource = new AndroidConnectionSource(this);
		currentTrip = null;
		tripDao = null;
		postDao = null;
		galleryDao = null;
		textDao = null;
		imageDao = null;
	}

	/**
	 * Helper method to create an initial trip.
	 *
	 * @return The trip.
	 */
	public Trip createInitialTrip() {
		// Sets currentTrip directly as well, so the cached trip is this object even before a
		// caller passes it to setCurrentTrip; the title comes from the default_trip string
		// resource.
		currentTrip = new Trip();
		currentTrip.setTitle(context.getString(R.string.default_trip));
		getTripDao().create(currentTrip);

		return currentTrip;
	}
}
