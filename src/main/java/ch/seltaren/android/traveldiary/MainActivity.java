package ch.seltaren.android.traveldiary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.MenuItem;

import ch.seltaren.android.traveldiary.data.DatabaseHelperOrmlite;
import ch.seltaren.android.traveldiary.data.ExportDataProcess;
import ch.seltaren.android.traveldiary.data.ImportDataProcess;
import ch.seltaren.android.traveldiary.fragment.TimelineFragment;
import ch.seltaren.android.traveldiary.model.Trip;
import ch.seltaren.android.traveldiary.util.OdfExporter;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

/**
 * Main screen: shows the current trip's timeline and rebuilds it after returning from child
 * activities, or when an import calls back through IReloadListCallback.
 */
public class MainActivity extends FragmentActivity implements ActionBar.OnNavigationListener, ImportDataProcess.IReloadListCallback {

	// package name
	public static final String PACKAGE_NAME = "ch.seltaren.android.traveldiary";

	// names for files, folders, settings and external app data folder
	public static final String PUBLIC_PICTURE_DIRECTORY = "TravelDiary-Camera";
	public static final String EXTERNAL_APP_DATA_DIRECTORY = "TravelDiary";
	public static final String EXTERNAL_GALLERY_IMAGE_SUB_DIRECTORY = "gallery-images";
	public static final String EXTERNAL_REPORT_SUB_DIRECTORY = "exports";
	public static final String EXTERNAL_BACKUP_SUB_DIRECTORY = "backups";
	public static final String BACKUP_DB_PREFIX = "TravelDiary_";
	public static final String BACKUP_DB_EXTENSION = ".db";
	public static final String PREFERENCES_MAIN = "preferences-main";
	public static final String SETTING_SHOW_WELCOME_HELP = "showWelcomeHelp";
	public static final String SETTING_CURRENT_TRIP_ID = "current-trip-id";
	public static final String SETTING_SHOW_LONG_PRESS_IMAGE_HELP = "showLongPressImageHelp";
	public static final String SETTING_PREFERRED_IMAGE_PICKER_ACTION = "preferredImagePickerAction";
	public static final String SETTING_PREFERRED_SCROLL_LATEST = "scrollToLatest";
	public static final String SETTING_PREFERRED_SORT_ORDER = "preferredSortOrder";
	public static final String SETTING_BACKGROUND_COLOR_MAIN = "backgroundColorMain";
	public static final String SETTING_BACKGROUND_COLOR_POST = "backgroundColorPost";
	public static final String SETTING_FONT_COLOR_POST = "fontColorPost";
	
	public static final String PREFERENCES_TRIP = "preferences-trip";

	// request codes of activities
	public static final Integer REQUEST_CODE_ADD = 0;
	public static final Integer REQUEST_CODE_EDIT = 1;
	public static final Integer REQUEST_CODE_ARCHIVE = 2;
	public static final Integer REQUEST_CODE_MANAGE_TRIPS = 3;
	public static final Integer REQUEST_CODE_SETTINGS = 4;

	// Default colors
	public static final Integer DEFAULT_BACKGROUND_COLOR_MAIN = 0xFFAAAAAA;
	/**
	 * Colors are ARGB ints; the leading FF makes them fully opaque.
	 */
	public static final Integer DEFAULT_BACKGROUND_COLOR_POST = 0xFFFFFFFF;
	public static final Integer DEFAULT_FONT_COLOR_POST = 0xFF000000;
    
    // dialog id used by the export task
    public static final int DIALOG_EXPORT_PROGRESS = 0;
    
    /**
     * Created in onCreateDialog and read by OdfExportTask.onProgressUpdate, so it is set only after
     * showDialog(DIALOG_EXPORT_PROGRESS) has run.
     */
    private ProgressDialog mProgressDialog;
	
	private Fragment fragment = null;
	private DatabaseHelperOrmlite databaseHelper = null;
	/**
	 * Holds this Activity so the inner OdfExportTask can build dialogs and pass it to the exporter.
	 */
	private Activity context=null;

	/***********************************************************************************************
	 * Activity events
	 **********************************************************************************************/

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getActionBar().setDisplayShowTitleEnabled(true);
		
		getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				
		context=this;
		
		// Every onCreate, including recreation, replaces the container with a fresh timeline for
		// the current trip.
		reload();

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);

		return true;
	}
	
	
	/**
	 * Reached through showDialog in OdfExportTask. The Activity keeps the returned dialog per id, so
	 * later exports reuse this same instance.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_EXPORT_PROGRESS: 
		        mProgressDialog = new ProgressDialog(this);
		        mProgressDialog.setMessage("Exporting your diary, please wait...");
		        // The export reports no steps, so the horizontal bar runs indeterminate.
		        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		        mProgressDialog.setIndeterminate(true);
		        // Not cancelable, so it stays up until onPostExecute dismisses it.
		        mProgressDialog.setCancelable(false);
		        mProgressDialog.show();
		        return mProgressDialog;
			default:
		        return null;
		}
    }

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		reload();
		return true;
	}
	
	/***********************************************************************************************
	 * Button events
	 **********************************************************************************************/

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Every item, known or not, reports the event as handled.
		switch (item.getItemId()) {

			case R.id.menu_add:
				// start "add post" activity
				Intent intentAddPost = new Intent(MainActivity.this, ManagePostActivity.class);
				intentAddPost.putExtra("manageMode", ManagePostActivity.MANAGE_MODE_ADD);
				startActivityForResult(intentAddPost, REQUEST_CODE_ADD);
				break;

			case R.id.menu_trips:
				// start trip list activity
				Intent intentManageTrips = new Intent(MainActivity.this, ManageTripsActivity.class);
				startActivityForResult(intentManageTrips, REQUEST_CODE_MANAGE_TRIPS);
				break;

			case R.id.menu_export_rtf:
				// Runs the ODF export off the UI thread, because it queries the database and
				// writes a file.
				AsyncTask<Void, Integer, Integer> task = new OdfExportTask();
				task.execute();
				
				break;

			case R.id.menu_export:
				// export diary
				ExportDataProcess exportProcess = new ExportDataProcess(this);
				exportProcess.start();
				break;

			case R.id.menu_import:
				// import diary
				ImportDataProcess importProcess = new ImportDataProcess(this, this);
				importProcess.start();
				break;

			case R.id.menu_settings:

				// open settings
				Intent intentSettings = new Intent(MainActivity.this, SettingsActivity.class);
				startActivityForResult(intentSettings, REQUEST_CODE_SETTINGS);
				break;

			case R.id.menu_sendfeedback:
				// send feedback; send an email
				Intent emailIntent = createEmailIntent(getString(R.string.feedback_email),
						getString(R.string.feedback_subject), getString(R.string.feedback_title));

				startActivity(emailIntent);
				break;

			case R.id.menu_about:
				// show about dialog
				Intent intentAbout = new Intent(MainActivity.this, AboutActivity.class);
				startActivity(intentAbout);
				break;

			default:
				break;

		}

		return true;

	}

	/***********************************************************************************************
	 * Activity callback events
	 **********************************************************************************************/

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// The result code is not checked, so a cancelled add, edit, trip choice or settings visit
		// still rebuilds the timeline.
		if (requestCode == REQUEST_CODE_ADD || requestCode == REQUEST_CODE_EDIT) {
			// add, edit or cancel
			reload();

		} else if (requestCode == REQUEST_CODE_MANAGE_TRIPS) {
			// chose another trip (normal case)
			reload();

		} else if (requestCode == REQUEST_CODE_SETTINGS) {
			// back from settings
			// theme and settings have changed; reload list
			reload();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases only a helper that getHelper acquired. OpenHelperManager counts references, so
		// each acquire needs exactly one release.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/***********************************************************************************************
	 * Private methods
	 **********************************************************************************************/
	private Intent createEmailIntent(String email, String subject, String subtitle) {

		// ACTION_SENDTO with a mailto URI matches only email apps. Uri.encode keeps spaces, '?' or
		// '&' in the subject from breaking the query.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		String uriText = "mailto:" + Uri.encode(email) + "?subject=" + Uri.encode(subject);
		Uri uri = Uri.parse(uriText);

		i.setData(uri);
		List<ResolveInfo> emailApps = getPackageManager().queryIntentActivities(i, 0);

		// check if an email app is available
		if (emailApps.isEmpty()) {

			// no app handles mailto, let the user chose an app for sending
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("message/rfc822");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

			i = Intent.createChooser(emailIntent, subtitle);
		}
		return i;
	}

	
	/***********************************************************************************************
	 * Reload list
	 **********************************************************************************************/
	@Override
	public Activity getActivity() {
		// Lets ImportDataProcess reach this Activity through the callback interface.
		return this;
	}

	@Override
	public void reloadCurrentList() {
		// A restore replaced the database file: drop the connection and the trip read from the old one.
		getHelper().close();
		reload();
	}

	/**
	 * A new fragment each time, so it reads the current trip and settings afresh. The action bar
	 * title follows the current trip.
	 */
	private void reload() {
		// load trip and posts
		fragment = new TimelineFragment();				

		getActionBar().setTitle(getHelper().getCurrentTrip().getTitle());
		// replace rather than add, so the container only ever holds one timeline.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();		
	}
	
	/***********************************************************************************************
	 * Database access
	 **********************************************************************************************/
	private DatabaseHelperOrmlite getHelper() {
		// Acquired lazily, once per Activity, and released in onDestroy.
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelperOrmlite.class);
		}
		return databaseHelper;
	}
	  

	/**
	 * Exports the current trip to an ODF file. exportedFile stays null when nothing was exported
	 * or an exception occurred.
	 */
	private class OdfExportTask extends AsyncTask<Void, Integer, Integer> {
		String exportedFile = null;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
	        // Runs on the UI thread before doInBackground starts.
	        showDialog(DIALOG_EXPORT_PROGRESS);
		}
		
		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Only the first value of each update is used.
			mProgressDialog.setProgress(progress[0]);
			
		}
		
		@Override
		protected void onPostExecute(Integer param) { 
			// Destroyed meanwhile, e.g. on rotation: its managed dialogs are gone and it can show
			// none, and a helper that doInBackground took after onDestroy is released here.
			if (isDestroyed()) {
				if (databaseHelper != null) {
					OpenHelperManager.releaseHelper();
					databaseHelper = null;
				}
				return;
			}
	        dismissDialog(DIALOG_EXPORT_PROGRESS);
	        
			// A written file is shown with its path; otherwise the user is told that the export
			// failed.
			if (exportedFile!=null) {
				new AlertDialog.Builder(context)
			      .setTitle(getString(R.string.done)+"!")
			      .setMessage("Please find your diary here: "+exportedFile)	    
			      .setIconAttribute(android.R.attr.alertDialogIcon)
			      .setPositiveButton(android.R.string.ok,	new DialogInterface.OnClickListener() {
			    		        	
			    		            @Override
			    		            public void onClick(DialogInterface dialog, int whichButton) {	
			    		            }                       
			    		            })
			    		        .show();  
				
			} else {
				new AlertDialog.Builder(context)
					.setTitle(getString(R.string.error))
					.setMessage(getString(R.string.export_failure))
					.setIconAttribute(android.R.attr.alertDialogIcon)
					.setPositiveButton(android.R.string.ok, null)
					.show();
			}
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			OdfExporter odfExporter = new OdfExporter();
			
			 try {
				// Re-reads the trip from the database by the current trip's id, so the export sees
				// the stored values.
				Trip trip = getHelper().getTripDao().queryForSameId( getHelper().getCurrentTrip());
				if (getHelper().getCurrentTrip().getPosts()!=null) {
					 
					 exportedFile = odfExporter.export(trip, context);
				}
				
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return null;
			
		}		
		
	}
}
