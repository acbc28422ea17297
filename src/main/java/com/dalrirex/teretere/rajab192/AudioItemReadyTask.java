package com.dalrirex.teretere.rajab192;

/**
 * Shows the info dialog for an item with no lookup result, using only its title and description.
 */
final class AudioItemReadyTask implements Runnable
{
	// The parent activity needed to implement the interface callback
	final Audio516710 activity; 
	final AudioItem item;
	
	AudioItemReadyTask(Audio516710 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	final public void run() {
		// 3 is the track info loading dialog, 2 the track info dialog
		activity.removeDialog(3);
		activity.clearTrackInfo();
		// Refreshed before the new fields are set, so the view shows them only after
		// updateTrackInfo.
		activity.refreshTrackInfoView();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
