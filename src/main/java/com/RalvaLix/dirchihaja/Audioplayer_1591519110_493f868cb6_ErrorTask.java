/*
 * The failure branch for Audioplayer_1591519110_493f868cb6: it removes dialog 3 and shows a long
 * toast saying the track info could not be fetched.
 */
package com.RalvaLix.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1591519110_493f868cb6_ErrorTask implements Runnable
{
    final Audioplayer_1591519110_493f868cb6 player;
    
    Audioplayer_1591519110_493f868cb6_ErrorTask(final Audioplayer_1591519110_493f868cb6 player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
