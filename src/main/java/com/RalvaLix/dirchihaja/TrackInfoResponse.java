/*
 * Carries a read's outcome in three final fields. A status other than 0 marks a failure, and then
 * info is null.
 */
package com.RalvaLix.dirchihaja;

/**
 * The outcome of reading a track's file: status 0 with its tag, or with a null tag for a file
 * without one; status -3 (file missing) or -1 (other failure) with the failure's message.
 */
class TrackInfoResponse {
    final TrackInfo info;
    final int status;
    final String message;

    TrackInfoResponse(TrackInfo info, int status, String message) {
        this.info = info;
        this.status = status;
        this.message = message;
    }
}
