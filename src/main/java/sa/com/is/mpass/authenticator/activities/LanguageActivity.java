/*
 * Switches the app language each time it starts and then opens ListActivity. A stored en becomes
 * ar, and any other stored value becomes en. With nothing stored, the current configuration's
 * language is kept and saved, so the next launch toggles from it.
 */
package sa.com.is.mpass.authenticator.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

public class LanguageActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		SecurePreferences preferences = getUserLangPreferences();
		String userLang = preferences.getString("userLang");


		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();

		// Toggle between English and Arabic, or store the current locale on first run
		if(userLang != null ){
			if(userLang.equals("en")){
				// setLocale exists only from API 17 (JELLY_BEAN_MR1), so older devices set the
				// public locale field directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					conf.setLocale(new Locale("ar"));
				} else {
					conf.locale= new Locale("ar");
				}

				// Applies the changed configuration to this Resources object so that strings load
				// in the new language.
				res.updateConfiguration(conf, dm);
				preferences.put("userLang","ar");
			}else{
				// Example: a stored ar lands here and switches to en.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					conf.setLocale(new Locale("en"));
				} else {
					conf.locale= new Locale("en");
				}
				res.updateConfiguration(conf, dm);
				preferences.put("userLang","en");
			}
		}else{
			// Reads the current configuration's language, for example en on an English device, and
			// keeps it unchanged.
			String intentLang = conf.locale.getLanguage();


			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				conf.setLocale(new Locale(intentLang));
			}
			else {
				conf.locale= new Locale(intentLang);
			}

			res.updateConfiguration(conf, dm);
			preferences.put("userLang",intentLang);
		}

		// Runs after every branch, so the next screen opens with the language just applied.
		startActivity(new Intent(this,ListActivity.class));

	}

	private SecurePreferences getUserLangPreferences() {
		String prefsName = "my-preferences";
		String prefsKey = "YOUR_PREFERENCES_SECRET_KEY";
		return new SecurePreferences(this, prefsName, prefsKey, true);
	}

}
