package com.mivorio.dev626263.app618122;

import android.os.AsyncTask;

/**
 * A lookup of a track's details off the main thread, given what to look up (a URL or an asset).
 * The screens keep the running lookup, of whichever kind, to cancel it; a cancelled lookup calls
 * back nothing. Results reach the callbacks on the main thread.
 */
public abstract class BaseInfoTask<P> extends AsyncTask<P, Void, Object> {
}
