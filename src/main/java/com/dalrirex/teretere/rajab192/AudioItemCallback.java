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
	final public void onError(String htmlSaved, int taskId)
	{
		// Only task ids -3 and -1 keep the saved HTML in the activity; other ids drop it.
		switch (taskId)
		{
			case -3:
			case -1:
				activity.lastBadHtml = htmlSaved;
				break;
		}
	}
}
