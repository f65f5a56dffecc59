/*
 * Abstract ContentProvider base that holds a flag kept separately for each calling thread.
 */
package net.ixrevio.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
