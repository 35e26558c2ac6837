/*
 * Passes ShowInfoRequest callbacks on to the owner: a result goes on together with the item it was
 * requested for.
 */
package com.RalvaLix.dirchihaja;

final class AudioplayerActivityListener implements ShowInfoRequest.Callback {
    final AudioplayerActivity owner;
    final AudioItem item;

    AudioplayerActivityListener(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShowInfoResult result) {
        this.owner.handleShowInfoResult(this.item, result);
    }

    // Keeps the message only for the status codes -3 and -1.
    @Override
    public final void onStatus(String message, int status) {
        // Any other status leaves infoErrorMessage unchanged, so an earlier message stays in
        // place.
        if ((status == -3) || (status == -1))
            this.owner.infoErrorMessage = message;
    }
}
