/*
 * Ends a failed track info lookup on the owner. The loading dialog 3 is removed and a long toast
 * is shown, while the info dialog 2 stays closed.
 */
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
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    AltTrackInfoErrorTask(Audio353087 audio)
    {
        owner = audio;
    }
}
