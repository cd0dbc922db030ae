/*
 * Shows the about screen: puts the version label and the package's versionName in txtVersion, and
 * closes the screen when Up is chosen in the action bar.
 */
package ch.seltaren.android.traveldiary;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Shows the app's name and its version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Stays empty when the package lookup fails, so the label then shows only the version
		// string and a space.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.txtVersion)).setText(getString(R.string.version) + " " + version);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up closes the screen, as in SettingsActivity.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Every item counts as handled, not only Up.
		return true;
	}
}
