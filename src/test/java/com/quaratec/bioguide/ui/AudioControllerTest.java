/*
 * Exercises AudioController, the player row for the great tit's song on its media tab, against
 * Robolectric's ShadowMediaPlayer. The tests cover enabling the controls only after preparation,
 * the play and pause icons, seeking, rewind and forward, release of every player when the next
 * taxon replaces the song, and saving the sound as a notification sound. songRow installs the
 * birds dataset with media and opens the great tit's detail. song additionally calls Taxa.sound()
 * and waits until the controller is enabled. MediaStoreHost is registered under the media store
 * authority, so the row the app inserts can be read back.
 */
package com.quaratec.bioguide.ui;

import static com.quaratec.bioguide.Sample.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.Sample;
import com.quaratec.bioguide.Taxa;
import com.quaratec.bioguide.taxon.TaxonActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioControllerTest {

    /** The great tit's song on its media tab (row 2). */
    private static AudioController songRow() throws Exception {
        Sample.install(true, Sample.BIRDS);
        // Opens the list with a null intent, then the detail of position 3, the great tit, and
        // finds the list view on its "Media" tab.
        ListView media = Taxa.tab(Taxa.detail(Taxa.list(null), 3), "Media").findViewById(R.id.taxon_media_listview);
        return Taxa.row(media, 2).findViewById(R.id.taxon_media_audio_controller);
    }

    /** The great tit's song on its media tab, once the player has prepared it. */
    private static AudioController song() throws Exception {
        Taxa.sound();
        AudioController controller = songRow();
        // The controller's own enabled state is the wait condition, so the tests start only once
        // preparation has ended.
        waitFor(controller::isEnabled);
        return controller;
    }

    private static int icon(ImageButton button) {
        // Compares buttons by the resource id their drawable was created from, since drawable
        // instances differ between loads.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseSeekRewindAndForward() throws Exception {
        AudioController controller = song();
        SeekBar seek = controller.findViewById(R.id.seekBar);
        ImageButton play = controller.findViewById(R.id.play);
        assertTrue(play.isEnabled() && seek.isEnabled());
        assertEquals(50, seek.getMax());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, icon(play));
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, icon(play));
        play.performClick();
        // Advancing the main looper clock by 100 ms lets playback run to its end; the button goes
        // back to the play icon and the bar sits at its maximum of 50.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // played to the end
        assertEquals(android.R.drawable.ic_media_play, icon(play));
        assertEquals(50, seek.getProgress());
        // Calls the listener directly with fromUser true, because Robolectric does not simulate a
        // drag on the bar.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 30, true); // the user drags
        Sample.idle();
        assertEquals(30, seek.getProgress());
        // Rewind jumps to 0, and forward then jumps to the maximum of 50.
        controller.findViewById(R.id.rew).performClick();
        Sample.idle();
        assertEquals(0, seek.getProgress());
        controller.findViewById(R.id.ff).performClick();
        Sample.idle();
        assertEquals(50, seek.getProgress());
    }

    @Test
    public void theControlsWaitWhileTheSongIsPreparing() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(50, -1)); // prepares no further
        AudioController controller = songRow();
        // All four controls stay disabled while preparation has not finished.
        for (int id : new int[]{R.id.play, R.id.rew, R.id.ff, R.id.seekBar}) {
            assertFalse(controller.findViewById(id).isEnabled());
        }
    }

    @Test
    public void thePlayersAreReleasedWhenTheNextTaxonReplacesTheSong() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>(); // host part: each player the app makes
        // Collects the shadow of every MediaPlayer made during this test, including ones made
        // before the song row.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        AudioController controller = song();
        TaxonActivity detail = (TaxonActivity) controller.getContext();
        // The next-taxon menu item replaces the great tit with the next taxon, whose title the
        // test waits for.
        shadowOf(detail).clickMenuItem(R.id.taxon_next);
        waitFor(() -> "Perching birds".equals(detail.getActionBar().getTitle()));
        for (ShadowMediaPlayer player : players) {
            // END is the MediaPlayer state after release(), so each player created for the
            // replaced taxon must have been released.
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
    }

    /**
     * Host part: the device's media store takes the app's new row (Robolectric's own fake media provider refuses to
     * delete by path on the whole table).
     */
    public static class MediaStoreHost extends ContentProvider {
        /**
         * Static so the test can read the last inserted values without a handle on the provider
         * instance.
         */
        static ContentValues row;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // No query results are offered; the test reads only the inserted values.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            row = values;
            // Returns the table URI with id 1 appended, the same URI the test expects the
            // notification setting to point at.
            return Uri.withAppendedPath(uri, "1");
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Reports zero rows deleted, so a delete by path on the whole table does not fail.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void setAsStoresTheSoundAndRegistersIt() throws Exception {
        // Registered before song() so the app's media store inserts during the test reach this
        // provider.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        AudioController controller = song();
        controller.findViewById(R.id.save).performClick();
        AlertDialog choices = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Set sound as", shadowOf(choices).getTitle().toString());
        shadowOf(choices).clickOnItem(1); // Notification sound
        // The file is expected in the public notifications directory, matching the notification
        // choice.
        File stored = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "XC100001.wav");
        assertTrue(stored.isFile());
        ContentValues row = MediaStoreHost.row;
        assertEquals(stored.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("Great tit sound (via BioGuide)", row.getAsString(MediaStore.MediaColumns.TITLE));
        assertEquals("Recorded by: BioGuide sample (CC BY-NC-SA 4.0)", row.getAsString(MediaStore.Audio.AudioColumns.ARTIST));
        // The inserted row is flagged as a notification sound, matching the chosen entry.
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        String sound = Settings.System.getString(controller.getContext().getContentResolver(), Settings.System.NOTIFICATION_SOUND);
        // The system notification setting must point at the URI returned by insert; the message
        // shows the actual value if it does not.
        assertTrue(sound, sound.endsWith("/audio/media/1")); // the new row
        assertEquals("Sound set", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }
}
