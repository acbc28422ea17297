package com.dalrirex.teretere.rajab192;

/**
 * Passes stream info to the activity together with the item it was requested for.
 */
final class AudioItemCallback implements PlaylistTask.TrackListener
{
	// The parent activity needed to implement the interface callback
	final Audio516710 activity; 
	final AudioItem item;
	
	AudioItemCallback(Audio516710 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void onTrackInfo(StreamMetadata info) {
        activity.showTrackInfo(item, info);
	}
	
	@Override
	final public void onError(String uri, int code)
	{
		// Only a missing or bad status page keeps the stream uri in the activity; other codes drop it.
		switch (code)
		{
			case PlaylistTask.ERROR_BAD_STATUS_PAGE:
			case PlaylistTask.ERROR_NO_STATUS_PAGE:
				activity.lastBadHtml = uri;
				break;
		}
	}
}
