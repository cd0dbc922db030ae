/*
 * Builds a rich text document from a trip's posts and their gallery images with the jRTF library
 * and saves it as a timestamped file in the root of external storage. Each picture points to a
 * file in the directory returned by FileHelpers.getLocalImageDirectory. Dates go through
 * DateHelpers.dateToDisplayString, so posts dated today or yesterday at export time appear as
 * "Today" or "Yesterday".
 */
package ch.seltaren.android.traveldiary.util;

import android.content.Context;
import android.os.Environment;

import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.Trip;

import com.tutego.jrtf.Rtf;
import com.tutego.jrtf.RtfPara;
import com.tutego.jrtf.RtfPicture;
import com.tutego.jrtf.RtfText;
import com.tutego.jrtf.RtfTextPara;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Create a rich text file for the provided trip, containing the posts and the images
 *
 */
public class ExportRtf {

    /**
     * Writes every post in order: a bold title with its date, the text, one blank paragraph, one
     * paragraph per gallery image, then two blank paragraphs as separator. Returns whether the file
     * was written.
     */
    public boolean start(Trip trip, Context context) {
        try {
            File sdCard = Environment.getExternalStorageDirectory();
            ArrayList<RtfPara> components = new ArrayList<>();

            // If external storage is not writable, nothing is written and false is returned.
            if (sdCard.canWrite()) {
                for (Post post : trip.getPosts()) {

                    components.add(RtfPara.p(
                            RtfText.bold(post.getTitle()),
                            " - ",
                            DateHelpers.dateToDisplayString(post.getDate())
                        )
                    );

                    components.add(RtfPara.p(
                            post.getText().getText()
                        )
                    );

                    components.add(RtfPara.p(
                            RtfText.text("")
                        )
                    );

                    ArrayList<RtfTextPara> images = new ArrayList<>();

                    // A post with no gallery, or a gallery with no image list, gets no image
                    // paragraphs.
                    if (post.getGallery() != null && post.getGallery().getImages() != null) {
                        for (GalleryImage img : post.getGallery().getImages()) {

                            String filePath = "file://"+ FileHelpers.getLocalImageDirectory(context) + "/" + img.getImageName();

                            // A bad URL throws MalformedURLException, which is a subclass of
                            // IOException. One bad image name therefore ends the whole export: it
                            // returns false and writes no file.
                            URL url = new URL(filePath);
                            String text = "No image";
                            // A null or whitespace-only comment gives the label "No image".
                            // Otherwise the comment is used, followed by a colon.
                            if (img.getComment() != null && !img.getComment().trim().equals("")) {
                                text = img.getComment() + ":";
                            }

                            images.add(
                                RtfPara.p(
                                    RtfText.italic(text),
                                    RtfText.picture(url).scale(20, 20).type(RtfPicture.PictureType.AUTOMATIC),
                                    RtfText.text("")
                                )
                            );
                        }
                    }

                    for (int i = 0; i < images.size(); i++) {
                        components.add(images.get(i));
                    }

                    components.add(RtfPara.p(RtfText.text("")));
                    components.add(RtfPara.p(RtfText.text("")));
                }

                // Names take the form travel-diary_yyyyMMdd_HHmmss.rtf. Two exports in the same
                // second get the same name, and FileWriter overwrites the earlier file.
                final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
                final String filename = "travel-diary_"+ timeStamp +".rtf";

                // The whole document is one section, holding the paragraphs in the order they were
                // added.
                Rtf rtf = Rtf.rtf().section(components.toArray(new RtfPara[components.size()]));

                rtf.out(new FileWriter(sdCard.getAbsolutePath() + File.separator + filename));
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
