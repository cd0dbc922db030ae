/*
 * Drives the settings screen from the main activity's menu and changes preferences by tapping rows
 * and dialog items. It then checks the values stored in MainActivity's preference file and how the
 * timeline and the new-post form behave once the screen has closed. The helpers open settings, tap
 * a row by position, pick an entry from a list dialog, type a colour into a colour dialog and
 * close through the home button. Closing hands the result back to main, so each test closes
 * settings before it looks at the timeline or the form.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.model.Post;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Settings: stored under MainActivity's keys, followed by the timeline and the form; the welcome help. */
public class SettingsTest extends AppTestCase {

    /**
     * Opens settings through main's menu item and returns the SettingsActivity that this started.
     */
    private SettingsActivity openSettings() {
        clickMenu(main, R.id.menu_settings);
        return next(main, SettingsActivity.class);
    }

    /** Clicks the screen's row of a preference (in preferences.xml order), as a tap does. */
    private static void tap(SettingsActivity s, int row) {
        // No row view is passed, and position and id are both the row index.
        s.getListView().performItemClick(null, row, row);
        idle();
    }

    /**
     * Picks entry `item` of the newest dialog, which must be an AlertDialog showing a list, such
     * as the sort order or picker options; 0 is the first entry.
     */
    private static void chooseListItem(int item) {
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /**
     * Tapping a colour row opens a dialog whose own view is an EditText; its text is replaced
     * before OK, so any prefilled text is discarded.
     */
    private static void typeColour(SettingsActivity s, int row, String colour) {
        tap(s, row);
        ((EditText) shadowOf((AlertDialog) latestDialog()).getView()).setText(colour);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * Leaving through the home item must finish the activity; returnResult then passes its result
     * to main, which is where main picks up the new settings.
     */
    private void close(SettingsActivity s) {
        clickMenu(s, android.R.id.home);
        assertTrue(s.isFinishing());
        returnResult(main, s);
    }

    /**
     * The same preference file that MainActivity reads; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences prefs() {
        return main.getSharedPreferences(MainActivity.PREFERENCES_MAIN, 0);
    }

    /**
     * Reads the summary from the preference itself, so the index follows the same order as tap().
     */
    private String summary(SettingsActivity s, int row) {
        return s.getPreferenceScreen().getPreference(row).getSummary().toString();
    }

    /**
     * Rows used here: 1 sort order, 2 scroll to latest, 3 to 5 the three colours.
     */
    @Test
    public void orderScrollAndColoursShapeTheTimeline() {
        // Posts taller than the screen, so the list's scroll position shows which row is shown.
        String tall = "a" + "\n".repeat(40) + "b";
        addPost("Old", tall);
        addPost("New", tall);
        SettingsActivity s = openSettings();
        assertEquals("Newest first", summary(s, 1));
        // Entry 1 of the sort dialog stores 1 and changes the summary to "Oldest first".
        tap(s, 1);
        chooseListItem(1);
        assertEquals(1, prefs().getInt(MainActivity.SETTING_PREFERRED_SORT_ORDER, 0));
        assertEquals("Oldest first", summary(s, 1));
        // A single tap switches scroll-to-latest on.
        tap(s, 2);
        assertTrue(prefs().getBoolean(MainActivity.SETTING_PREFERRED_SCROLL_LATEST, false));
        typeColour(s, 3, "#FF112233");
        typeColour(s, 4, "#FF445566");
        // An eight-digit colour keeps its alpha, so 0x80 must reach the text colour unchanged; as
        // an int this value is negative.
        typeColour(s, 5, "#80778899");
        assertEquals(0xFF112233, prefs().getInt(MainActivity.SETTING_BACKGROUND_COLOR_MAIN, 0));
        assertEquals(0x80778899, prefs().getInt(MainActivity.SETTING_FONT_COLOR_POST, 0));
        close(s);

        ListView list = (ListView) main.findViewById(R.id.lstPosts);
        // Oldest first puts "New" at position 1, and scroll-to-latest brings it to the top; each
        // post is taller than the screen, so row 1 is the first visible one.
        assertEquals(1, list.getFirstVisiblePosition());
        assertEquals("Old", ((Post) list.getItemAtPosition(0)).getTitle());
        assertEquals("New", ((Post) list.getItemAtPosition(1)).getTitle());
        assertEquals(0xFF112233, ((ColorDrawable) list.getBackground()).getColor());
        // Child 0 is the first laid-out row, which here is "New" at position 1, not position 0.
        View row = list.getChildAt(0);
        assertEquals(0xFF445566, ((ColorDrawable) row.findViewById(R.id.vwPostContainerContent).getBackground()).getColor());
        assertEquals(0x80778899, ((TextView) row.findViewById(R.id.txtText)).getCurrentTextColor());
    }

    @Test
    public void pickerSettingDecidesTheGalleryButton() {
        // Both arrays are indexed by the stored option: 0 ask, 1 single image, 2 multiple images.
        String[] summaries = {"Ask every time", "Single image", "Multiple images"};
        String[] actions = {null, Intent.ACTION_GET_CONTENT, "ch.seltaren.android.traveldiary.imagepicker.ACTION_MULTIPLE_PICK"};
        // The order 1, 2, 0 makes each pass store a value different from the one before.
        for (int option : new int[] {1, 2, 0}) {
            SettingsActivity s = openSettings();
            tap(s, 0);
            chooseListItem(option);
            assertEquals(option, prefs().getInt(MainActivity.SETTING_PREFERRED_IMAGE_PICKER_ACTION, -1));
            assertEquals(summaries[option], summary(s, 0));
            close(s);

            ManagePostActivity form = openNewPost("t", "x");
            form.findViewById(R.id.btnAddPictureFromGallery).performClick();
            idle();
            // The last started activity: the picker, or with 0 the form itself.
            Intent started = shadowOf(form).getNextStartedActivity();
            // For a single image the started intent wraps the real one in EXTRA_INTENT, so the
            // action is read from the inner intent.
            if (option == 1) {
                started = started.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(actions[option], started.getAction());
            if (option > 0) {
                shadowOf(form).getNextStartedActivity();
            } else {
                // With 0 no picker starts; a dialog titled "Image picker" asks instead.
                assertEquals("Image picker", shadowOf(latestDialog()).getTitle());
            }
        }
    }

    /** The welcome help keeps coming until its box is ticked before Ok. */
    @Test
    public void welcomeHelpStopsOnceDontShowAgainIsTicked() {
        // The first pass leaves the box clear, so the help must show again; the second pass ticks
        // it, so it must not.
        for (boolean tick : new boolean[] {false, true}) {
            Dialog help = latestDialog();
            assertEquals("Add first post", shadowOf(help).getTitle());
            ((CheckBox) help.findViewById(R.id.skip)).setChecked(tick);
            clickDialogButton(AlertDialog.BUTTON_POSITIVE);
            // Rebuilding main stands for a fresh start that reads the saved choice.
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
            idle();
            // If no new dialog was shown, the newest dialog is still the old help. So untick gives
            // false == false and tick gives true == true.
            assertEquals(tick, help == latestDialog());
        }
    }
}
