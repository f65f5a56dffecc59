/*
 * Holds only the two callbacks of the card list, a tap with the track index and a long press with
 * the context menu and that index; it can't be instantiated.
 */
package net.ixrevio.quranmp3;

import android.view.ContextMenu;

/**
 * The card layout of a track list; the screens implement its listeners.
 */
public final class AudioCardAdapter {

    private AudioCardAdapter() {
    }

    public interface OnTrackClickListener {
        void onTrackSelected(int trackIndex);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int trackIndex);
    }
}
