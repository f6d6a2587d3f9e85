package com.cydevia.lagukangenband;

import android.os.AsyncTask;

/**
 * A lookup of a track's info, run off the main thread: its tags, or a stream's server status.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
