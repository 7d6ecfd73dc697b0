/*
 * Closes dialog 3 on the Audio353079 screen and shows a long toast; TrackResultAdapter runs it
 * directly on the thread that reports the error.
 */
package com.calratia.Don.Omar.Dutty.Love;

import android.widget.Toast;

final class TrackInfoErrorTask
    implements Runnable
{

    final Audio353079 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    TrackInfoErrorTask(Audio353079 audio)
    {
        owner = audio;
    }
}
