package com.RalvaLix.dirchihaja;

final class Audioplayer_1591519110_493f868cb6$17 implements TrackMetadataListener
{
    final Audioplayer_1591519110_493f868cb6 this$0;
    final AudioItem val$item;
    
    Audioplayer_1591519110_493f868cb6$17(final Audioplayer_1591519110_493f868cb6 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onMetadataLoaded(final TrackInfo metaData) {
        this.this$0.removeDialog(3);
        Audioplayer_1591519110_493f868cb6.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        if (metaData != null) {
            this.this$0.infoArtist = metaData.artist;
            this.this$0.infoAlbum = metaData.album;
            this.this$0.infoGenre = metaData.genre;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
        }
        // The comment is always cleared; the title and description always come from the item, not
        // the metadata.
        this.this$0.infoComment = "";
        this.this$0.infoDescription = this.val$item.description;
        Audioplayer_1591519110_493f868cb6.access$5100(this.this$0);
        this.this$0.trackInfoShown = true;
        Audioplayer_1591519110_493f868cb6.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
