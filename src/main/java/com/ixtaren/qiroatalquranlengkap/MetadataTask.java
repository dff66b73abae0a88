package com.ixtaren.qiroatalquranlengkap;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups (MediaResolver, AssetMetadataTask, FileMetadataTask): a
 * screen keeps the running one in its task field and cancels it with cancel(boolean) when its
 * progress dialog is cancelled. A cancelled task calls back no one.
 */
public abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
