/*
 * Lets the user edit the list, checkbox and color settings and stores each choice under its
 * MainActivity key in the private preferences-main file. onCreate reads the stored values, or
 * their defaults, into the list summaries and the checkbox, and it registers this activity as
 * change listener on six preferences. onPreferenceChange writes the new value under the matching
 * MainActivity key and refreshes the list summaries and the checkbox. Because it returns false,
 * the preference views show only what this code sets on them.
 */
package ch.seltaren.android.traveldiary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.MenuItem;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

public class SettingsActivity extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
	
	/**
	 * Keys of the entries in the preference XML. They differ from the MainActivity names under
	 * which the values are saved.
	 */
	private static final String SORT_ORDER_KEY = "settings_sort_order_option";
	private static final String IMAGE_PICKER_ACTION_KEY = "settings_preferred_image_picker_option";
	private static final String SCROLL_KEY = "settings_scroll_to_post";
	
	
	private static final String BACKGROUND_COLOR_MAIN_KEY = "settings_color_main_background";
	private static final String BACKGROUND_COLOR_POST_KEY = "settings_color_post_background";
	private static final String FONT_COLOR_POST_KEY = "settings_font_color_post";
	
	/**
	 * Kept as a field so that onPreferenceChange can set the checkmark itself, since that method
	 * returns false.
	 */
	private CheckBoxPreference scrollPreference;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  addPreferencesFromResource(R.xml.preferences);

		PreferenceScreen prefs = getPreferenceScreen();
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// findPreference returns null for a key that is missing from the XML, so a renamed key
		// fails here with a NullPointerException.
		prefs.findPreference(IMAGE_PICKER_ACTION_KEY).setOnPreferenceChangeListener(this);
		prefs.findPreference(SORT_ORDER_KEY).setOnPreferenceChangeListener(this);
		prefs.findPreference(SCROLL_KEY).setOnPreferenceChangeListener(this);
		
		// Defaults: picker 0 (ask), sort order 0 (descending), scrolling
		// off.
		SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);
		Integer preferredAction = settings.getInt(MainActivity.SETTING_PREFERRED_IMAGE_PICKER_ACTION, 0);
		Integer preferredSortOrder = settings.getInt(MainActivity.SETTING_PREFERRED_SORT_ORDER, 0);
		Boolean scrollToLatest = settings.getBoolean(MainActivity.SETTING_PREFERRED_SCROLL_LATEST, false);

		// image picker
		ListPreference ipaPreference = (ListPreference) findPreference(IMAGE_PICKER_ACTION_KEY);		
		ipaPreference.setSummary(getImagePickerActionString(preferredAction));
		// ListPreference holds string values, so a stored int such as 2 is set as "2".
		ipaPreference.setValue(preferredAction.toString());
		
		// sort order
		ListPreference sortPreference = (ListPreference) findPreference(SORT_ORDER_KEY);
		sortPreference.setSummary(getSortOrderString(preferredSortOrder));
		sortPreference.setValue(preferredSortOrder.toString());
		
		// ************* colors *********************
		ColorPickerPreference backgroundColorMainPreference = (ColorPickerPreference) findPreference(BACKGROUND_COLOR_MAIN_KEY);
		backgroundColorMainPreference.setOnPreferenceChangeListener(this);
		
		ColorPickerPreference backgroundColorPostPreference = (ColorPickerPreference) findPreference(BACKGROUND_COLOR_POST_KEY);
		backgroundColorPostPreference.setOnPreferenceChangeListener(this);
		
		ColorPickerPreference fontColorPostPreference = (ColorPickerPreference) findPreference(FONT_COLOR_POST_KEY);
		fontColorPostPreference.setOnPreferenceChangeListener(this);
		
		scrollPreference = (CheckBoxPreference)findPreference(SCROLL_KEY);
		scrollPreference.setChecked(scrollToLatest);

	}

	/**
	 * 2 gives the multiple summary and 1 the single one. The default 0, and any other number,
	 * gives the ask summary.
	 */
	private String getImagePickerActionString(Integer action) {
		String summary = "";
		if (action==2) {
			summary = getString(R.string.setting_preferred_image_picker_option_multiple);
		} else if (action==1) {
			summary = getString(R.string.setting_preferred_image_picker_option_single);
		} else {
			summary = getString(R.string.setting_preferred_image_picker_option_ask);
		}
		return summary;
	}
	
	/**
	 * Only 1 means ascending. 0 and every other value show the descending summary.
	 */
	private String getSortOrderString(Integer sortOrderInt) {
		String summary = "";
		if (sortOrderInt==1) {
			summary = getString(R.string.settings_sort_order_asc);
		} else {
			summary = getString(R.string.settings_sort_order_desc);
		}
		return summary;
	}
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().equals(IMAGE_PICKER_ACTION_KEY)) {
			// The list hands over the selected entry value as a string, for example "1", which
			// becomes 1. A non-numeric value throws NumberFormatException.
			Integer value = Integer.valueOf((String) newValue);
			SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(MainActivity.SETTING_PREFERRED_IMAGE_PICKER_ACTION, value);
			// commit writes the value synchronously, so it is stored before the summary changes.
			editor.commit();
					
			ListPreference listPreference = (ListPreference) findPreference(IMAGE_PICKER_ACTION_KEY);
			listPreference.setSummary(getImagePickerActionString(value));
			listPreference.setValue(value.toString());
			
		} else if (preference.getKey().equals(SORT_ORDER_KEY)) {
			
			Integer value = Integer.valueOf((String) newValue);
			SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt(MainActivity.SETTING_PREFERRED_SORT_ORDER, value);
			editor.commit();
					
			ListPreference listPreference = (ListPreference) findPreference(SORT_ORDER_KEY);
			listPreference.setSummary(getSortOrderString(value));
			listPreference.setValue(value.toString());
			
		} else if (preference.getKey().equals(SCROLL_KEY)) {
		
			SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();
			
			// Comparing the string form gives true only for "true". Any other value clears the
			// setting.
			Boolean isChecked = newValue.toString().equals("true");
			
			editor.putBoolean(MainActivity.SETTING_PREFERRED_SCROLL_LATEST, isChecked);
			
			scrollPreference.setChecked(isChecked);
			
			editor.commit();
		} else if (preference.getKey().equals(BACKGROUND_COLOR_MAIN_KEY)) {
			SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();
			
			// The color is read by parsing the decimal string form of the new value. An opaque
			// color uses the sign bit: for example, 0xFFAAAAAA is -5592406 as an int.
			editor.putInt(MainActivity.SETTING_BACKGROUND_COLOR_MAIN, Integer.parseInt(newValue.toString()));
			
			editor.commit();
		} else if (preference.getKey().equals(BACKGROUND_COLOR_POST_KEY)) {
			SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt(MainActivity.SETTING_BACKGROUND_COLOR_POST, Integer.parseInt(newValue.toString()));
			
			editor.commit();
		} else if (preference.getKey().equals(FONT_COLOR_POST_KEY)) {
			SharedPreferences settings = getSharedPreferences(MainActivity.PREFERENCES_MAIN, MODE_PRIVATE);			
			SharedPreferences.Editor editor = settings.edit();
			
			editor.putInt(MainActivity.SETTING_FONT_COLOR_POST, Integer.parseInt(newValue.toString()));
			
			editor.commit();
		}

		
		// False tells the framework not to store or apply the new value itself. That is why the
		// list values and the checkmark are set by hand above.
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			// The up arrow enabled in onCreate just finishes this screen. MainActivity then
			// reloads its list on the REQUEST_CODE_SETTINGS result.
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		
		// True is returned for every item, including ones this switch ignores.
		return true;
		
	}
}
