package com.RalvaLix.dirchihaja;

import android.widget.Toast;

final class Audioplayer_1591519110_493f868cb6$19 implements Runnable
{
    final Audioplayer_1591519110_493f868cb6 this$0;
    
    Audioplayer_1591519110_493f868cb6$19(final Audioplayer_1591519110_493f868cb6 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
