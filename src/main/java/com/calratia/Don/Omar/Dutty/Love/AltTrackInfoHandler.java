/*
 * Receives fetched metadata for one item and shows it in the owner's dialog 2. Title and
 * description always come from the item. Artist, album and year come from the metadata, and the
 * shoutcast text is always blank.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Fills the owner's track info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class AltTrackInfoHandler
    implements TrackInfoListener
{

    final Audio353087 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackmetadata)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog; blanking the fields keeps values from a previous
        // track out of it.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The scroll position is reset so the new info opens at its top.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // The pending item is cleared only after every field is set.
        owner.gettingTrackItem = null;
        owner.showDialog(2);
    }

    AltTrackInfoHandler(Audio353087 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
