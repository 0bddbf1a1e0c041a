package de.evlator.tvdirekt.app;

import android.app.Activity;
import android.os.Bundle;

/**
 * Erzwingt die App-Instanziierung...
 */
public class PokeActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// WICHTIG: prüfe das AppObjekt ... regt die Initialisierung an...
		final boolean IntanceOK = (getApplicationContext() instanceof Application);

		// Reading the application context is enough to create the Application object; the activity
		// then finishes without showing anything.
		finish();

	}

}
