package ch.seltaren.android.traveldiary;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import ch.seltaren.android.traveldiary.adapter.TripListAdapter;
import ch.seltaren.android.traveldiary.data.DatabaseHelperOrmlite;
import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.Trip;
import ch.seltaren.android.traveldiary.util.FileHelpers;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists every trip with the current one marked active. A tap chooses a trip, the action bar adds
 * one, and a long press renames or deletes one.
 */
public class ManageTripsActivity extends ListActivity {

	// ids of the action bar item and of the context menu items
	private static final int MENU_ADD = 0;
	private static final int ACTION_RENAME = 0;
	private static final int ACTION_DELETE = 1;

	private DatabaseHelperOrmlite databaseHelper = null;
	private TripListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		adapter = new TripListAdapter(this, getHelper().getCurrentTrip().getId());
		for (Trip trip : getHelper().getTripDao().queryForAll()) {
			adapter.addTrip(trip);
		}
		setListAdapter(adapter);
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The chosen trip becomes the current one; MainActivity reloads when this returns.
		getHelper().setCurrentTrip((Trip) adapter.getItem(position));
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_ADD, 0, R.string.menu_add).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			case MENU_ADD:
				showTitleDialog(null, -1);
				break;
			default:
				break;
		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle("Trip actions");
		menu.add(0, ACTION_RENAME, 0, "Rename");
		menu.add(0, ACTION_DELETE, 1, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int position = ((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position;
		if (item.getItemId() == ACTION_RENAME) {
			showTitleDialog((Trip) adapter.getItem(position), position);
		} else if (item.getItemId() == ACTION_DELETE) {
			showDeleteDialog(position);
		}
		return true;
	}

	/**
	 * Asks for a title: a new trip when trip is null, else a new title for the trip at position.
	 * An empty title shows error_empty and keeps the dialog open.
	 */
	private void showTitleDialog(final Trip trip, final int position) {
		final EditText input = new EditText(this);
		input.setText(trip == null ? "" : trip.getTitle());

		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle("Trip title")
				.setView(input)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(android.R.string.cancel, null)
				.create();
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String title = input.getText().toString();
				if (title.trim().equals("")) {
					input.setError(getString(R.string.error_empty));
					return;
				}
				if (trip == null) {
					Trip newTrip = new Trip();
					newTrip.setTitle(title);
					getHelper().getTripDao().create(newTrip);
					adapter.addTripToFront(newTrip);
				} else {
					trip.setTitle(title);
					getHelper().getTripDao().update(trip);
					adapter.updateTrip(trip, position);
					// The current trip is a separate copy; MainActivity shows its title.
					getHelper().getTripDao().refresh(getHelper().getCurrentTrip());
				}
				adapter.notifyDataSetChanged();
				dialog.dismiss();
			}
		});
	}

	private void showDeleteDialog(final int position) {
		new AlertDialog.Builder(this)
				.setTitle("Delete this trip?")
				.setMessage("Delete this trip and all its posts?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						deleteTrip(position);
					}
				})
				.setNegativeButton("No", null)
				.show();
	}

	/**
	 * Deletes the trip with its posts, as a post's own delete does: image files, then the image,
	 * gallery, text and post rows. A deleted current trip is replaced by another one, or by a new
	 * default trip when none is left.
	 */
	private void deleteTrip(int position) {
		Trip trip = (Trip) adapter.getItem(position);
		String imageDir = FileHelpers.getLocalImageDirectory(this);

		for (Post post : new ArrayList<Post>(trip.getPosts())) {
			if (post.getGallery() != null && post.getGallery().getImages() != null) {
				for (GalleryImage image : post.getGallery().getImages()) {
					new File(imageDir, image.getThumbName()).delete();
					new File(imageDir, image.getImageName()).delete();
				}
				getHelper().getImageDao().delete(post.getGallery().getImages());
				getHelper().getGalleryDao().delete(post.getGallery());
			}
			getHelper().getTextDao().delete(post.getText());
			getHelper().getPostDao().delete(post);
		}
		getHelper().getTripDao().delete(trip);
		adapter.removeTrip(position);

		if (trip.getId().equals(getHelper().getCurrentTrip().getId())) {
			Trip current;
			if (adapter.getCount() > 0) {
				current = (Trip) adapter.getItem(0);
			} else {
				current = getHelper().createInitialTrip();
				adapter.addTrip(current);
			}
			getHelper().setCurrentTrip(current);
			adapter.setActiveTripId(current.getId());
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	private DatabaseHelperOrmlite getHelper() {
		// Acquired lazily, once per Activity, and released in onDestroy.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelperOrmlite.class);
		}
		return databaseHelper;
	}
}
