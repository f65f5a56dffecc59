package net.ixrevio.quranmp3;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void a() {
        if (this.a == null) {
            throw new RuntimeException(
                    "This should be called after super.onCreate.");
        }

        PreferenceManager preferenceManager = this.a;
        PreferenceScreen preferenceScreen = preferenceManager.a(d_3, b());
        PreferenceManager preferenceManager1 = this.a;

        // Swap in the inflated screen and, once set up, post a message to
        // bind it
        boolean result;
        if (preferenceScreen != preferenceManager1.c) {
            if (preferenceManager1.c != null) {
                preferenceManager1.c.l();
            }

            preferenceManager1.c = preferenceScreen;
            result = true;
        } else {
            result = false;
        }

        if (result && preferenceScreen != null) {
            b = true;
            if (c && !e.hasMessages(1)) {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // The cast requires the "DEFAULT_PLAY_MODE" key to belong to a ListPreference, or it
        // throws ClassCastException. onResume dereferences this field, so it must be set first.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            // The listener is registered in onResume and removed here, so it only reacts while the
            // screen is in the foreground.
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        Preference pref = a(key);
        // Only ListPreference changes are handled; other keys and unknown preferences are ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
