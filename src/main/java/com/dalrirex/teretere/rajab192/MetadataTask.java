package com.dalrirex.teretere.rajab192;

import android.os.AsyncTask;

/**
 * Common base of the background lookups behind the track-info dialog (PlaylistTask,
 * AssetMetadataTask, FileMetadataTask). A screen holds the running lookup under this type, so it
 * can cancel it whichever kind it is.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
