/*
 * Lists the track titles of the current playlist in a ListView and, when a track is tapped, shows
 * a progress dialog while a subclass's track-info request runs. onCreate registers
 * playlistReceiver for playlistActions(). It then either lists currentPlaylist() at once or starts
 * the load service, whose broadcast triggers the listing later. Only one track-info request is
 * kept at a time, because a new tap or onDestroy cancels the previous one. Subclasses supply
 * startTrackInfoRequest() and infoValues(), and call showOutcome(), updateTrackInfo() and
 * resetInfoDialog() as results come in.
 */
package com.RalvaLix.dirchihaja;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * What the three player screens share: the list of the tracks of their playlist manager's current
 * playlist, loaded from PLAYLIST_FILE when there is none; a tap on a track shows dialog 3 (progress)
 * and starts the screen's track-info request; dialog 2 shows the screen's info fields. The screens
 * use AudioplayerPlaylistManager unless they override currentPlaylist(), createLoadIntent() and
 * playlistActions().
 */
abstract class TrackListActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.json";

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every listed broadcast re-reads currentPlaylist() and rebuilds the list, so both a
            // load and a later expansion refresh it.
            showPlaylist(currentPlaylist());
        }
    };
    private ListView trackList;
    /**
     * Built by showPlaylist at the same indexes as the adapter's titles, so a tapped position
     * picks the matching item.
     */
    private AudioItem[] items;
    private AsyncTask<?, ?, ?> trackInfoRequest;
    // Dialog 2's view while the dialog exists.
    private View infoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        trackList = new ListView(this);
        trackList.setOnItemClickListener((parent, view, position, id) -> showTrackInfo(items[position]));
        setContentView(trackList);
        IntentFilter filter = new IntentFilter();
        for (String action : playlistActions()) {
            filter.addAction(action);
        }
        // Every category an intent carries must be in the filter, so this lets broadcasts marked
        // with the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        Playlist playlist = currentPlaylist();
        if (playlist != null) {
            showPlaylist(playlist);
        } else {
            // The receiver is registered before the load starts, so the load's broadcast can't
            // arrive unheard.
            startService(createLoadIntent());
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Cancelling the AsyncTask keeps its onPostExecute, and so its outcome, from arriving
        // after the activity is gone.
        cancelTrackInfoRequest();
        super.onDestroy();
    }

    Playlist currentPlaylist() {
        return AudioplayerPlaylistManager.getCurrentPlaylist();
    }

    Intent createLoadIntent() {
        return AudioplayerPlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
    }

    /**
     * The manager's broadcasts after which the screen lists its current playlist.
     */
    String[] playlistActions() {
        return new String[] {AudioplayerPlaylistManager.ACTION_PLAYLIST_LOADED,
                AudioplayerPlaylistManager.ACTION_PLAYLIST_EXPANDED};
    }

    /**
     * Starts the screen's request for the item's track info and returns it.
     */
    abstract AsyncTask<?, ?, ?> startTrackInfoRequest(AudioItem item);

    /**
     * Dialog 2's layout and its text views, which infoValues() fills in the same order.
     */
    int infoLayout() {
        return R.layout.track_info;
    }

    int[] infoFields() {
        return new int[] {R.id.info_title, R.id.info_artist, R.id.info_album, R.id.info_genre,
                R.id.info_comment, R.id.info_description};
    }

    abstract CharSequence[] infoValues();

    private void showPlaylist(Playlist playlist) {
        // titles and descriptions must be at least as long as files, because they are read at the
        // same index.
        items = new AudioItem[playlist.files.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new AudioItem(playlist.titles[i], playlist.descriptions[i], playlist.files[i]);
        }
        trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                playlist.titles));
    }

    private void showTrackInfo(AudioItem item) {
        // Dialog 3 is created once and then reused, as for any dialog the Activity manages. The
        // previous request is cancelled before the new one starts, so its outcome never arrives.
        showDialog(3);
        cancelTrackInfoRequest();
        trackInfoRequest = startTrackInfoRequest(item);
    }

    /**
     * Hands a finished request's outcome to the screen's piece for it: a tag to the track-info
     * listener, a file without one to the no-details runnable, a failure to the error runnable.
     */
    final void showOutcome(TrackInfo info, boolean failed, TrackInfoListener tagged,
            Runnable untagged, Runnable error) {
        // Example: a null info with failed true runs error, and a null info with failed false runs
        // untagged. Any non-null info goes to tagged, whatever failed is.
        if (info != null) {
            tagged.onTrackInfo(info);
        } else {
            (failed ? error : untagged).run();
        }
    }

    /**
     * Puts the info fields into dialog 2, if it exists.
     */
    void updateTrackInfo() {
        // Does nothing before dialog 2 is first made; onCreateDialog calls this method once the
        // view exists.
        if (infoView != null) {
            int[] fields = infoFields();
            CharSequence[] values = infoValues();
            // values must have at least as many entries as fields, or the loop throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fields.length; i++) {
                ((TextView) infoView.findViewById(fields[i])).setText(values[i]);
            }
        }
    }

    void cancelTrackInfoRequest() {
        if (trackInfoRequest != null) {
            trackInfoRequest.cancel(true);
            // Cleared so that a second call, for example from onDestroy after a tap, does nothing.
            trackInfoRequest = null;
        }
    }

    /**
     * Drops dialog 2, so that the next showDialog(2) makes it anew from the info fields.
     */
    void resetInfoDialog() {
        // The Activity keeps a managed dialog after its first onCreateDialog. Without
        // removeDialog, a changed infoLayout() or infoFields() would not show.
        removeDialog(2);
        infoView = null;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        if (id == 2) {
            // Inflated with no parent because the AlertDialog takes the view. It is kept in
            // infoView so that later updateTrackInfo() calls can fill it.
            infoView = getLayoutInflater().inflate(infoLayout(), null);
            updateTrackInfo();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(infoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
