/*
 * Opens the owner's track info dialog for one item when there is no metadata. The loading dialog 3
 * is closed and the lookup task and pending item are cleared. Title and description come from the
 * item, and every other field is blanked.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Shows track info with only title and description, every metadata field blank.
 */
final class AltEmptyTrackInfoTask
    implements Runnable
{

    final Audio353087 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        // Unlike the metadata handler, the pending item is cleared here before the fields are set.
        owner.gettingTrackItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Each info view opens scrolled to the top, not where the previous one was left.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    AltEmptyTrackInfoTask(Audio353087 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
