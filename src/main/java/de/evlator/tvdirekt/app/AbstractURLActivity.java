/*
 * Base for screens that show a URL: after super.onCreate it sets up the default top navigation
 * with the URL main frame, passing -1 for the four layout arguments between them.
 */
package de.evlator.tvdirekt.app;

import android.os.Bundle;

import dalvodex.tvdirekt.R;

public abstract class AbstractURLActivity extends AbstractPhoneKlackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupLayout(R.layout.navigation_top_default, -1, -1, -1, -1, R.layout.mainframe_url);
    }

}
