package com.RalvaLix.dirchihaja;

/**
 * The same as a TrackInfoListener, under the name AudioplayerActivity's pieces use.
 */
interface TrackInfoCallback extends TrackInfoListener {
}
