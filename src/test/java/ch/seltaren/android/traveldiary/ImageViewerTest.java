/*
 * Tests the timeline's image thumbnails and the full-screen viewer opened from them. A post gets
 * three single-colour JPEGs, and each bitmap is identified by masking one pixel down to the top
 * two bits of every channel, which absorbs JPEG colour drift. Tapping a thumbnail opens a
 * DialogFragment tagged "dialog" whose view is a ViewPager. The test steps through its pages,
 * checks which page bitmaps are recycled while the thumbnails stay usable, and finally rebinds a
 * grid cell to another position to check which image a tap opens.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Timeline thumbnails and the full-screen viewer. */
public class ImageViewerTest extends AppTestCase {

    /**
     * The expected masked colours: pure red 0xFFFF0000 masked with 0xC0C0C0 gives 0xC00000,
     * because the mask keeps no alpha bits.
     */
    private static final int RED = 0xC00000, GREEN = 0xC000, BLUE = 0xC0;

    private static Bitmap bitmap(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private static int colour(Bitmap b) {
        // Pixel (2, 2) is away from the edge; a decoded red such as 0xFE0102 still masks to
        // 0xC00000, since 0x01 and 0x02 share no bits with 0xC0.
        return b.getPixel(2, 2) & 0xC0C0C0;
    }

    /** The bitmap of the page in view, after moving to item. */
    private static Bitmap page(ViewPager pager, int item) {
        // Smooth scrolling is off, so after idle() the pager already shows the item.
        pager.setCurrentItem(item, false);
        idle();
        assertEquals(item, pager.getCurrentItem());
        // The pager also keeps neighbouring pages as children, in no fixed order, so the page in
        // view is the child whose left edge equals the scroll offset.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return bitmap(pager.getChildAt(i));
            }
        }
        throw new AssertionError("no page in view");
    }

    @Test
    public void tapOnSecondThumbnailOpensViewerOnIt() throws Exception {
        addPost("Bern", "Bears", jpeg("a.jpg", 0xFFFF0000), jpeg("b.jpg", 0xFF00FF00), jpeg("c.jpg", 0xFF0000FF));
        ViewGroup grid = (ViewGroup) timeline().getChildAt(0).findViewById(R.id.vwGallery);
        int[] colours = {RED, GREEN, BLUE};
        List<Bitmap> thumbs = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            thumbs.add(bitmap(grid.getChildAt(i).findViewById(R.id.imgGalleryImage)));
            assertEquals(colours[i], colour(thumbs.get(i)));
        }
        grid.getChildAt(1).findViewById(R.id.imgGalleryImage).performClick();
        idle();
        DialogFragment viewer = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        ViewPager pager = (ViewPager) viewer.getView();
        assertEquals(1, pager.getCurrentItem());
        List<Bitmap> shown = new ArrayList<>();
        // Order 1, 0, 2 makes the last move jump two pages, so page 0 falls out of the pages the
        // pager keeps.
        for (int item : new int[] {1, 0, 2}) {
            Bitmap b = page(pager, item);
            assertEquals(colours[item], colour(b));
            shown.add(b);
        }
        // Page 0 left the pager's reach when it moved to 2.
        assertTrue(shown.get(1).isRecycled());
        assertFalse(shown.get(2).isRecycled());

        // Dismissing the viewer must recycle every page bitmap, while the thumbnail bitmaps stay
        // alive for the timeline.
        viewer.getDialog().dismiss();
        idle();
        assertTrue(main.getFragmentManager().findFragmentByTag("dialog") == null);
        for (int i = 0; i < 3; i++) {
            assertTrue(shown.get(i).isRecycled());
            assertFalse(thumbs.get(i).isRecycled());
        }

        // The grid binds a recycled cell to another image; a tap opens the viewer on that image.
        View cell = ((AdapterView<?>) grid).getAdapter().getView(2, grid.getChildAt(0), grid);
        cell.findViewById(R.id.imgGalleryImage).performClick();
        idle();
        viewer = (DialogFragment) main.getFragmentManager().findFragmentByTag("dialog");
        assertEquals(2, ((ViewPager) viewer.getView()).getCurrentItem());
    }
}
