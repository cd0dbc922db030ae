/*
 * A plain holder that pairs a path string with a selection flag.
 */
package ch.seltaren.android.traveldiary.imagepicker;

public class CustomGallery
{
    public String sdcardPath;
    public boolean isSelected = false;
}
