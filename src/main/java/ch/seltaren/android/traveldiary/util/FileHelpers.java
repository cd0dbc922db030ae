/*
 * Handles files on external storage: the gallery image directory, single-file and flat directory
 * copies, camera image paths and recursive deletion. Outcomes are reported as booleans or null
 * rather than exceptions, and I/O errors are printed and then swallowed. The RTF export also calls
 * getLocalImageDirectory to resolve image paths.
 */
package ch.seltaren.android.traveldiary.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helper class for file related functions.
 *
 */
public class FileHelpers {

    /**
     * Returns null when external storage is not writable. Otherwise it creates
     * TravelDiary/gallery-images if needed and returns the directory's absolute path.
     */
    public static String getLocalImageDirectory(Context context) {
        final File sdCard = Environment.getExternalStorageDirectory();
        String outputDirectoryPath = null;

        if (sdCard.canWrite()) {
            outputDirectoryPath = sdCard.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "gallery-images";

            File outputDirectory = new File(outputDirectoryPath);
            if (!outputDirectory.exists()) {
                outputDirectory.mkdirs();
            }

            try {
                // An empty .nomedia file tells the Android media scanner to skip this directory.
                // If creating it fails, the error is only logged and the path is still returned.
                File noMediaFile = new File(outputDirectory.getAbsolutePath() + File.separator + ".nomedia");
                if (!noMediaFile.exists()) {
                    noMediaFile.createNewFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            outputDirectoryPath = outputDirectory.getAbsolutePath();
        }

        return outputDirectoryPath;
    }

    /**
     * Returns true only when the source exists and the channel transfer completes without an
     * exception. A missing source returns false and never touches the target.
     */
    public static boolean copyFile(File pathSourceFile, File pathTargetFile) {
        FileChannel source = null;
        FileChannel destination = null;
        FileInputStream in = null;
        FileOutputStream out = null;
        boolean copySuccess = false;

        try {
            if (pathSourceFile.exists()) {
                in = new FileInputStream(pathSourceFile);
                source = in.getChannel();

                // The target is created or truncated, so an existing file is overwritten. Its
                // parent directory must already exist; otherwise this throws and the copy reports
                // false.
                out = new FileOutputStream(pathTargetFile);
                destination = out.getChannel();

                destination.transferFrom(source, 0, source.size());

                source.close();
                destination.close();
                copySuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing the streams also releases their channels. Errors while closing are ignored,
            // so they cannot turn a completed copy into a failure.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }

            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                }
            }
        }

        return copySuccess;
    }

    /**
     * Copies only the direct entries of the source into an existing target directory, without
     * recursion. It stops at the first failed file and leaves the earlier copies in place.
     */
    public static boolean copyDirectory(File pathSourceDirectory, File pathTargetDirectory) {
        boolean copySuccess;

        File[] fileList = pathSourceDirectory.listFiles();
        // listFiles returns null when the source is not a directory or cannot be read.
        if (fileList == null) {
            return false;
        }
        for (File f : fileList) {
            String name = f.getName();
            File newFile = new File(pathTargetDirectory.getAbsolutePath() + File.separator + name);
            copySuccess = copyFile(f, newFile);

            if (!copySuccess) {
                return false;
            }
        }

        return true;
    }

    public static Uri getNewCameraImageUri() {
        // getOutputMediaFile returns null when the picture directory cannot be created, and so
        // does this.
        File mediaFile = getOutputMediaFile();
        return mediaFile == null ? null : Uri.fromFile(mediaFile);
    }

    /** Create a file for saving a camera image */
    private static  File getOutputMediaFile(){

        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), "TravelDiary-Camera");
        // This location works best if you want the created images to be shared
        // between applications and persist after your app has been uninstalled.

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        // Only builds the path; nothing is created on disk here.
        return new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
    }

    /**
     * Deletes children before their directory, because File.delete refuses a non-empty directory.
     * Returns false for null and stops at the first child it cannot delete.
     */
    public static boolean deleteFile(File fileOrDirectory) {
        boolean success = false;

        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                String[] children = fileOrDirectory.list();
                for (int i = 0; i < children.length; i++) {
                    success = FileHelpers.deleteFile(new File(fileOrDirectory, children[i]));
                    if (!success) {
                        return false;
                    }
                }
            }

            success = fileOrDirectory.delete();
        }

        return success;
    }
}
