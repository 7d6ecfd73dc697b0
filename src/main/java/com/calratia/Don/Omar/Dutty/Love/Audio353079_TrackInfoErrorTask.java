package com.calratia.Don.Omar.Dutty.Love;

import android.widget.Toast;

final class Audio353079_TrackInfoErrorTask
    implements Runnable
{

    final Audio353079 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first; the literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, com.calratia.Don.Omar.Dutty.Love.R.string.unable_to_get_track_info, 1).show();
    }

    Audio353079_TrackInfoErrorTask(Audio353079 audio)
    {
        owner = audio;
    }
}
