/*
 * Copies a TrackInfoResponse's info, status and message into a result of its own type.
 */
package com.RalvaLix.dirchihaja;

/**
 * The outcome of a ShowInfoRequest, the same as a TrackInfoResponse.
 */
final class ShowInfoResult extends TrackInfoResponse {
    ShowInfoResult(TrackInfoResponse response) {
        super(response.info, response.status, response.message);
    }
}
