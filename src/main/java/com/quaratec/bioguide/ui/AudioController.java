/*
 * Plays one taxon's audio blob in a compound view that inflates the player layout into itself and
 * drives a MediaPlayer from its buttons and seek bar. Callers must call setTaxonBlob (and
 * setTaxon, for saving) before init(). init() binds the controls and builds a player on the local
 * file, falling back to the server URL when online blobs are enabled, then prepares it
 * asynchronously. The controls stay disabled until preparation ends. While playing, a
 * self-reposting runnable moves the seek bar and position text. Detaching stops that runnable and
 * releases the player, and the save button registers the local file as ringtone, notification or
 * alarm.
 */
package com.quaratec.bioguide.ui;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideServerHelper;
import com.quaratec.bioguide.enumerated.DataLicenseEnum;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.utils.FileUtils;
import com.quaratec.bioguide.utils.Quantity;

import java.io.File;
import java.io.IOException;

/**
 * A audio media player controller for bioguide autio
 * <p/>
 */
public class AudioController extends LinearLayout {


    /**
     * Delay between position refreshes while playing: 200 ms gives five updates of the seek bar
     * and position text per second.
     */
    private static final int REFRESH_SEEKBAR_MILLIS = 200;

    /**
     * Jump size for rewind and fast-forward, so a position of 5000 ms becomes 3000 or 7000.
     */
    private static final int SEEK_MILLIS = 2000;

    /**
     * Blob being played; its tag builds the online URL, and its author and license go into the
     * media store entry when saved.
     */
    private TaxonBlob mTaxonBlob;

    /**
     * Taxon whose best name titles and credits the saved sound; only the save dialog reads it, so
     * it must be set before that dialog is used.
     */
    private FullTaxon mFullTaxon;

    private final Context mContext;

    /**
     * Local path of the blob, set in setTaxonBlob; the save button treats a null path or a missing
     * file as not downloaded.
     */
    private String mFilename;

    /**
     * Replaced on every init() and nulled on detach; pause, play and the position poll check it
     * for null first.
     */
    private MediaPlayer mPlayer;
    /**
     * Kept so pause and play can swap its icon between the play and pause drawables.
     */
    private ImageButton mPlayButton;
    /**
     * Inflated with this controller as parent and attached, so the inflater returns the controller
     * itself and lookups through it search the controller's own children.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private View mRoot;

    /**
     * Inflates at once, which leaves every control disabled until init() has a prepared player.
     */
    public AudioController(Context context) {
        super(context);
        mContext = context;
        inflate();
    }

    /**
     * Constructor for use in inflated layouts.
     *
     * @param context Context.
     * @param attrs   Attributes.
     */
    public AudioController(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        inflate();
    }

    public static final String TAG = "AudioController";
    private TextView mPositionTextView;
    private TextView mDurationView;
    private SeekBar mSeekBar;

    public void setTaxon(FullTaxon fullTaxon) {
        mFullTaxon = fullTaxon;
    }

    /**
     * The blob must be non-null, since it is read immediately, and must be set before init(),
     * which plays the path computed here.
     */
    public void setTaxonBlob(TaxonBlob taxonBlob) {

        mTaxonBlob = taxonBlob;

        mFilename = mTaxonBlob.getFilename(mContext);
    }

    public void init() {
        // Each setOnClickListener call replaces the earlier listener, so calling init() again does
        // not stack handlers.
        initControllerView(mRoot);

        // A rebound row calls init() again: the earlier player is released first, and the
        // controls wait for the new one to prepare.
        if (mPlayer != null) {
            mPlayer.release();
            setEnabled(false);
        }
        mPlayer = new MediaPlayer();
        // Music stream, so playback follows the media volume.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // The local file is tried first; a missing or unreadable file throws IOException and
            // leads to the online fallback.
            mPlayer.setDataSource(mFilename);
        } catch (IOException e) {

            //if there is no local file try to stream from the server
            if (BioGuideServerHelper.getUseOnlineBlobs(mContext)) {
                // The server URL is built from the blob tag, turned into a relative path and then
                // into a full online address.
                try {
                    //noinspection ConstantConditions
                    mPlayer.setDataSource(BioGuideServerHelper.getOnlineBlobUrl(FileUtils.blobTagToRelativeUrl(mTaxonBlob.getBlobTag())));
                } catch (IOException e1) {

                    // Returns before prepareAsync, so onPrepared never runs for this player and it
                    // never enables the controls.
                    return;
                }
            }
        }

        // Returns at once; preparation, including any streaming, runs off the UI thread and
        // reports through the prepared listener.
        mPlayer.prepareAsync();
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {

                // Duration becomes the seek bar maximum, so bar progress is in milliseconds, the
                // same unit seekTo takes.
                refreshDuration();
                refreshPosition();
                // Enables the controller and, through the override, each of its direct children.
                setEnabled(true);

            }
        });

        mPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // The bar and text follow every seek from the buttons or the bar, even while
                // paused, when the poll is not running.
                refreshPosition();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the clip pause() sees the player stopped, skips pausing it, and
                // only resets the icon to play.
                pause();
                refreshPosition();
            }
        });


    }


    /**
     * Reposts itself only while the player is playing, so it ends on its own after a pause or
     * completion; play() starts it.
     */
    private Runnable mMoveProgress = new Runnable() {
        @Override
        public void run() {

            refreshPosition();
            if (mPlayer != null && mPlayer.isPlaying()) {
                postDelayed(mMoveProgress, REFRESH_SEEKBAR_MILLIS);
            }
        }
    };

    /**
     * mRoot is always set by the constructor's inflate, so the controls get listeners as soon as
     * the XML is finished; init() binds them again.
     */
    @Override
    public void onFinishInflate() {

        if (mRoot != null) {
            initControllerView(mRoot);
        }
        super.onFinishInflate();
    }

    private void inflate() {

        LayoutInflater inflater =
                (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mRoot = inflater.inflate(R.layout.ui_audio_player, this);

        // Controls stay disabled until the prepared listener turns them on.
        setEnabled(false);

    }

    /**
     * The controls follow the controller, so none can be used before the player has prepared.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Only direct children are switched, so views nested deeper in the layout keep their own
        // enabled state.
        super.setEnabled(enabled);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * The row has left the window: the position poll stops and the player is released. A list
     * binds the row again, with init(), before it shows it.
     */
    @Override
    protected void onDetachedFromWindow() {
        // refreshPosition reads mPlayer without a null check, so the pending poll is removed
        // before the player is released and nulled.
        removeCallbacks(mMoveProgress);
        if (mPlayer != null) {
            mPlayer.release();
            // With the player null, pause, play and the toggle do nothing until the next init().
            mPlayer = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * Finds each control by id; any id missing from the layout is skipped, and the refresh methods
     * skip null views.
     */
    private void initControllerView(View v) {

        mPlayButton = (ImageButton) v.findViewById(R.id.play);
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    doPauseResume();
                }
            });
        }

        ImageButton rewButton = (ImageButton) v.findViewById(R.id.rew);
        if (rewButton != null) {
            rewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves back 2000 ms from the current position; the seek-complete listener
                    // then updates the bar and text.
                    mPlayer.seekTo(mPlayer.getCurrentPosition() - SEEK_MILLIS);
                }
            });
        }

        ImageButton ffButton = (ImageButton) v.findViewById(R.id.ff);
        if (ffButton != null) {
            ffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves forward 2000 ms; from 5000 the player seeks to 7000 and the
                    // seek-complete listener refreshes the display.
                    mPlayer.seekTo(mPlayer.getCurrentPosition() + SEEK_MILLIS);
                }
            });
        }

        ImageButton saveButton = (ImageButton) v.findViewById(R.id.save);
        if (saveButton != null) {
            saveButton.setOnClickListener(mOnSaveClickListener);
        }

        mSeekBar = (SeekBar) v.findViewById(R.id.seekBar);
        if (mSeekBar != null) {
            mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // refreshPosition's setProgress also fires this callback with fromUser false;
                    // skipping those keeps the poll from seeking the player to where it already
                    // is.
                    if (fromUser) {
                        mPlayer.seekTo(progress);
                    }

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        mPositionTextView = (TextView) v.findViewById(R.id.text_position);
        mDurationView = (TextView) v.findViewById(R.id.text_duration);
    }

    /**
     * Called once the player is prepared, since the duration is read from the player.
     */
    private void refreshDuration() {

        int duration = mPlayer.getDuration();

        if (mSeekBar != null) {
            mSeekBar.setMax(duration);
        }

        if (mDurationView != null) {
            mDurationView.setText(Quantity.millisecondsToHumanTime(duration));
        }

    }

    /**
     * Runs after preparation, after each seek, at completion and on every poll tick.
     */
    private void refreshPosition() {

        int position = mPlayer.getCurrentPosition();
        if (mSeekBar != null) {
            mSeekBar.setProgress(position);
        }

        if (mPositionTextView != null) {
            mPositionTextView.setText(Quantity.millisecondsToHumanTime(position));
        }


    }


    public void pause() {


        // With either the player or the play button missing, nothing changes, not even the icon.
        if (mPlayer != null && mPlayButton != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.pause();
            }

            // The icon is reset even when the player was already stopped, as at completion.
            mPlayButton.setImageResource(android.R.drawable.ic_media_play);
        }

    }

    private void play() {
        if (mPlayer != null && mPlayButton != null) {
            // The not-playing check stops a second call from posting a second poll loop.
            if (!mPlayer.isPlaying()) {
                // The first poll runs 200 ms after start and keeps reposting while playback
                // continues.
                this.postDelayed(mMoveProgress, REFRESH_SEEKBAR_MILLIS);
                mPlayer.start();

                mPlayButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        }


    }

    private void doPauseResume() {


        if (mPlayer != null && mPlayButton != null) {
            // Chooses by the player's live state, so the button always does the opposite of what
            // is happening.
            if (mPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        }

    }

    private final OnClickListener mOnSaveClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only a downloaded file can be copied; a streamed blob falls through to the dialog
            // asking the user to download first.
            if (mFilename != null && new File(mFilename).exists()) {

                // The dialog's chosen index selects from this array, the three IS_ flags and the
                // ringtone type array, in the same order: 0 ringtone, 1 notification, 2 alarm.
                final String[] choiceDirectories = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
                CharSequence[] choiceStrings = new CharSequence[3];
                choiceStrings[0] = mContext.getString(R.string.uni_set_audio_as_ringtone);
                choiceStrings[1] = mContext.getString(R.string.uni_set_audio_as_notification);
                choiceStrings[2] = mContext.getString(R.string.uni_set_audio_as_alarm);

                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.uni_set_audio_as)
                        .setItems(choiceStrings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // The Media Provider is not checked, so the extension is used to
                                // determine the appropriate type.
                                String ext = mFilename.substring(mFilename.lastIndexOf('.') + 1);
                                // Takes the text after the last dot, so a path ending in .mp3
                                // gives mp3 and its MIME type; with no dot the index is 0 and the
                                // whole path is looked up.
                                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                File privateFile = new File(mFilename);

                                // Shared public folder for the chosen use, such as the ringtones
                                // folder for choice 0.
                                File dir = Environment.getExternalStoragePublicDirectory(choiceDirectories[which]);

                                // A failure to create the folder is only logged; the copy is still
                                // attempted.
                                if (!dir.exists() && !dir.mkdirs()) {
                                    Log.e(TAG, "Failed to create directory " + dir.toString());

                                }

                                // Keeps the private file's name, so saving the same blob twice
                                // writes to the same public path.
                                File publicFile = new File(dir, privateFile.getName());
                                FileUtils.copyFile(privateFile, publicFile);


                                //Insert it into the database
                                ContentValues values = new ContentValues();
                                // The absolute path is also the key of the delete below, which
                                // removes earlier rows for this file.
                                values.put(MediaStore.MediaColumns.DATA, publicFile.getAbsolutePath());
                                values.put(MediaStore.MediaColumns.TITLE, mFullTaxon.bestName + " sound (via BioGuide)");
                                values.put(MediaStore.MediaColumns.SIZE, publicFile.length());
                                values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                                values.put(MediaStore.Audio.AudioColumns.COMPOSER, mFullTaxon.bestName);

                                String artist = "Recorded by: " + mTaxonBlob.author;
                                // The license is looked up by id; when found its text is added in
                                // parentheses after the author.
                                DataLicenseEnum license = DataLicenseEnum.findByIdCached(mContext, mTaxonBlob.license);
                                if (license != null) {
                                    artist += " (" + license.text + ")";
                                }

                                values.put(MediaStore.Audio.AudioColumns.ARTIST, artist);

                                // Exactly one of the three flags is true, matching the chosen
                                // index.
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, which == 0);
                                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, which == 1);
                                values.put(MediaStore.Audio.Media.IS_ALARM, which == 2);
                                values.put(MediaStore.Audio.Media.IS_MUSIC, false);

                                // The content URI is chosen from the path, so it matches the
                                // storage volume the file was copied to.
                                Uri uri = MediaStore.Audio.Media.getContentUriForPath(publicFile.getAbsolutePath());
                                // Delete any row that could be associated with this file
                                mContext.getContentResolver().delete(uri,
                                        MediaStore.MediaColumns.DATA + "=?", new String[]{publicFile.getAbsolutePath()});
                                // Deleting the rows for this path first leaves a single entry for
                                // the file; the inserted row's URI becomes the new default.
                                Uri newUri = mContext.getContentResolver().insert(uri, values);

                                // Sets the system default for the chosen type to the new entry,
                                // using the same index order as the choice list.
                                RingtoneManager.setActualDefaultRingtoneUri(
                                        mContext, new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}[which],
                                        newUri);


                                // Shown once the copy, insert and default change have run.
                                new AlertDialog.Builder(mContext)
                                        .setTitle(R.string.uni_set_audio_as_was_set)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .create()
                                        .show();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create()
                        .show();
            } else {

                // Shown when no local file exists, since only a downloaded file can be saved.
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.uni_set_audio_must_download_title)
                        .setMessage(R.string.uni_set_audio_must_download_text)
                        .setPositiveButton(android.R.string.ok, null)
                        .create()
                        .show();


            }
        }
    };

}
