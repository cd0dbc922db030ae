/*
 * Builds a chooser intent that sends a post by email: the subject is the post title, and the body
 * is the post text followed by image captions. Each gallery image is attached as a file URI built
 * from the local image directory.
 */
package ch.seltaren.android.traveldiary.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.Post;

import java.util.ArrayList;
import java.util.Collection;

public class Share {

    public Intent getEmailIntent(Context context, Post post) {
        // ACTION_SEND_MULTIPLE lets EXTRA_STREAM carry a list of attachments rather than a single
        // one.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE);

        send.setType("text/html");
        // An empty recipient list leaves the address for the user to fill in.
        send.putExtra(Intent.EXTRA_EMAIL,  new String[] {});
        send.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());


        String emailText = post.getText().getText();

        // Images and captions are added only when both the gallery and its image collection exist;
        // otherwise the mail carries just the text.
        if (post.getGallery() != null && post.getGallery().getImages() != null) {
            ArrayList<Uri> uriList = getUriListForImages(context, post.getGallery().getImages());
            emailText += getImageCaptionListForImages(post.getGallery().getImages());
            send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }

        send.putExtra(Intent.EXTRA_TEXT, emailText);

        return Intent.createChooser(send, context.getString(R.string.menu_share_by_email));
    }

    private ArrayList<Uri> getUriListForImages(Context context, Collection<GalleryImage> images) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (GalleryImage img : images) {
            String filePath = "file://" + FileHelpers.getLocalImageDirectory(context) + "/" + img.getImageName();
            System.out.println(filePath);
            uris.add(Uri.parse(filePath));
        }
        return uris;
    }

    private String getImageCaptionListForImages(Collection<GalleryImage> images) {
        String captions = "";
        for (GalleryImage img : images) {
            // Missing or blank comments add nothing; every other comment becomes its own paragraph
            // in the form "name: comment".
            if(img.getComment() != null && !img.getComment().trim().isEmpty()) {
                captions += "\n\n" + img.getImageName() + ": " + img.getComment();
            }
        }
        return captions;
    }

}
