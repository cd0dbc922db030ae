/*
 * Tests the diary export as an OpenDocument text started from the menu_export_rtf menu entry, and
 * the ExportRtf class called directly. Both tests add two posts, one of which has markup
 * characters in its text and two pictures. The ODT check opens the zip and verifies entry order,
 * the mimetype bytes, escaped post content in oldest-first order, and that every picture is listed
 * in both content.xml and the manifest. The RTF check counts embedded JPEG pictures in the written
 * file.
 */
package ch.seltaren.android.traveldiary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Environment;

import ch.seltaren.android.traveldiary.util.ExportRtf;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

/** The diary as an ODF text from the menu, and as RTF. */
public class OdfExportTest extends AppTestCase {

    private final File sd = Environment.getExternalStorageDirectory();

    private void addTwoPosts() throws Exception {
        // The text has &, < and >, which content.xml must escape.
        addPost("Bern", "Bears & <old> town", jpeg("a.jpg", Color.RED), jpeg("b.jpg", Color.BLUE));
        addPost("Basel", "Rhine");
    }

    @Test
    public void menuExportWritesOdtWithPostsOldestFirst() throws Exception {
        addTwoPosts();
        clickMenu(main, R.id.menu_export_rtf);

        // Exactly one export is expected, and the dialog message must end with its path.
        File[] odts = new File(sd, "TravelDiary/exports").listFiles();
        assertEquals(1, odts.length);
        assertTrue(odts[0].getName().matches("diary-.*\\.odt"));
        assertTrue(shadowOf((AlertDialog) latestDialog()).getMessage().toString().endsWith(odts[0].getPath()));
        try (ZipFile zip = new ZipFile(odts[0])) {
            // ODF requires "mimetype" to be the first zip entry, holding exactly the media type
            // bytes.
            assertEquals("mimetype", zip.entries().nextElement().getName());
            assertArrayEquals("application/vnd.oasis.opendocument.text".getBytes(),
                    zip.getInputStream(zip.getEntry("mimetype")).readAllBytes());
            String content = new String(zip.getInputStream(zip.getEntry("content.xml")).readAllBytes(), "UTF-8");
            String manifest = new String(zip.getInputStream(zip.getEntry("META-INF/manifest.xml")).readAllBytes(), "UTF-8");
            // With (?s), '.' also matches newlines; the order requires the trip title, then Bern
            // with its escaped text and two picture references, then Basel.
            assertTrue(content, content.matches("(?s).*>My trip<.*>Bern - .*>Bears &amp; &lt;old&gt; town<"
                    + ".*Pictures/.*Pictures/.*>Basel - .*>Rhine<.*"));
            // Every Pictures/ entry must be referenced in both content.xml and the manifest, and
            // there must be exactly two of them.
            long pictures = zip.stream().filter(e -> e.getName().startsWith("Pictures/"))
                    .peek(e -> assertTrue(content.contains(e.getName()) && manifest.contains(e.getName())))
                    .count();
            assertEquals(2, pictures);
            for (String name : new String[] {"meta.xml", "settings.xml", "styles.xml", "manifest.rdf",
                    "Configurations2/accelerator/current.xml"}) {
                assertTrue(name, zip.getEntry(name) != null);
            }
        }
    }

    @Test
    public void exportRtfWritesPostsAndPictures() throws Exception {
        addTwoPosts();
        new ExportRtf().start(db().getCurrentTrip(), main);

        // The RTF is written directly under the storage root, not under TravelDiary.
        File[] rtfs = sd.listFiles((dir, name) -> name.matches("travel-diary_.*\\.rtf"));
        assertEquals(1, rtfs.length);
        String rtf = new String(Files.readAllBytes(rtfs[0].toPath()), "UTF-8");
        assertTrue(rtf.contains("Bern") && rtf.contains("Bears") && rtf.contains("Basel") && rtf.contains("Rhine"));
        // Each match is a \pict group followed by hex data starting with the JPEG marker ffd8ff;
        // split gives one piece more than there are matches, so 3 means two embedded JPEGs.
        assertEquals(3, rtf.split("\\\\pict\\S*\\s+ffd8ff").length);
    }
}
