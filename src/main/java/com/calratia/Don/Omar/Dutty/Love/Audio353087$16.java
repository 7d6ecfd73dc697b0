package com.calratia.Don.Omar.Dutty.Love;

/**
 * Routes one item's metadata results back to the owning activity.
 */
final class AltTrackResultAdapter
    implements com.calratia.Don.Omar.Dutty.Love.MetadataFetchTask.TrackResultListener
{

    final Audio353087 owner;
    final AudioItem item;

    @Override
    public final void onTrackData(TrackData trackdata)
    {
        Audio353087.access$2900(owner, item, trackdata);
    }

    @Override
    public final void onTrackError(String errorMsg, int errorCode)
    {
        // Only codes -3 and -1 store the message; any other error code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBad7Html = errorMsg;
        }
    }

    AltTrackResultAdapter(Audio353087 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
