/*
 * Tests export and import of the diary through the main menu, on Robolectric's external storage.
 * backup() adds post A with one picture and runs Export, which must leave a timestamped database
 * copy and a matching picture folder under TravelDiary/backups. The restore tests change the diary
 * after that backup, then call restoreNewest(). They check that the diary and the gallery-images
 * folder return to the backed-up state, or that they stay as they were when a file in the backup
 * is replaced by a folder. The sd and images fields point at the same folders the app writes to,
 * so folder listings can be compared directly.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

/** Backup and restore from the menu. */
public class BackupRestoreTest extends AppTestCase {

    /**
     * Root of the emulated external storage; every path in these tests is built from it.
     */
    private final File sd = Environment.getExternalStorageDirectory();
    /**
     * Live picture folder of the app, compared name by name with the picture folder of a backup.
     */
    private final File images = new File(sd, "TravelDiary/gallery-images");

    /**
     * File.list gives no order, so listings are sorted before they are compared with
     * assertArrayEquals.
     */
    private static String[] sorted(File dir) {
        String[] names = dir.list();
        Arrays.sort(names);
        return names;
    }

    /** Post A with an image, then menu Export; returns the image folder of the backup. */
    private File backup() throws Exception {
        addPost("A", "Alps", jpeg("a.jpg", Color.RED));
        clickMenu(main, R.id.menu_export);
        File backups = new File(sd, "TravelDiary/backups");
        // Sorted, the database comes first because 'T' sorts before 'g', so made[0] is the .db
        // file and made[1] is the picture folder.
        String[] made = sorted(backups);
        assertEquals(2, made.length);
        assertTrue(made[0].matches("TravelDiary_\\d{8}-\\d{4}\\.db"));
        // "TravelDiary_" is 12 characters, and the stamp is 8 digits, a dash and 4 digits, so
        // substring(12, 25) takes exactly the stamp; "TravelDiary_12345678-9012.db" gives
        // "12345678-9012", and the folder must be named "gallery-images_12345678-9012".
        assertEquals("gallery-images_" + made[0].substring(12, 25), made[1]);
        return new File(backups, made[1]);
    }

    @Test
    public void backupCopiesDatabaseAndImages() throws Exception {
        File copied = backup();
        assertEquals(main.getString(R.string.success), shadowOf((AlertDialog) latestDialog()).getTitle());
        assertTrue(Arrays.asList(copied.list()).contains(db().getImageDao().queryForAll().get(0).getImageName()));
        assertArrayEquals(sorted(images), sorted(copied));
    }

    @Test
    public void restoreBringsBackBackedUpDiaryAndImages() throws Exception {
        File copied = backup();
        // Post B and its picture come after the backup, so a correct restore has to drop them.
        addPost("B", "Bern", jpeg("b.jpg", Color.BLUE));
        // A's image goes through the form: long press, Delete image, Yes.
        rowAction(1, "Edit");
        ManagePostActivity form = next(main, ManagePostActivity.class);
        GridView grid = (GridView) form.findViewById(R.id.gridView);
        // The grid is measured and laid out at a fixed 480x800 so it creates its cells; without
        // that, getChildAt(0) would have no cell to long press.
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.getChildAt(0).performLongClick();
        idle();
        shadowOf((AlertDialog) latestDialog()).clickOnItem(1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        done(form);
        // Only B's image row is left, so finding A's picture afterwards proves it came from the
        // backup.
        assertEquals(1, db().getImageDao().queryForAll().size());
        // A folder left over from an earlier restore.
        File stale = new File(sd, "TravelDiary/gallery-images_bak");
        assertTrue(stale.mkdir() && new File(stale, "old.jpg").createNewFile());

        restoreNewest();
        assertEquals(1, timeline().getAdapter().getCount());
        assertEquals("A", rowText(0, R.id.txtTitle));
        // The single restored post is A, and its gallery shows one thumbnail again.
        assertEquals(1, ((GridView) timeline().getChildAt(0).findViewById(R.id.vwGallery)).getAdapter().getCount());
        // The live picture folder now equals the backup copy, so B's picture is gone and A's is
        // back.
        assertArrayEquals(sorted(copied), sorted(images));
        assertFalse(stale.exists());
    }

    /** Menu Import, Yes, then the newest backup. */
    private void restoreNewest() {
        // Import first asks for confirmation, then lists the backups; item 0 is taken, and idle()
        // lets the restore work that was posted finish.
        clickMenu(main, R.id.menu_import);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        shadowOf((AlertDialog) latestDialog()).clickOnItem(0);
        idle();
    }

    @Test
    public void backupWithUncopyablePicturesReportsError() throws Exception {
        addPost("A", "Alps", jpeg("a.jpg", Color.RED));
        // A folder among the pictures cannot be copied as a file.
        assertTrue(new File(images, "sub").mkdir());
        clickMenu(main, R.id.menu_export);
        assertEquals(main.getString(R.string.error), shadowOf((AlertDialog) latestDialog()).getTitle());
    }

    @Test
    public void failedDatabaseRestoreKeepsDiaryAndPicturesAndTellsUser() throws Exception {
        File copied = backup();
        addPost("B", "Bern", jpeg("b.jpg", Color.BLUE));
        String[] before = sorted(images);
        // A folder in place of the backup database cannot be copied.
        File backupDb = new File(copied.getParentFile(), "TravelDiary_" + copied.getName().substring(15) + ".db");
        assertTrue(backupDb.delete() && backupDb.mkdir());
        restoreNewest();
        AlertDialog dialog = (AlertDialog) latestDialog();
        assertEquals(main.getString(R.string.error), shadowOf(dialog).getTitle());
        assertEquals(main.getString(R.string.restore_failure), shadowOf(dialog).getMessage().toString());
        // Both posts are still listed and the picture folder is unchanged, so nothing of the
        // current diary was replaced.
        assertEquals(2, timeline().getAdapter().getCount());
        assertArrayEquals(before, sorted(images));
    }

    @Test
    public void failedPictureRestoreBringsBackCurrentPictures() throws Exception {
        File copied = backup();
        addPost("B", "Bern", jpeg("b.jpg", Color.BLUE));
        String[] before = sorted(images);
        // The backup's last listed picture becomes a folder, so the copy fails after the others.
        File[] listed = copied.listFiles();
        File last = listed[listed.length - 1];
        assertTrue(last.delete() && last.mkdir());
        restoreNewest();
        // The live pictures equal the snapshot taken before the restore, and no _bak folder is
        // left behind.
        assertArrayEquals(before, sorted(images));
        assertFalse(new File(sd, "TravelDiary/gallery-images_bak").exists());
    }

    @Test
    public void importWithoutBackupsShowsNoBackups() {
        clickMenu(main, R.id.menu_import);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        String title = main.getString(R.string.no_backups_title);
        // Every shown dialog is searched, and it must still be showing, so the check does not
        // depend on which dialog was opened last.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(
                d -> d.isShowing() && title.contentEquals(shadowOf((AlertDialog) d).getTitle())));
    }
}
