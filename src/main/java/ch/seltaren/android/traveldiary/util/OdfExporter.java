/*
 * Packs a Trip into an OpenDocument text file (.odt). export copies a bundled asset template tree
 * into a temporary directory on external storage. It then copies each gallery JPEG into the
 * template's Pictures folder and writes META-INF/manifest.xml naming them. Next it generates
 * content.xml with the trip title, the posts in reverse order and two-column image tables, zips
 * the template folder into TravelDiary/exports and deletes the temporary directory. The steps
 * share state through instance fields that export sets first, and every path is built from tmpDir,
 * so createTmpDir must run before any other step.
 */
package ch.seltaren.android.traveldiary.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.PostComponentGallery;
import ch.seltaren.android.traveldiary.model.Trip;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OdfExporter {

    /**
     * Chunk size in bytes for reading a file into a zip entry, also used as the input buffer size.
     */
    private static final int BUFFER = 2048;
    /**
     * Name of the asset folder that is copied, and of the folder under tmpDir whose contents form
     * the zip root; every zip entry name is relative to it.
     */
    private static String TEMPLATE_FOLDER = "diary-template";
    private static String PICTURES_SUB_FOLDER = "Pictures";
    /**
     * Frame width in inches for each image in the two-column table; image heights are scaled from
     * it so each image keeps its aspect ratio.
     */
    private static double CELL_WIDTH = 3.2701d;
    /**
     * Root of the working copy under external storage; set by createTmpDir, read by every step
     * that builds a path, and deleted by cleanup.
     */
    private File tmpDir = null;
    private Trip trip = null;
    private Context context = null;

    /**
     * Absolute path of the written .odt; null until generateZip sets it just before creating the
     * file.
     */
    private String zipFile;

    /**
     * Runs the steps in a fixed order. The template copy creates the tree that later steps write
     * into, the zip reads that tree, and cleanup then deletes it. Any exception is printed, and
     * cleanup still runs.
     */
    public String export(Trip trip, Context context) {
        this.trip = trip;
        this.context = context;
        // Reset so that a path from an earlier call on this instance is not returned when this
        // call fails before generateZip sets it.
        zipFile = null;
        createTmpDir();
        try {
            copyTemplateToTmpDir();
            copyPicturesToTmpDir();
            createContent();
            generateZip();
        } catch (Exception e) {
            e.printStackTrace();
            zipFile = null;
        }

        cleanup();

        // zipFile is set inside generateZip. If a step throws or storage is not writable, this
        // returns null.
        return zipFile;
    }

    private void createTmpDir() {
        // The folder sits directly under the external storage root, so mkdir only has to create
        // that single level.
        tmpDir = new File(Environment.getExternalStorageDirectory() + File.separator + "tmp-" + DateHelpers.getGeneratedFileNamePart());
        if(!tmpDir.exists()) {
            tmpDir.mkdir();
        }
    }

    private void copyTemplateToTmpDir() throws IOException {
        copyAssetFileOrDir(TEMPLATE_FOLDER);
    }

    private void copyPicturesToTmpDir() throws IOException {
        // Collects the bare file names copied into Pictures, so writeMetadata can list each one in
        // the manifest.
        ArrayList<String> images = new ArrayList<String>();

        // Placed inside the template copy, so collectFiles later finds the images and they are
        // zipped as Pictures/<name>.
        File picturesDir = new File(tmpDir.getAbsolutePath() + File.separator + TEMPLATE_FOLDER + File.separator + PICTURES_SUB_FOLDER);
        if (!picturesDir.exists()) {
            picturesDir.mkdir();
        }

        // Images are read from the app's local image directory as <fileName>.jpg and keep that
        // name in the export, which is the name content.xml links to.
        String sourceFolder = FileHelpers.getLocalImageDirectory(context) + File.separator;

        for (Post post : trip.getPosts()) {
            PostComponentGallery gallery = post.getGallery();
            if (gallery != null) {
                for (GalleryImage image : gallery.getImages()) {
                    File source = new File(sourceFolder + image.getFileName() + ".jpg");
                    File target = new File(picturesDir.getAbsoluteFile() + File.separator + image.getFileName() + ".jpg");
                    FileHelpers.copyFile(source, target);
                    images.add(image.getFileName() + ".jpg");
                }
            }
        }

        // Runs after the template copy, so the manifest written here replaces any manifest.xml the
        // template carried.
        writeMetadata(images);
    }

    /**
     * Returns false and writes nothing when external storage is not writable, leaving zipFile
     * null; export ignores the return value and reports through zipFile instead. Example output
     * path: <storage>/TravelDiary/exports/diary-<generated part>.odt.
     */
    private boolean generateZip() throws Exception {

        boolean retVal = false;

        File sd = Environment.getExternalStorageDirectory();

        if (sd.canWrite()) {
            String strOutDir = sd.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "exports";

            File outDir = new File(strOutDir);
            if (!outDir.exists()) {
                outDir.mkdirs();
            }
            // Set before any entry is written, so it is already non-null if a later storeToZip
            // throws; export's catch then resets it to null.
            zipFile = strOutDir + File.separator + "diary-" + DateHelpers.getGeneratedFileNamePart() + ".odt";
            FileOutputStream dest = new FileOutputStream(zipFile);
            // Names passed to storeToZip are paths relative to the template folder, so the archive
            // mirrors that folder's layout.
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));

            // first add the mime type
            storeToZip("mimetype", out, Deflater.NO_COMPRESSION);

            // Each remaining entry sets the default level again before it is opened, so the zero
            // level used for mimetype applies only to that entry.
            storeToZip("meta.xml", out, Deflater.DEFAULT_COMPRESSION);
            storeToZip("settings.xml", out, Deflater.DEFAULT_COMPRESSION);
            storeToZip("content.xml", out, Deflater.DEFAULT_COMPRESSION);

            //add pictures
            for (String file: collectFiles(PICTURES_SUB_FOLDER)) {
                storeToZip(file, out, Deflater.DEFAULT_COMPRESSION);
            }

            storeToZip("Configurations2/accelerator/current.xml", out, Deflater.DEFAULT_COMPRESSION);
            storeToZip("styles.xml", out, Deflater.DEFAULT_COMPRESSION);
            storeToZip("manifest.rdf", out, Deflater.DEFAULT_COMPRESSION);
            storeToZip("META-INF/manifest.xml", out, Deflater.DEFAULT_COMPRESSION);
            // Closing finishes the last open entry and writes the zip directory; only after this
            // does the method report true.
            out.close();
            retVal = true;
        }
        return retVal;
    }

    /**
     * Lists the direct children of one folder inside the template copy and returns their names
     * prefixed with that folder, ready to pass to storeToZip.
     */
    private List<String> collectFiles(String parent) {
        List<String> files = new ArrayList<String>();
        String path = tmpDir.getAbsolutePath() + File.separator + TEMPLATE_FOLDER + File.separator + parent;
        File pictures = new File(path);
        for (File fileEntry : pictures.listFiles()) {
                files.add(parent + File.separator + fileEntry.getName());
        }
        return files;
    }


    /**
     * The same relative name serves as the source path under the template copy and as the zip
     * entry name, e.g. META-INF/manifest.xml. The entry is left open; the next putNextEntry or the
     * final close ends it.
     */
    private void storeToZip(String file, ZipOutputStream out, int level) throws IOException {
        String baseSourcePath = tmpDir.getAbsolutePath() + File.separator + TEMPLATE_FOLDER + File.separator;
        FileInputStream fi = new FileInputStream(baseSourcePath + file);
        BufferedInputStream origin = new BufferedInputStream(fi, BUFFER);
        ZipEntry entry = new ZipEntry(file);
        out.setLevel(level);
        out.putNextEntry(entry);
        int count;
        byte data[] = new byte[BUFFER];

        // read returns -1 at end of file; on each pass only the first count bytes of the buffer
        // are valid.
        while((count = origin.read(data, 0, BUFFER)) != -1) {
            out.write(data, 0, count);
        }
        origin.close();

    }

    /**
     * Recursively mirrors an asset path under tmpDir. AssetManager.list returns no children for a
     * plain file, so that case copies the file. Otherwise the directory is created before its
     * children, so copyFile has a parent to write into. Example: diary-template leads to
     * diary-template/META-INF, then to diary-template/META-INF/manifest.xml.
     */
    private void copyAssetFileOrDir(String path) throws IOException {
        String assets[] = context.getAssets().list(path);
        if (assets.length == 0) {
            copyFile(path);
        } else {
            String fullPath = tmpDir.getAbsolutePath() + File.separator + path;

            File dir = new File(fullPath);
            if (!dir.exists()) {
                dir.mkdir();
            }
            for (int i = 0; i < assets.length; ++i) {
                // Asset paths use a forward slash regardless of the platform file separator.
                copyAssetFileOrDir(path + "/" + assets[i]);
            }
        }
    }

    /**
     * Copies one asset, addressed by its asset path, to the same relative path under tmpDir; the
     * parent directory must already exist.
     */
    private void copyFile(String filename) throws IOException {
        InputStream in;
        OutputStream out;
        in = context.getAssets().open(filename);

        String newFileName = tmpDir.getAbsolutePath() + File.separator + filename;

        out = new FileOutputStream(newFileName);

        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
    }

    /**
     * Removes the working tree through FileHelpers; the .odt is written under TravelDiary/exports,
     * outside tmpDir, so it is kept.
     */
    private void cleanup() {
        FileHelpers.deleteFile(tmpDir);
    }

    /**
     * Builds the manifest: the root document entry, one image/jpeg entry per copied image, then
     * fixed entries for the other parts. The image entries come from the copy loop's list, while
     * the zip takes whatever files Pictures holds, and both are filled by that same loop.
     */
    private void writeMetadata(List<String> images) throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xml += "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\" manifest:version=\"1.2\">";
        xml += "<manifest:file-entry manifest:media-type=\"application/vnd.oasis.opendocument.text\" manifest:version=\"1.2\" manifest:full-path=\"/\"/>";

        for (String image : images) {
            xml += "<manifest:file-entry manifest:media-type=\"image/jpeg\" manifest:full-path=\"Pictures/" + image + "\"/>";
        }

        xml += "<manifest:file-entry manifest:media-type=\"text/xml\" manifest:full-path=\"content.xml\"/>";
        xml += "<manifest:file-entry manifest:media-type=\"\" manifest:full-path=\"Configurations2/accelerator/current.xml\"/>";
        xml += "<manifest:file-entry manifest:media-type=\"application/vnd.sun.xml.ui.configuration\" manifest:full-path=\"Configurations2/\"/>";
        xml += "<manifest:file-entry manifest:media-type=\"application/rdf+xml\" manifest:full-path=\"manifest.rdf\"/>";
        xml += "<manifest:file-entry manifest:media-type=\"text/xml\" manifest:full-path=\"styles.xml\"/>";
        xml += "<manifest:file-entry manifest:media-type=\"text/xml\" manifest:full-path=\"settings.xml\"/>";
        xml += "<manifest:file-entry manifest:media-type=\"text/xml\" manifest:full-path=\"meta.xml\"/>";
        xml += "</manifest:manifest>";

        File file = new File(tmpDir.getAbsolutePath() + File.separator + TEMPLATE_FOLDER + File.separator + "META-INF" + File.separator + "manifest.xml");
        if (!file.exists()) {
            file.createNewFile();
        }
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(xml);
        bw.close();
    }

    /**
     * Builds content.xml as one string: automatic styles, a level-1 heading with the escaped trip
     * title, then for each post a level-2 heading, its text paragraph, an empty paragraph and,
     * when it has images, a table. The style names declared here (PostTable, PostTable.A,
     * PostTable.A1, P1, fr1) are referenced by name in the body below.
     */
    private void createContent() throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
        xml += "<office:document-content xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\" xmlns:chart=\"urn:oasis:names:tc:opendocument:xmlns:chart:1.0\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:dom=\"http://www.w3.org/2001/xml-events\" xmlns:dr3d=\"urn:oasis:names:tc:opendocument:xmlns:dr3d:1.0\" xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\" xmlns:field=\"urn:openoffice:names:experimental:ooo-ms-interop:xmlns:field:1.0\" xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\" xmlns:form=\"urn:oasis:names:tc:opendocument:xmlns:form:1.0\" xmlns:grddl=\"http://www.w3.org/2003/g/data-view#\" xmlns:math=\"http://www.w3.org/1998/Math/MathML\" xmlns:meta=\"urn:oasis:names:tc:opendocument:xmlns:meta:1.0\" xmlns:number=\"urn:oasis:names:tc:opendocument:xmlns:datastyle:1.0\" xmlns:of=\"urn:oasis:names:tc:opendocument:xmlns:of:1.2\" xmlns:ooo=\"http://openoffice.org/2004/office\" xmlns:oooc=\"http://openoffice.org/2004/calc\" xmlns:ooow=\"http://openoffice.org/2004/writer\" xmlns:rpt=\"http://openoffice.org/2005/report\" xmlns:script=\"urn:oasis:names:tc:opendocument:xmlns:script:1.0\" xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\" xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\" xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\" xmlns:tableooo=\"http://openoffice.org/2009/table\" xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\" xmlns:textooo=\"http://openoffice.org/2013/office\" xmlns:xforms=\"http://www.w3.org/2002/xforms\" xmlns:xhtml=\"http://www.w3.org/1999/xhtml\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" office:version=\"1.2\">";
        xml += "\t<office:scripts />";

        xml += "<office:font-face-decls>";
        xml += "<style:font-face style:name=\"Times New Roman\" svg:font-family=\"'Times New Roman'\" style:font-family-generic=\"roman\" style:font-pitch=\"variable\" />";
        xml += "<style:font-face style:name=\"Arial\" svg:font-family=\"Arial\" style:font-family-generic=\"swiss\" style:font-pitch=\"variable\" />";
        xml += "<style:font-face style:name=\"Arial Unicode MS\" svg:font-family=\"'Arial Unicode MS'\" style:font-family-generic=\"system\" style:font-pitch=\"variable\" />";
        xml += "</office:font-face-decls>";

        xml += "<office:automatic-styles>";

        xml += "\t\t\t\t\t\t<style:style style:name=\"PostTable\" style:family=\"table\">";
        xml += "\t<style:table-properties style:width=\"6.6931in\" table:align=\"margins\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"PostTable.A\" style:family=\"table-column\">";
        xml += "\t<style:table-column-properties style:column-width=\"3.3465in\" style:rel-column-width=\"32767*\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"PostTable.A1\" style:family=\"table-cell\">";
        xml += "\t<style:table-cell-properties fo:padding=\"0.0382in\" fo:border-left=\"0.0007in solid #000000\" fo:border-right=\"none\" fo:border-top=\"0.0007in solid #000000\" fo:border-bottom=\"0.0007in solid #000000\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"PostTable.B1\" style:family=\"table-cell\">";
        xml += "\t<style:table-cell-properties fo:padding=\"0.0382in\" fo:border=\"0.0007in solid #000000\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"PostTable.A2\" style:family=\"table-cell\">";
        xml += "\t<style:table-cell-properties fo:padding=\"0.0382in\" fo:border-left=\"0.0007in solid #000000\" fo:border-right=\"none\" fo:border-top=\"none\" fo:border-bottom=\"0.0007in solid #000000\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"PostTable.B2\" style:family=\"table-cell\">";
        xml += "\t<style:table-cell-properties fo:padding=\"0.0382in\" fo:border-left=\"0.0007in solid #000000\" fo:border-right=\"0.0007in solid #000000\" fo:border-top=\"none\" fo:border-bottom=\"0.0007in solid #000000\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"P1\" style:family=\"paragraph\" style:parent-style-name=\"Standard\">";
        xml += "\t<style:text-properties fo:font-weight=\"normal\" style:font-weight-asian=\"normal\" style:font-weight-complex=\"normal\" />";
        xml += "</style:style>";

        xml += "<style:style style:name=\"fr1\" style:family=\"graphic\" style:parent-style-name=\"Graphics\">";
        xml += "\t<style:graphic-properties style:mirror=\"none\" fo:clip=\"rect(0in, 0in, 0in, 0in)\" draw:luminance=\"0%\" draw:contrast=\"0%\" draw:red=\"0%\" draw:green=\"0%\" draw:blue=\"0%\" draw:gamma=\"100%\" draw:color-inversion=\"false\" draw:image-opacity=\"100%\" draw:color-mode=\"standard\" />";
        xml += "</style:style>";

        xml += "</office:automatic-styles>";

        xml += "<office:body>";
        xml += "\t\t\t\t\t\t<office:text>";
        xml += "\t<text:sequence-decls>";
        xml += "\t\t<text:sequence-decl text:display-outline-level=\"0\" text:name=\"Illustration\" />";
        xml += "\t\t<text:sequence-decl text:display-outline-level=\"0\" text:name=\"Table\" />";
        xml += "\t\t<text:sequence-decl text:display-outline-level=\"0\" text:name=\"Text\" />";
        xml += "\t\t<text:sequence-decl text:display-outline-level=\"0\" text:name=\"Drawing\" />";
        xml += "\t</text:sequence-decls>";
        xml += "\t<text:h text:style-name=\"Heading_20_1\" text:outline-level=\"1\">" + escapeXMLChars(trip.getTitle()) + "</text:h>";

        // reverse the order of the posts
        List<Post> posts = new ArrayList<Post>();
        // Inserting each post at index 0 reverses the list: A, B, C becomes C, B, A.
        for (Post post: trip.getPosts()) {
            posts.add(0, post);
        }

        // Up to four decimals with trailing zeros dropped; 2.452575 prints as 2.4526.
        DecimalFormat df = new DecimalFormat("#.####");

        for (Post post: posts) {
            // The title is escaped, but the date is inserted through plain string conversion.
            xml += "\t<text:h text:style-name=\"Heading_20_2\" text:outline-level=\"2\">" + escapeXMLChars(post.getTitle()) + " - " + post.getDate() + "</text:h>";
            xml += "\t<text:p text:style-name=\"P1\">" + escapeXMLChars(post.getText().getText()) + "</text:p>";
            xml += "\t<text:p text:style-name=\"P1\" />";
            PostComponentGallery gallery = post.getGallery();
            // A post without a gallery, or with an empty one, gets no table at all.
            if (gallery != null && gallery.getImages().size() > 0) {
                xml += "\t<table:table table:name=\"PostTable\" table:style-name=\"PostTable\">";
                // Two equal columns; cells fill them left to right, two images per row.
                xml += "\t\t<table:table-column table:style-name=\"PostTable.A\" table:number-columns-repeated=\"2\" />";

                // count drives the row tags: an even count opens a row before the cell and an odd
                // one closes it after. With three images, 0 opens, 1 closes and 2 opens; the loop
                // ends with count at 3, so the check after the loop closes the second row.
                int count = 0;
                for (GalleryImage image : gallery.getImages()) {
                    // The bitmap is loaded only to read its pixel size.
                    Bitmap bitmap = image.getImage(context);
                    int height = bitmap.getHeight();
                    int width = bitmap.getWidth();

                    // Scales the height by the factor that maps the pixel width to CELL_WIDTH
                    // inches: a 4000x3000 image gives 3000 * 3.2701 / 4000 = 2.452575 inches.
                    double imgHeight = height * (CELL_WIDTH / width);

                    if (count % 2 == 0) {
                        xml += "\t\t<table:table-row>";
                    }
                    // Every cell uses PostTable.A1, whatever its position in the row.
                    xml += "\t\t\t<table:table-cell table:style-name=\"PostTable.A1\" office:value-type=\"string\">";
                    xml += "\t\t\t\t<text:p text:style-name=\"Table_20_Contents\">";
                    xml += "\t\t\t\t\t<draw:frame draw:style-name=\"fr1\" draw:name=\"graphics1\" text:anchor-type=\"paragraph\" svg:width=\"" + CELL_WIDTH + "in\" svg:height=\"" + df.format(imgHeight) + "in\" draw:z-index=\"0\">";
                    // The link must match the name copyPicturesToTmpDir gave the file in Pictures.
                    xml += "\t\t\t\t\t\t<draw:image xlink:href=\"Pictures/" + image.getFileName() + ".jpg\" xlink:type=\"simple\" xlink:show=\"embed\" xlink:actuate=\"onLoad\" />";
                    xml += "\t\t\t\t\t</draw:frame>";
                    xml += "\t\t\t\t</text:p>";
                    xml += "\t\t\t</table:table-cell>";

                    if (count % 2 != 0) {
                        xml += "\t\t</table:table-row>";
                    }
                    count++;
                }
                // An odd count means the last row received only one cell and its row tag is still
                // open.
                if (count % 2 != 0) {
                    xml += "\t\t</table:table-row>";
                }
                xml += "\t</table:table>";
            }
        }

        xml += "\t\t</office:text>";
        xml += "</office:body>";
        xml += "</office:document-content>";

        // Written into the template copy, replacing any content.xml from the template, so that
        // generateZip picks up this version.
        File file = new File(tmpDir.getAbsolutePath() + File.separator + TEMPLATE_FOLDER + File.separator + "content.xml");
        if (!file.exists()) {
            file.createNewFile();
        }
        // FileWriter uses the platform default charset, which on Android is UTF-8 and so matches
        // the XML declaration.
        FileWriter fw = new FileWriter(file.getAbsoluteFile());
        BufferedWriter bw = new BufferedWriter(fw);
        bw.write(xml);
        bw.close();
    }

    public static String escapeXMLChars(String s) {
        // "&" must be replaced first, or the "&" inside entities added by later replacements would
        // be escaped again: "<" would become "&amp;lt;". None of these characters is special in a
        // regex. A null input throws.
        return s.replaceAll("&", "&amp;")
        .replaceAll("'", "&apos;")
        .replaceAll("\"", "&quot;")
        .replaceAll("<", "&lt;")
        .replaceAll(">", "&gt;");
    }
}
