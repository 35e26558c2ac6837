package com.RalvaLix.dirchihaja;

final class Audioplayer_1591519110_493f868cb6$18 implements Runnable
{
    final Audioplayer_1591519110_493f868cb6 this$0;
    final AudioItem val$item;
    
    Audioplayer_1591519110_493f868cb6$18(final Audioplayer_1591519110_493f868cb6 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1591519110_493f868cb6.access$5300(this.this$0);
        Audioplayer_1591519110_493f868cb6.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        // trackInfoShown is set before showDialog(2), matching the metadata callback.
        Audioplayer_1591519110_493f868cb6.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        this.this$0.showDialog(2);
    }
}
