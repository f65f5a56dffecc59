/*
 * Shared base of the screens. onCreate calls the subclass's setContentView() hook and then, if the
 * toolbar is enabled and present, makes it the action bar, with Up shown only when
 * isParentReachable(). onPostCreate runs after onCreate and reports the toolbar's background
 * colour through onToolbarSwatchReady. An Up press goes to NavUtils under the same condition.
 * ParentChecker matches the manifest's parent name against getParentClassNamesArray().
 */
package net.ixrevio.quranmp3;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the player screens. onCreate lays the screen out through its setContentView() hook and
 * makes its Toolbar (R.id.toolbar) the action bar, with Up when the parent screen is reachable;
 * once the screen's views are made, it is told the toolbar's colour.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, as the manifest names it, is one of its parent classes. */
    public static class ParentChecker {

        public boolean isReachable(AndromoActivity activity, String themeName) {
            // This is null when the manifest names no parent for the screen, and then nothing
            // counts as reachable.
            String parent = NavUtils.getParentActivityName(activity);
            if (parent != null) {
                for (String name : activity.getParentClassNamesArray()) {
                    // The array holds class names without the package, so each one is prefixed
                    // before comparing: for package p and name X the comparison is against "p.X".
                    if (parent.equals(activity.getPackageName() + "." + name)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Stays null when the toolbar is disabled or the layout has no R.id.toolbar, and onPostCreate
     * then skips the swatch callback.
     */
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come before findViewById, or the toolbar can't be found.
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                // setSupportActionBar has just installed the toolbar, so getSupportActionBar()
                // returns it here.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null) {
            // -1 for the text colour (white) lets the screen take it from its toolbar theme
            Drawable background = toolbar.getBackground();
            // Only a plain ColorDrawable yields a colour; any other background, or none, gives -1
            // for the swatch.
            onToolbarSwatchReady(background instanceof ColorDrawable
                    ? ((ColorDrawable) background).getColor() : -1, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is handled here only when Up was enabled; otherwise it falls through to
        // the superclass.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The screens call this at the end of their own onCreateOptionsMenu; the base adds no items. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int resId) {
        // With the toolbar as the support action bar, the toolbar shows the activity title set
        // here.
        setTitle(resId);
    }

    /** Called by an ad service that can load ads only after the screen is made. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout, which holds R.id.toolbar when isToolbarEnabled(). */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** The toolbar's colour (-1 unknown) and its text colour, once the screen's views are made. */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
