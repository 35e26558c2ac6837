/*
 * Passes the outcome of a TrackTagRequest to a Callback, wrapped as a ShowInfoResult.
 */
package com.RalvaLix.dirchihaja;

/**
 * AudioplayerActivity's track-info request.
 */
final class ShowInfoRequest extends TrackTagRequest {
    interface Callback {
        void onResult(ShowInfoResult result);

        void onStatus(String message, int status);
    }

    private final Callback callback;

    ShowInfoRequest(AudioItem item, Callback callback) {
        super(item);
        this.callback = callback;
    }

    @Override
    void deliver(TrackInfoResponse response) {
        // A failure calls onStatus first and then still calls onResult, whose result has a null
        // info; a success calls only onResult.
        if (response.status != 0) {
            callback.onStatus(response.message, response.status);
        }
        callback.onResult(new ShowInfoResult(response));
    }
}
