/*
 * Backs up the app to external storage by copying the database file to
 * TravelDiary/backups/TravelDiary_<suffix>.db. It also copies the local image directory to a
 * gallery-images_<suffix> folder beside that file, then shows a dialog with the result. Both names
 * share the suffix fixed in the constructor, and the import side uses it to pair an image folder
 * with its database file. Pictures are copied only when the database copy succeeded.
 */
package ch.seltaren.android.traveldiary.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.util.DateHelpers;
import ch.seltaren.android.traveldiary.util.FileHelpers;

import java.io.File;

public class ExportDataProcess {

	private Activity activity = null;

	private String backupSuffix = "";

	public ExportDataProcess(Activity activity) {
		super();

		this.activity = activity;

		// Computed once per instance, so the database file and image folder of one export carry
		// the same suffix.
		backupSuffix = DateHelpers.getGeneratedFileNamePart();
	}

	public void start() {
		exportAndShowResult();
	}

	private void exportAndShowResult() {
		boolean success = exportDb();

		if (success) {
			// A failed database copy skips the picture copy, so the dialog reports failure without
			// writing an image folder.
			success = exportPictures();
		}

		   AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
	        .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	            }
	        }).setIconAttribute(android.R.attr.alertDialogIcon);

		if (success) {
			dlg.setTitle(activity.getString(R.string.success)).setMessage(activity.getString(R.string.backup_success));
		} else {
			dlg.setTitle(activity.getString(R.string.error)).setMessage(activity.getString(R.string.backup_failure));
		}

		dlg.show();
	}

	/**
	 * Returns false when external storage is not writable or when any step throws, since the
	 * exception is caught and retVal stays false.
	 */
	private boolean exportDb() {
		boolean retVal = false;
		try {
			File sd = Environment.getExternalStorageDirectory();

		    if (sd.canWrite()) {
		    	String strOutDir = sd.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "backups";
		    	File outDir = new File(strOutDir);
		    	if (!outDir.exists()) {
		    		outDir.mkdirs();
		    	}

		        String backupDBPath = "TravelDiary_" + backupSuffix + ".db";
		        File currentDB = activity.getDatabasePath(DataSource.DATABASE_NAME);
		        File backupDB = new File(outDir, backupDBPath);

		        FileHelpers.copyFile(currentDB, backupDB);
		        retVal = true;
		    }else {
		    	retVal = false;
		    }
		} catch (Exception e) {
		}

		return retVal;
	}

	private boolean exportPictures() {
		boolean retVal = false;

		File sd = Environment.getExternalStorageDirectory();
	    if (sd.canWrite()) {
	    	String strInDir = FileHelpers.getLocalImageDirectory(activity);
	    	File inDir = new File(strInDir);

	    	String strOutDir = sd.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "backups" + File.separator + "gallery-images_" + backupSuffix;
	    	File outDir = new File(strOutDir);
	    	if (!outDir.exists()) {
	    		outDir.mkdirs();
	    	}

	    	// The result is the directory copy's own outcome; an unwritable storage root leaves
	    	// retVal false.
	    	retVal = FileHelpers.copyDirectory(inDir, outDir);
	    }

		return retVal;
	}
}
