/*
 * Restores a backup written by the export process through a chain of dialogs: a help prompt, then
 * a list of the backup database files found, then the restore of the chosen one. Choosing an entry
 * replaces the app database file with the backup. Only if that worked does it replace the local
 * image directory with the matching gallery-images folder and ask the callback to reload its list.
 * Both steps move the current data aside with a _bak suffix and move it back when the copy fails.
 * The backup list and the list dialog are kept in fields so the item listener can map a position
 * to a file and close the dialog.
 */
package ch.seltaren.android.traveldiary.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.util.DateHelpers;
import ch.seltaren.android.traveldiary.util.FileHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;

public class ImportDataProcess {

	/**
	 * Supplies the activity that hosts every dialog and toast, and is told to reload its list
	 * after a successful restore.
	 */
	public interface IReloadListCallback {
	    public Activity getActivity();

	    public void reloadCurrentList();
	}

	private IReloadListCallback callback = null;

	/**
	 * Used only to find the local image directory; dialogs and toasts use the callback's activity.
	 */
	private Activity activity = null;

	private AlertDialog dlgBackups;

	private ArrayList<String> backups;

	public ImportDataProcess(IReloadListCallback callback, Activity activity) {
		super();

		this.callback = callback;
		this.activity = activity;
	}

	public void start() {
		showHelp();
	}

	private void showHelp() {
		 new AlertDialog.Builder(callback.getActivity())
        .setTitle(callback.getActivity().getString(R.string.backups_help_title))
        .setMessage(callback.getActivity().getString(R.string.backups_help_message))
        .setIconAttribute(android.R.attr.alertDialogIcon)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

           	public void onClick(DialogInterface dialog, int whichButton) {
           		showImport();
            }

        })
        .setNegativeButton(android.R.string.no, null).show();
	}

	private void showImport() {
		// The inflated layout only decides whether the list is shown; the dialog itself is built
		// from the adapter.
		LinearLayout ll = (LinearLayout) LayoutInflater.from(callback.getActivity()).inflate(R.layout.layout_backuplistview, null);
		if (ll != null) {
			backups = collectBackups();
			ArrayList<String> backupTitles = new ArrayList<String>();

			// With no backups the list is not shown; the no-backups dialog can start a fresh scan
			// instead.
			if (backups.size() == 0) {
				showNoBackups();
				return;
			}

			// Titles are built in the same order as backups, so a tapped position indexes both
			// lists alike.
			for (String backup : backups) {
				backupTitles.add(getDisplayName(backup));
			}

			ArrayAdapter<String> adapter = new ArrayAdapter<String>(callback.getActivity(),
					android.R.layout.simple_list_item_1, android.R.id.text1, backupTitles);

			dlgBackups = new AlertDialog.Builder(callback.getActivity())
				.setTitle(callback.getActivity().getString(R.string.choose_backup_to_restore))
				.setSingleChoiceItems(adapter, 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						// The image restore runs only after the database restore succeeded; a
						// failed database restore shows an error and leaves the images untouched.
						if (restoreDB(backups.get(position))) {
							restoreFiles(backups.get(position));
							dlgBackups.cancel();

							callback.reloadCurrentList();
						} else {
							dlgBackups.cancel();

							new AlertDialog.Builder(callback.getActivity())
								.setTitle(callback.getActivity().getString(R.string.error))
								.setMessage(callback.getActivity().getString(R.string.restore_failure))
								.setIconAttribute(android.R.attr.alertDialogIcon)
								.setPositiveButton(callback.getActivity().getString(android.R.string.ok), null).show();
						}
					}
				})
				.setIconAttribute(android.R.attr.alertDialogIcon)
				.setNegativeButton(callback.getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            }
		        }).create();

			dlgBackups.show();
		}
	}

	private void showNoBackups() {
		 new AlertDialog.Builder(callback.getActivity())
       .setTitle(callback.getActivity().getString(R.string.no_backups_title))
       .setMessage(callback.getActivity().getString(R.string.no_backups_message))
       .setIconAttribute(android.R.attr.alertDialogIcon)
       .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

          	public void onClick(DialogInterface dialog, int whichButton) {
           		// Scans the backup directory again, so a backup placed there in the meantime is
           		// listed.
           		showImport();
           }

       })
       .setNegativeButton(android.R.string.no, null).show();
	}

	private ArrayList<String> collectBackups() {
		ArrayList<String> backups = new ArrayList<String>();

		try {
			 File sd = Environment.getExternalStorageDirectory();

			    if (sd.canRead()) {
			    	String strBackupDir = sd.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "backups";
			    	File backupDir = new File(strBackupDir);
			    	if (backupDir.exists()) {
			    		for (File f : backupDir.listFiles()) {
			    			// Only TravelDiary_*.db names count; the gallery-images folders in the
			    			// same directory are skipped.
			    			if (f.getName() != null && f.getName().startsWith("TravelDiary_")) {
			    				if (f.getName().endsWith(".db")) {
			    					backups.add(f.getName());
			    				}
			    			}
			    		}
		    		}
			    }else {
			    	Toast.makeText(callback.getActivity(), "SD directory is not readable", Toast.LENGTH_SHORT).show();
			    }
		} catch (Exception e) {
			Toast.makeText(callback.getActivity(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
		}

		// Sorting then reversing gives descending lexical order of the file names; an unreadable
		// storage root leaves the list empty, and a toast says why.
		Collections.sort(backups);
		Collections.reverse(backups);

		return backups;
	}

	@SuppressWarnings("resource")
	private boolean restoreDB(String file) {
		boolean retVal = false;
		FileInputStream is = null;
		FileOutputStream os = null;

		File currentDB = null;
		File backupDB = null;

		try {
			File sd = Environment.getExternalStorageDirectory();

		    if (sd.canRead()) {
		    	// Example: TravelDiary_X.db resolves to <external
		    	// storage>/TravelDiary/backups/TravelDiary_X.db; if that file is missing, retVal
		    	// stays false and nothing is moved.
		    	String strInFile = sd.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "backups" + File.separator + file;
		    	File inFile = new File(strInFile);
		    	if (inFile.exists()) {
		    		currentDB = callback.getActivity().getDatabasePath(DataSource.DATABASE_NAME);
		    		// The current database is parked beside itself as <name>_bak, and the finally
		    		// block moves it back if it still exists.
		    		backupDB = new File(currentDB.getAbsolutePath() + "_bak");

		    		// Try to keep the current database
			        if (currentDB.exists()) {
			        	currentDB.renameTo(backupDB);
			        }

			        // Restore the new database from import file
			        is = new FileInputStream(inFile);
			        FileChannel src = is.getChannel();
			        os = new FileOutputStream(currentDB);
			        FileChannel dst = os.getChannel();
			        // Copies the whole backup file from position 0 into the database file.
			        dst.transferFrom(src, 0, src.size());

			        src.close();
			        dst.close();
			        retVal = true;

			        // If the new database could be imported successfully
			        // delete the backup database
			        if (backupDB.exists()) {
			        	backupDB.delete();
			        }
		    	}
		    }
		} catch (Exception e) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {}
			}

			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {}
			}

			// If something went wrong, restore the current database
			// that was renamed as database backup
		    if (backupDB != null && currentDB != null && backupDB.exists()) {
		    	backupDB.renameTo(currentDB);
		    }
		 }

		return retVal;
	}

	/**
	 * Restore all picture files from a backup folder outside of the application.
	 * The backup folder is computed from the currently selected backup file
	 * @param filename the current backup file name
	 */
	private void restoreFiles(String filename) {
		// Example: TravelDiary_X.db gives X, so the images come from gallery-images_X, the folder
		// the export wrote with the same suffix.
		String dateComponent = getDateComponent(filename);

		File sd = Environment.getExternalStorageDirectory();
	    if (sd.canRead()) {
	    	String srcPath = sd.getAbsolutePath() + File.separator + "TravelDiary" + File.separator + "backups" + File.separator + "gallery-images_" + dateComponent;
	    	File srcDir = new File(srcPath);

	    	String destPath = FileHelpers.getLocalImageDirectory(activity);
	    	File destDir = new File(destPath);

	    	File backupDir = null;

	    	// When no image directory exists yet, backupDir stays null, and a failed copy has no
	    	// earlier folder to roll back to.
	    	if (destDir.exists()) {
	    		backupDir = new File(destDir.getAbsolutePath() + "_bak");
	    		// Any older _bak folder is deleted first so the rename has a free target.
	    		if (backupDir.exists()) {
	    			FileHelpers.deleteFile(backupDir);
	    		}
	    		destDir.renameTo(backupDir);
	    	}

	    	destDir.mkdir();
	    	boolean retVal = FileHelpers.copyDirectory(srcDir, destDir);

	    	// On success the parked files and folder are removed; on failure the partial copy is
	    	// deleted and the parked folder is renamed back into place.
	    	if (backupDir != null && backupDir.exists()) {
	    		if (retVal) {
	    			for (File f : backupDir.listFiles()) {
	    				f.delete();
	    			}
	    			boolean success = backupDir.delete();
	    			System.out.println(success);
	    		} else {
	    			// delete the copied files that failed as a whole...
	    			if (destDir.exists()) {
	    				FileHelpers.deleteFile(destDir);
	    			}

	    			// ... and return to the previous state.
	    			backupDir.renameTo(destDir);
	    		}
	    	}
	    }
	}

	private String getDateComponent(String filename) {
		// Strips the prefix and extension; replace acts on every occurrence, so TravelDiary_X.db
		// becomes X.
		return filename.replace("TravelDiary_", "").replace(".db", "");
	}

	private String getDisplayName(String filename) {
		// The date part is parsed back into a calendar and formatted for the list, so its layout
		// must be one that getCalendarFromBackupSuffix understands.
		return DateHelpers.dateToDisplayString(DateHelpers.getCalendarFromBackupSuffix(getDateComponent(filename)));
	}
}
