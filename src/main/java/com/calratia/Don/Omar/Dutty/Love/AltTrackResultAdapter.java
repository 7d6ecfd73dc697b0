/*
 * Bound to one item when its metadata fetch starts. A loaded result goes to the owner's
 * showTrackInfo together with that item. An error clears the owner's lookup fields and then runs
 * the error task.
 */
package com.calratia.Don.Omar.Dutty.Love;

/**
 * Routes one item's metadata results back to the owning activity.
 */
final class AltTrackResultAdapter
    implements MetadataFetchTask.PlaylistCallback
{

    final Audio353087 owner;
    final AudioItem item;

    @Override
    public final void onLoaded(LoadResult trackdata)
    {
        owner.showTrackInfo(item, trackdata);
    }

    @Override
    public final void onError(String streamUri, int errorCode)
    {
        // Only codes -3 and -1 store the failing stream, so it is not fetched again. Every
        // failure ends the lookup with a toast.
        if (errorCode == MetadataFetchTask.ERROR_UNREADABLE || errorCode == MetadataFetchTask.ERROR_UNREACHABLE)
        {
            owner.lastFailedUrl = streamUri;
        }
        owner.infoTask = null;
        owner.gettingTrackItem = null;
        // The error task is run directly rather than posted, so it runs on whatever thread called
        // onError.
        new AltTrackInfoErrorTask(owner).run();
    }

    AltTrackResultAdapter(Audio353087 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }
}
