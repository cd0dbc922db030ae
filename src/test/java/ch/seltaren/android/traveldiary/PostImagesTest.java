/*
 * Tests every way images reach a post and how they persist. It covers the camera capture with its
 * output file, a single pick through a chooser, the in-app multi picker fed by a fake "media"
 * content provider, captions and deletion from a long-press menu, and state that survives both
 * recreation and a saved-and-restored parcel. assertStored checks the image rows, both files on
 * disk and the thumbnails in timeline row 0. The helpers at the end drive the grid and the
 * dialogs.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import ch.seltaren.android.traveldiary.imagepicker.MultiPickerActivity;
import ch.seltaren.android.traveldiary.model.GalleryImage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Images in a post: camera, single pick, multi picker, caption and delete, recreation. */
public class PostImagesTest extends AppTestCase {

    @Test
    public void cameraPictureIsStored() throws Exception {
        ManagePostActivity form = openNewPost("Camera", "Shot");
        form.findViewById(R.id.btnAddPictureFromCamera).performClick();
        IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera intent names its output file in EXTRA_OUTPUT, inside the public Pictures
        // folder.
        File out = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "TravelDiary-Camera"), out.getParentFile());
        // The test writes the JPEG into that file itself, then returns RESULT_OK with no data, so
        // the form has to read the file it named.
        Files.copy(jpeg("shot.jpg", 0xFF00FF00).toPath(), out.toPath());
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        idle();
        done(form);
        assertStored("");
    }

    /**
     * The first pick asks single or multiple; checking "don't ask" sends the second click straight
     * to the chooser, with no dialog.
     */
    @Test
    public void singlePickAsksOnceAndRejectsUnreadable() throws Exception {
        ManagePostActivity form = openNewPost("Single", "Pick");
        form.findViewById(R.id.btnAddPictureFromGallery).performClick();
        idle();
        Dialog ask = latestDialog();
        ask.findViewById(R.id.rdoOptionSingle).performClick();
        ((CheckBox) ask.findViewById(R.id.ckbDontAsk)).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // A file URI that does not exist must produce the cant_read_image dialog and leave the
        // grid empty.
        answerChooser(form, Uri.fromFile(new File("/missing.jpg")));
        assertEquals(form.getString(R.string.cant_read_image), shadowOf(latestDialog()).getTitle());
        assertEquals(0, grid(form).getCount());

        form.findViewById(R.id.btnAddPictureFromGallery).performClick();
        answerChooser(form, Uri.fromFile(jpeg("red.jpg", 0xFFFF0000)));
        assertEquals(1, grid(form).getCount());
        done(form);
        assertStored("");
    }

    @Test
    public void multiPickerReturnsTappedImages() throws Exception {
        final String[] paths = { jpeg("a.jpg", 0xFFFF0000).getPath(), jpeg("b.jpg", 0xFF00FF00).getPath(),
                jpeg("c.jpg", 0xFF0000FF).getPath() };
        // Any query to the "media" authority returns the three JPEG paths in the DATA column,
        // whatever its arguments are.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
                for (String path : paths) {
                    cursor.addRow(new Object[] { path });
                }
                return cursor;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        ManagePostActivity form = openNewPost("Multi", "Pick");
        form.findViewById(R.id.btnAddPictureFromGallery).performClick();
        idle();
        latestDialog().findViewById(R.id.rdoOptionMultiple).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // peek leaves the started intent in the queue.
        Intent pick = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(MultiPickerActivity.class.getName(),
                form.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        // A copy: building the activity sets its component on the intent.
        MultiPickerActivity picker = Robolectric.buildActivity(MultiPickerActivity.class, new Intent(pick))
                .setup().get();
        AdapterView<?> gallery = (AdapterView<?>) picker.findViewById(R.id.gridGallery);
        assertEquals(3, gallery.getCount());
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        gallery.performItemClick(gallery.getChildAt(2), 2, 2);
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        gallery.performItemClick(gallery.getChildAt(1), 1, 1);
        idle();
        assertEquals(View.GONE, gallery.getChildAt(0).findViewById(R.id.vwSelected).getVisibility());
        assertEquals(View.VISIBLE, gallery.getChildAt(2).findViewById(R.id.vwSelected).getVisibility());
        picker.findViewById(R.id.btnGalleryOk).performClick();
        returnResult(form, picker);
        assertEquals(2, grid(form).getCount());
        done(form);
        assertStored("", "");
        // Without "don't ask again" the choice is not remembered.
        assertEquals(0, form.getSharedPreferences(MainActivity.PREFERENCES_MAIN, 0)
                .getInt(MainActivity.SETTING_PREFERRED_IMAGE_PICKER_ACTION, 0));
    }

    @Test
    public void captionAndDeleteThroughLongPress() throws Exception {
        // A new form first shows the "New feature" help.
        ManagePostActivity form = openNewPost("Bern", "Bears");
        Dialog help = latestDialog();
        assertEquals("New feature", shadowOf(help).getTitle());
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        pickImages(form, jpeg("a.jpg", 0xFFFF0000), jpeg("b.jpg", 0xFF00FF00), jpeg("c.jpg", 0xFF0000FF));
        // Item 0 of the long-press menu edits the caption, item 1 deletes after confirmation.
        longPress(form, 0, 0);
        ((EditText) latestDialog().findViewById(R.id.txtImageCaption)).setText("Bear pit");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        longPress(form, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        done(form);
        // After deleting position 1, two rows remain: the captioned first image and one without a
        // caption.
        List<GalleryImage> rows = assertStored("Bear pit", "");

        // The help shows again because skip was not checked the first time.
        rowAction(0, "Edit");
        form = next(main, ManagePostActivity.class);
        help = latestDialog();
        assertEquals("New feature", shadowOf(help).getTitle());
        ((CheckBox) help.findViewById(R.id.skip)).setChecked(true);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Deleting an image that is already stored removes both of its files and its row at once,
        // before Done.
        longPress(form, 1, 1);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        assertFalse(imageFile(rows.get(1).getThumbName()).exists());
        assertFalse(imageFile(rows.get(1).getImageName()).exists());
        assertEquals(1, db().getImageDao().queryForAll().size());
        done(form);
        assertStored("Bear pit");

        // With skip checked, a new form opens no help, so the latest dialog is still the same
        // object.
        help = latestDialog();
        openNewPost("Next", "Post");
        assertSame(help, latestDialog());
    }

    @Test
    public void recreationKeepsStoredAndNewImages() throws Exception {
        addPost("Basel", "Rhine", jpeg("a.jpg", 0xFFFF0000));
        rowAction(0, "Edit");
        ActivityController<ManagePostActivity> controller = Robolectric.buildActivity(
                ManagePostActivity.class, shadowOf(main).peekNextStartedActivityForResult().intent).setup();
        pickImages(controller.get(), jpeg("b.jpg", 0xFF00FF00));
        // Position 1 is the newly picked image behind the stored one; item 0 sets its caption.
        longPress(controller.get(), 1, 0);
        ((EditText) latestDialog().findViewById(R.id.txtImageCaption)).setText("Green");
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        controller.recreate();
        assertEquals(2, grid(controller.get()).getCount());
        // The process dies while the form is in the background: its state comes back from a parcel.
        Bundle state = new Bundle();
        controller.pause().stop().saveInstanceState(state).destroy();
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ManagePostActivity form = Robolectric.buildActivity(ManagePostActivity.class, controller.getIntent())
                .setup(Bundle.CREATOR.createFromParcel(parcel)).get();
        assertEquals(2, grid(form).getCount());
        done(form);
        // Both the stored image and the new one, with its caption, come back after Done.
        assertStored("", "Green");
    }

    private static AdapterView<?> grid(ManagePostActivity form) {
        return (AdapterView<?>) form.findViewById(R.id.gridView);
    }

    private void answerChooser(ManagePostActivity form, Uri image) {
        // Consumes the next started intent and answers it with RESULT_OK, carrying the image URI
        // as its data.
        IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
    }

    /** Long press on a grid image, then an item of its context menu. */
    private static void longPress(ManagePostActivity form, int position, int item) {
        grid(form).getChildAt(position).performLongClick();
        idle();
        shadowOf((AlertDialog) latestDialog()).clickOnItem(item);
        idle();
    }

    private static File imageFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "TravelDiary/gallery-images/" + name);
    }

    /** The newest post's images: rows with these captions, both files, thumbnails on the timeline. */
    private List<GalleryImage> assertStored(String... captions) {
        List<GalleryImage> rows = db().getImageDao().queryForAll();
        assertEquals(captions.length, rows.size());
        AdapterView<?> thumbs = (AdapterView<?>) timeline().getChildAt(0).findViewById(R.id.vwGallery);
        for (int i = 0; i < captions.length; i++) {
            assertEquals(captions[i], rows.get(i).getComment());
            assertTrue(imageFile(rows.get(i).getThumbName()).length() > 0);
            assertTrue(imageFile(rows.get(i).getImageName()).length() > 0);
            ImageView thumb = (ImageView) thumbs.getChildAt(i).findViewById(R.id.imgGalleryImage);
            assertNotNull(((BitmapDrawable) thumb.getDrawable()).getBitmap());
        }
        return rows;
    }
}
