/*
 * Hosts the podcast preferences screen. It places a PodcastPreferencesFragment into its layout,
 * uses the layout's toolbar as the action bar when there is one, and closes when Up is pressed.
 * The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value that the fragment's list
 * preference edits, falling back to STREAM.
 */
package net.ixrevio.quranmp3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * The stored string must be a PlayMode constant name, because valueOf throws
     * IllegalArgumentException for any other string; an absent key gives STREAM.
     */
    public static PlayMode getDefaultPlayMode(Context context) {
        PlayMode result = PlayMode.STREAM;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            result = PlayMode.valueOf(sp.getString("DEFAULT_PLAY_MODE",
                    PlayMode.STREAM.name()));
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);

        // replace rather than add, so a fragment restored after the activity is recreated is
        // swapped out instead of having a second copy stacked on it.
        getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, new PodcastPreferencesFragment()).commit();

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        // If the layout has no toolbar, the activity keeps whatever action bar its theme gives,
        // possibly none, hence the null check below.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // finish closes the screen; super is still called and its result returned.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // AdLoader is told on every stop of this screen.
        AdLoader.onActivityStopped(this);
    }
}
