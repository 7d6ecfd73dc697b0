/*
 * Runnable that clears dialog 3 and the loading state, fills the owner's track-info fields with
 * the item's title and description and blanks the rest, refreshes the text, then marks track info
 * as showing and shows dialog 2.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Shows track info with only title and description, every metadata field blank.
 */
final class EmptyTrackInfoTask
    implements Runnable
{

    final Audio353079 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.dismissLoadingState();
        // Unlike the metadata handler, resetPlaybackInfo runs here before the fields are set.
        owner.resetPlaybackInfo();
        // The fields are all set before applyTrackInfoText, so the shown text reflects these
        // values and not the previous track's.
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.applyTrackInfoText();
        // Set before showDialog(2), so the flag is already true when the dialog appears.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    EmptyTrackInfoTask(Audio353079 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
