/*
 * Passes the outcome of a TrackTagRequest to a Listener as just the TrackInfo.
 */
package com.RalvaLix.dirchihaja;

/**
 * Audioplayer_1591516392_abaa36ff69's track-info request. Its listener gets the tag, or null for
 * a file without one and, after onError(), for a failure.
 */
final class TrackMetadataLoader extends TrackTagRequest {
    interface Listener {
        void onLoaded(TrackInfo metadata);

        void onError(String message, int errorCode);
    }

    private final Listener listener;

    TrackMetadataLoader(AudioItem item, Listener listener) {
        super(item);
        this.listener = listener;
    }

    @Override
    void deliver(TrackInfoResponse response) {
        // On a failure, onError comes first and onLoaded then gets null. For a file without a tag,
        // only onLoaded runs, also with null, so onLoaded alone can't tell the two cases apart.
        if (response.status != 0) {
            listener.onError(response.message, response.status);
        }
        listener.onLoaded(response.info);
    }
}
