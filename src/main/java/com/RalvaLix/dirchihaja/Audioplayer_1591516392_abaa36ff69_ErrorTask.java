/*
 * The error branch that Audioplayer_1591516392_abaa36ff69 hands to showOutcome. It keeps that
 * activity so that run can drop dialog 3 and report the failure on the same screen.
 */
package com.RalvaLix.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1591516392_abaa36ff69_ErrorTask implements Runnable {
    final Audioplayer_1591516392_abaa36ff69 audioplayer;

    Audioplayer_1591516392_abaa36ff69_ErrorTask(Audioplayer_1591516392_abaa36ff69 audioplayer) {
        this.audioplayer = audioplayer;
    }

    @Override
    public final void run() {
       // Dialog 3 is dismissed and a long toast is shown instead of the info dialog.
       audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
