/*
 * One instance serves one AudioItem's lookup. A result goes to Audio353079.onTrackInfoReady with
 * that item, and a failure clears the loading state before TrackInfoErrorTask closes the dialog
 * and shows its toast.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Routes one item's metadata results back to the owning activity.
 */
final class TrackResultAdapter
    implements MetadataFetchTask.PlaylistCallback
{

    final Audio353079 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult trackdata)
    {
        owner.onTrackInfoReady(item, trackdata);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // Only codes -3 and -1 store the stream's URL, so it is not fetched again.
        // Every failure ends the lookup with a toast.
        if (errorCode == MetadataFetchTask.ERROR_UNREADABLE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE)
        {
            owner.lastFailedUrl = streamUri;
        }
        // Cleared before the error task runs, so the loading state does not outlive the failure.
        owner.dismissLoadingState();
        new TrackInfoErrorTask(owner).run();
    }

    TrackResultAdapter(Audio353079 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
