/*
 * A standalone program that writes the ORMLite table configuration for the listed entity classes
 * to ormlite_config.txt.
 */
package ch.seltaren.android.traveldiary.model;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

public class OrmliteDatabaseConfigUtil extends OrmLiteConfigUtil {

    /**
     * A persisted model class appears in the generated file only if it is listed here.
     */
    private static final Class<?>[] classes = new Class[] {
            Trip.class,
            Post.class,
            GalleryImage.class,
            PostComponentGallery.class,
            PostComponentText.class
    };

    public static void main(String[] args) throws Exception {
        System.out.println("Start writing ...");
        writeConfigFile("ormlite_config.txt", classes);
        System.out.println("done");
    }

}
