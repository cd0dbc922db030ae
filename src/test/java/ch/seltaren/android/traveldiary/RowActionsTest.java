/*
 * Tests Share and Delete from a timeline row's popup. twoPosts() stores Bern with two images, the
 * second captioned "Bear pit", and then the newer Basel with one image. This puts Bern in row 1
 * and Bern's images first in the image table. Share must open a chooser wrapping
 * ACTION_SEND_MULTIPLE with Bern's subject, text, caption and picture files. For Delete, No must
 * change nothing, while Yes must remove only Bern's rows and files.
 */
package ch.seltaren.android.traveldiary;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;

import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.util.FileHelpers;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Share and Delete in a timeline row's popup; row 1 holds the post with two images. */
public class RowActionsTest extends AppTestCase {

    private List<GalleryImage> twoPosts() throws Exception {
        ManagePostActivity form = openNewPost("Bern", "Bears");
        pickImages(form, jpeg("a.jpg", 0xFFFF0000), jpeg("b.jpg", 0xFF00FF00));
        GridView grid = (GridView) form.findViewById(R.id.gridView);
        ((GalleryImage) grid.getAdapter().getItem(1)).setComment("Bear pit");
        done(form);
        addPost("Basel", "Rhine", jpeg("c.jpg", 0xFF0000FF));
        assertEquals("Bern", rowText(1, R.id.txtTitle));
        // The first two image rows are Bern's, stored before Basel's.
        return db().getImageDao().queryForAll().subList(0, 2);
    }

    private static File file(GalleryImage image, String suffix) {
        // A suffix of ".jpg" gives the full image and "_thumb.jpg" the thumbnail, both named after
        // the image file name.
        return new File(FileHelpers.getLocalImageDirectory(null), image.getFileName() + suffix);
    }

    @Test
    public void shareOffersMailWithTitleTextCaptionsAndImages() throws Exception {
        List<GalleryImage> images = twoPosts();
        rowAction(1, "Share");
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(main.getString(R.string.menu_share_by_email), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("Bern", send.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the post text, a blank line, then "image name: caption" for each captioned
        // image only, so the first, uncaptioned image is left out.
        assertEquals("Bears\n\n" + images.get(1).getImageName() + ": Bear pit",
                send.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
        for (int i = 0; i < 2; i++) {
            // Streams are file URIs of the full images, in stored order, and the files exist.
            assertEquals(Uri.fromFile(file(images.get(i), ".jpg")), streams.get(i));
            assertTrue(new File(streams.get(i).getPath()).isFile());
        }
    }

    @Test
    public void deleteAsksAndYesRemovesOnlyThatPost() throws Exception {
        List<GalleryImage> images = twoPosts();
        rowAction(1, "Delete");
        assertEquals("Delete this post?", shadowOf(latestDialog()).getTitle());
        // No keeps both posts, all three image rows and the files.
        clickDialogButton(BUTTON_NEGATIVE);
        assertEquals(2, timeline().getAdapter().getCount());
        assertEquals(2, db().getPostDao().queryForAll().size());
        assertEquals(3, db().getImageDao().queryForAll().size());
        assertTrue(file(images.get(0), "_thumb.jpg").isFile());

        rowAction(1, "Delete");
        // Yes leaves one post, text, gallery and image row, all Basel's, and removes both of
        // Bern's files for each image.
        clickDialogButton(BUTTON_POSITIVE);
        assertEquals(1, timeline().getAdapter().getCount());
        assertEquals("Basel", rowText(0, R.id.txtTitle));
        assertEquals(1, db().getPostDao().queryForAll().size());
        assertEquals(1, db().getTextDao().queryForAll().size());
        assertEquals(1, db().getGalleryDao().queryForAll().size());
        assertEquals(1, db().getImageDao().queryForAll().size());
        for (GalleryImage image : images) {
            assertFalse(file(image, "_thumb.jpg").exists());
            assertFalse(file(image, ".jpg").exists());
        }
        GalleryImage kept = db().getImageDao().queryForAll().get(0);
        assertTrue(file(kept, "_thumb.jpg").isFile() && file(kept, ".jpg").isFile());
    }
}
