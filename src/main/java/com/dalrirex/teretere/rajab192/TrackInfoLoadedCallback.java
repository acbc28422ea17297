/*
 * Callback that fills the activity's track info fields from the item and from the returned track
 * details, then updates and refreshes the track info view and shows dialog 2.
 */
package com.dalrirex.teretere.rajab192;

final class TrackInfoLoadedCallback implements InfoCallback
{
	// The parent activity needed to implement the interface callback
	final Audio516710 activity; 
	final AudioItem item;
	
	TrackInfoLoadedCallback(Audio516710 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	final public void onDetailsReady(TrackDetails track)
	{
		// 3 is the track info loading dialog, 2 the track info dialog
		activity.removeDialog(3);
		activity.clearTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// A null track still shows the dialog, with artist, album and year set to empty strings.
		if (track != null)
		{
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfo();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoView();
		activity.showDialog(2);
	}
}
