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
        Audio353087.access$4500(owner);
        // Unlike the metadata handler, access$4700 runs here before the fields are set.
        Audio353087.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio353087.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    AltEmptyTrackInfoTask(Audio353087 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
