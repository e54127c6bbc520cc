/*
 * Holds one entry of the sound list: a title, artist, URI, checked flag and a type that marks it
 * as a sound row or a section header for SoundAdapter. The constructors build an empty row, a
 * header, a row from given strings, or a row whose title and artist are read from the audio at a
 * URI.
 */
package com.drasalor.MultiTimer;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public class SoundData
{
    private String _title, _artist;
    private Uri _uri;
    private Context _context;
    private boolean _isChecked;
    private int _type;

    SoundData(Context context)
    {
        _context = context;
        _uri = null;
        _title = "";
        _artist = "";
        _isChecked = false;
        _type = SoundAdapter.TYPE_NORMAL;
    }

    /**
     * Header entry: only the title is set, so artist and URI stay null and the checked flag false.
     */
    SoundData(Context context, String title)
    {
        _context = context;
        _title = title;
        _type = SoundAdapter.TYPE_BORDER;
    }

    SoundData(Context context, String title, String artist, Uri uri)
    {
        _context = context;
        _title = title;
        _artist = artist;
        _uri = uri;
        _type = SoundAdapter.TYPE_NORMAL;
        _isChecked = false;
    }

    /**
     * A null URI gives an empty row; otherwise title and artist come from the audio's metadata
     * tags, and either may be null when the file has no such tag.
     */
    SoundData(Context context, Uri uri)
    {
        _context = context;
        _uri = uri;
        if (uri == null)
        {
            _uri = null;
            _title = "";
            _artist = "";
            _type = SoundAdapter.TYPE_NORMAL;
            _isChecked = false;
        } else
        {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try
            {
                mmr.setDataSource(_context, _uri);
                _title = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                _artist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                _type = SoundAdapter.TYPE_NORMAL;
                _isChecked = false;
            } catch (RuntimeException e)
            {
                _title = "<Not defined>";
                _artist = "";
                _type = SoundAdapter.TYPE_NORMAL;
                _isChecked = false;
                _uri = null;
            }
            // release sits in its own try because it declares IOException, and it runs after both
            // the success and the failure path.
            try
            {
                mmr.release();
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public void setTitle(String title)
    {
        _title = title;
    }

    public void setArtist(String artist)
    {
        _artist = artist;
    }

    public void setUri(Uri uri)
    {
        _uri = uri;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getArtist()
    {
        return _artist;
    }

    public Uri getUri()
    {
        return _uri;
    }

    public void setCheck(boolean flag)
    {
        _isChecked = flag;
    }

    public boolean isChecked()
    {
        return _isChecked;
    }

    public void setType(int type)
    {
        _type = type;
    }

    public int getType()
    {
        return _type;
    }
}
