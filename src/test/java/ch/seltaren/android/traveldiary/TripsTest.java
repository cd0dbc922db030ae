/*
 * Drives the trips screen opened from main's menu: adding a trip through a title dialog, renaming
 * or deleting one from a row's long-press menu, and choosing a row to make it active. After
 * returnResult, the tests check main's action bar title and timeline. The row helpers measure and
 * lay out the list themselves, so child views exist without an attached window. The tests expect
 * the database to start with one trip titled "My trip", and a newly added trip appears at index 0.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.io.File;

/** The trips screen: choose, add, rename and delete a trip. */
public class TripsTest extends AppTestCase {

    private ManageTripsActivity openTrips() {
        clickMenu(main, R.id.menu_trips);
        return next(main, ManageTripsActivity.class);
    }

    /**
     * Measures and lays out the list at a fixed 480x2000 so getChildAt returns a view; without
     * this pass there would be no children. 2000 px is tall enough for every row these tests use,
     * so the child index equals the row index.
     */
    private static View row(ManageTripsActivity trips, int row) {
        ListView list = trips.getListView();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(row);
    }

    private static String cell(ManageTripsActivity trips, int row, int id) {
        return ((TextView) row(trips, row).findViewById(id)).getText().toString();
    }

    /** Types a title into the open title dialog and presses OK; returns the field. */
    private static EditText typeTitle(String title) {
        // The title dialog's own view is the EditText, found on the newest dialog.
        EditText input = (EditText) shadowOf((AlertDialog) latestDialog()).getView();
        input.setText(title);
        // The field is returned so a caller can read its error after a rejected title.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        return input;
    }

    private void addTrip(ManageTripsActivity trips, String title) {
        // Menu item id 0 is the add action.
        clickMenu(trips, 0);
        typeTitle(title);
    }

    /** Long press on a row, then an item of its context menu. */
    private static void rowMenu(ManageTripsActivity trips, int row, int item) {
        // The context menu opens as an AlertDialog; item 0 renames and item 1 deletes, as the
        // tests use them.
        row(trips, row).performLongClick();
        idle();
        shadowOf((AlertDialog) latestDialog()).clickOnItem(item);
        idle();
    }

    private void choose(ManageTripsActivity trips, int row) {
        // The laid-out row view is passed with position `row` and id 0; returnResult then delivers
        // the choice to main.
        trips.getListView().performItemClick(row(trips, row), row, 0);
        returnResult(main, trips);
    }

    @Test
    public void chooseShowsTripAndItsPosts() {
        addPost("Harbour", "Boats");
        ManageTripsActivity trips = openTrips();
        addTrip(trips, "Oslo");
        // Adding Oslo puts it at row 0 but leaves the old trip, now row 1, as the active one.
        assertEquals("active", cell(trips, 1, R.id.txtActive));
        assertEquals("", cell(trips, 0, R.id.txtActive));
        choose(trips, 0);
        assertTrue(trips.isFinishing());
        assertEquals("Oslo", main.getActionBar().getTitle());
        // Oslo has no posts, so the timeline is empty.
        assertEquals(0, timeline().getAdapter().getCount());

        // In a newly opened screen row 0 is the first trip again, with Oslo below it.
        choose(openTrips(), 0);
        assertEquals("My trip", main.getActionBar().getTitle());
        assertEquals("Harbour", rowText(0, R.id.txtTitle));
    }

    @Test
    public void addAsksForTitleAndPutsTripOnTop() {
        ManageTripsActivity trips = openTrips();
        clickMenu(trips, 0);
        EditText input = typeTitle(" ");
        // A blank title is rejected with error_empty, and only the starting trip exists; the
        // dialog stays open, so the next typeTitle reuses it.
        assertEquals(trips.getString(R.string.error_empty), input.getError());
        assertEquals(1, db().getTripDao().queryForAll().size());
        typeTitle("Rome");
        assertEquals(2, db().getTripDao().queryForAll().size());
        assertEquals(2, trips.getListAdapter().getCount());
        assertEquals("Rome", cell(trips, 0, R.id.txtTitle));
    }

    @Test
    public void renameUpdatesListAndActiveTripTitle() {
        ManageTripsActivity trips = openTrips();
        rowMenu(trips, 0, 0);
        // The rename dialog is prefilled with the current title.
        assertEquals("My trip", ((TextView) shadowOf((AlertDialog) latestDialog()).getView()).getText().toString());
        typeTitle("Lisbon");
        assertEquals("Lisbon", cell(trips, 0, R.id.txtTitle));
        assertEquals("Lisbon", db().getTripDao().queryForAll().get(0).getTitle());
        returnResult(main, trips);
        // The renamed trip is the active one, so main's title follows once it gets the result.
        assertEquals("Lisbon", main.getActionBar().getTitle());
    }

    @Test
    public void deleteTakesPostsRowsAndFilesAlong() throws Exception {
        addPost("Fjord", "Cold");
        ManageTripsActivity trips = openTrips();
        addTrip(trips, "Rome");
        choose(trips, 0);
        addPost("Forum", "Ruins", jpeg("forum.jpg", Color.RED));
        File images = new File(Environment.getExternalStorageDirectory(), "TravelDiary/gallery-images");
        // The one picture added to Forum leaves two .jpg files in the gallery folder.
        assertEquals(2, images.list((d, n) -> n.endsWith(".jpg")).length);

        trips = openTrips();
        // Row 1 is Rome in this newly opened list; item 1 deletes it after the confirmation's
        // positive button.
        rowMenu(trips, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, db().getTripDao().queryForAll().size());
        // Rome's post, gallery and image rows and its files go, while Fjord and its text stay.
        assertEquals("Fjord", db().getPostDao().queryForAll().get(0).getTitle());
        assertEquals(1, db().getPostDao().queryForAll().size());
        assertEquals(1, db().getTextDao().queryForAll().size());
        assertEquals(0, db().getGalleryDao().queryForAll().size());
        assertEquals(0, db().getImageDao().queryForAll().size());
        assertEquals(0, images.list((d, n) -> n.endsWith(".jpg")).length);
        assertEquals(1, trips.getListAdapter().getCount());
        // The one remaining trip is marked active.
        assertEquals("active", cell(trips, 0, R.id.txtActive));
        returnResult(main, trips);
        assertEquals("My trip", main.getActionBar().getTitle());
        assertEquals("Fjord", rowText(0, R.id.txtTitle));

        // The last trip gives way to a new default trip.
        trips = openTrips();
        // Deleting the only trip removes its posts and leaves exactly one active trip, a new
        // default.
        rowMenu(trips, 0, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, db().getPostDao().queryForAll().size());
        assertEquals(1, db().getTripDao().queryForAll().size());
        assertEquals("active", cell(trips, 0, R.id.txtActive));
    }
}
