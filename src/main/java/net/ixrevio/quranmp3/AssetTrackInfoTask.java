/*
 * Lets TrackInfoTask.TagTask read bundled assets by opening each AssetFileDescriptor with
 * createInputStream; the tag reading and the InfoCallback stay with the base task.
 */
package net.ixrevio.quranmp3;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the ID3 tags of a bundled asset.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    InputStream open(AssetFileDescriptor file) throws IOException {
        return file.createInputStream();
    }
}
