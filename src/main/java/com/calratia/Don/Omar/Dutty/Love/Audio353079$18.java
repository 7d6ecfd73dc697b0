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
        Audio353079.access$4500(owner);
        // Unlike the metadata handler, access$4700 runs here before the fields are set.
        Audio353079.access$4700(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio353079.access$4300(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    EmptyTrackInfoTask(Audio353079 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
