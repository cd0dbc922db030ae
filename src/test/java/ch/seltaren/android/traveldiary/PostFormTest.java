/*
 * Tests the first start, the add form's checks, the date and time pickers, editing a post, and
 * form recreation while a picker is open. Forms are opened from the main activity, either through
 * helpers or by building ManagePostActivity from the intent that main started. Results are read
 * both from the database through the DAOs and from the timeline rows.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.model.Post;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/** The start, adding a post and editing it. */
public class PostFormTest extends AppTestCase {

    @Test
    public void startShowsDefaultTripAndWelcomeHelp() {
        // A fresh start shows the default trip "My trip", an empty timeline and the welcome help,
        // and stores exactly one trip.
        assertEquals("My trip", main.getActionBar().getTitle());
        assertEquals(0, timeline().getAdapter().getCount());
        assertEquals("Add first post", shadowOf(latestDialog()).getTitle());
        assertEquals(1, db().getTripDao().queryForAll().size());
    }

    @Test
    public void addStoresPostWithPickedDateAndTime() {
        // An empty title keeps the form open with an error on that field.
        ManagePostActivity form = openNewPost("", "Some text");
        clickDone(form);
        EditText title = (EditText) form.findViewById(R.id.txtTitle);
        assertEquals(form.getString(R.string.error_empty), title.getError());
        title.setText("Zurich");
        ((EditText) form.findViewById(R.id.txtPost)).setText(" ");
        // Text made only of a space also counts as empty, and nothing is saved until both fields
        // pass.
        clickDone(form);
        assertEquals(form.getString(R.string.error_empty), ((EditText) form.findViewById(R.id.txtPost)).getError());
        assertEquals(0, db().getPostDao().queryForAll().size());

        ((EditText) form.findViewById(R.id.txtPost)).setText("Lake and old town");
        form.findViewById(R.id.txtDate).performClick();
        idle();
        Dialog dateDialog = latestDialog();
        ((DatePickerDialog) dateDialog).updateDate(2024, Calendar.MAY, 3);
        ((DatePickerDialog) dateDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        form.findViewById(R.id.txtTime).performClick();
        idle();
        ((TimePickerDialog) latestDialog()).updateTime(9, 5);
        ((TimePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        done(form);

        List<Post> posts = db().getPostDao().queryForAll();
        assertEquals(1, posts.size());
        assertEquals("Lake and old town", posts.get(0).getText().getText());
        Calendar date = new GregorianCalendar();
        date.setTime(posts.get(0).getDate());
        assertEquals(2024, date.get(Calendar.YEAR));
        assertEquals(3, date.get(Calendar.DAY_OF_MONTH));
        assertEquals("Zurich", rowText(0, R.id.txtTitle));
        // The row shows weekday, month name, two-digit day and 24-hour time, so 9:05 becomes
        // "09:05".
        assertEquals("Friday, May 03, 09:05", rowText(0, R.id.txtDate));
    }

    @Test
    public void editReopensFilledFormAndUpdatesInPlace() {
        addPost("Bern", "Bears");
        addPost("Basel", "Rhine");
        // Newest first, so row 1 is Bern.
        rowAction(1, "Edit");
        ManagePostActivity form = next(main, ManagePostActivity.class);
        EditText title = (EditText) form.findViewById(R.id.txtTitle);
        assertEquals("Bern", title.getText().toString());
        assertEquals("Bears", ((EditText) form.findViewById(R.id.txtPost)).getText().toString());
        title.setText("Bern old town");
        done(form);

        // Editing updates the existing post and its text instead of adding rows.
        assertEquals(2, db().getPostDao().queryForAll().size());
        assertEquals(2, db().getTextDao().queryForAll().size());
        assertEquals("Bern old town", rowText(1, R.id.txtTitle));
        assertTrue(rowText(0, R.id.txtTitle).equals("Basel"));
    }

    @Test
    public void pickersAndPickedDateOutliveRecreation() {
        clickMenu(main, R.id.menu_add);
        ActivityController<ManagePostActivity> controller = Robolectric.buildActivity(
                ManagePostActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup();
        controller.get().findViewById(R.id.txtDate).performClick();
        idle();
        // The open picker must come back after recreation; latestDialog() then returns that
        // restored dialog.
        controller.recreate();
        idle();
        ((DatePickerDialog) latestDialog()).updateDate(2024, Calendar.MAY, 3);
        ((DatePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.get().findViewById(R.id.txtTime).performClick();
        idle();
        controller.recreate();
        idle();
        ((TimePickerDialog) latestDialog()).updateTime(9, 5);
        ((TimePickerDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        controller.recreate();
        ManagePostActivity form = controller.get();
        // The date field shows only the date; the time appears in the row, together with the date,
        // once the post is saved.
        assertEquals("Friday, May 03", ((TextView) form.findViewById(R.id.txtDate)).getText().toString());
        ((EditText) form.findViewById(R.id.txtTitle)).setText("Zurich");
        ((EditText) form.findViewById(R.id.txtPost)).setText("Lake");
        done(form);
        assertEquals("Friday, May 03, 09:05", rowText(0, R.id.txtDate));
    }
}
