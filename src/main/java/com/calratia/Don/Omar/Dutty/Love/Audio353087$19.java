package com.calratia.Don.Omar.Dutty.Love;

import android.widget.Toast;

final class AltTrackInfoErrorTask
    implements Runnable
{

    final Audio353087 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed first; the literal 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, com.calratia.Don.Omar.Dutty.Love.R.string.unable_to_get_track_info, 1).show();
    }

    AltTrackInfoErrorTask(Audio353087 audio)
    {
        owner = audio;
    }
}
