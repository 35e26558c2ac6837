/*
 * Runnable that, when run, removes the owner's dialog 3 and shows a long toast saying the track
 * info could not be fetched.
 */
package com.RalvaLix.dirchihaja;

import android.widget.Toast;

final class AudioplayerActivityErrorTask implements Runnable {
    final AudioplayerActivity owner;

    AudioplayerActivityErrorTask(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
