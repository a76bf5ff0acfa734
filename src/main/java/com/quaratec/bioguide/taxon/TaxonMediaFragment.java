package com.quaratec.bioguide.taxon;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.FullTaxon;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.DataBlobFormalTypeEnum;
import com.quaratec.bioguide.tables.TaxonBlob;
import com.quaratec.bioguide.ui.AudioController;
import com.quaratec.bioguide.ui.ImageLoadingAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class TaxonMediaFragment extends TaxonAbstractFragment {
    public static final String TAG = "TaxonMediaFragment";
    private ListView mMediaListView;
    private MediaListAdapter mMediaListAdapter;
    private TextView mLoadingTextView;

    static public TaxonMediaFragment newInstance() {
        return new TaxonMediaFragment();
    }

    @Override
    public String getFragmentType() {
        return TAG;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        super.onCreate(savedInstanceState);
    }

    /**
     * Switches between the loading text and the list; callers pass true once a row has content to
     * show.
     */
    private void showMediaList(boolean showMediaList) {
        if (showMediaList && mLoadingTextView.getVisibility() == View.GONE) {
            mLoadingTextView.setVisibility(View.GONE);
            mMediaListView.setVisibility(View.VISIBLE);
        } else if (mLoadingTextView.getVisibility() == View.VISIBLE) {
            mLoadingTextView.setVisibility(View.VISIBLE);
            mMediaListView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The adapter is created in onCreateView, so this relies on the view having been created.
        mMediaListAdapter.pause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.taxon_media_fragment, container, false);
        mMediaListView = (ListView) view.findViewById(R.id.taxon_media_listview);

        // Starts empty; rows arrive through onTaxonLoaded.
        mMediaListAdapter = new MediaListAdapter(getActivity(), new ArrayList<TaxonBlob>(0));
        mMediaListView.setAdapter(mMediaListAdapter);

        mLoadingTextView = (TextView) view.findViewById(R.id.taxon_media_loading);
        // While the adapter is empty, the list shows the loading text in its place.
        mMediaListView.setEmptyView(mLoadingTextView);

        showMediaList(false);

        return view;
    }

    @Override
    public void onTaxonLoaded(FullTaxon fullTaxon) {
        if (fullTaxon != null) {
            clearCopyrightedItems();
            mMediaListAdapter.clear();
            showMediaList(false);
            if (fullTaxon.mTaxonBlobs != null) {
                mMediaListAdapter.addAll(fullTaxon.mTaxonBlobs);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.taxon_summary_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private class MediaListAdapter extends ArrayAdapter<TaxonBlob> {
        /**
         * Holds every audio controller ever bound, so pause reaches players still sitting in
         * recycled rows; each controller is added only once.
         */
        List<AudioController> mAudioControllers = new ArrayList<AudioController>(0);

        public MediaListAdapter(Context context, ArrayList<TaxonBlob> items) {
            super(context, 0, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final TaxonBlob taxonBlob = getItem(position);

            // Rows are recycled, so all three child views are hidden first and re-shown according
            // to the blob type.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.taxon_media_item, parent, false);
            }

            taxonBlob.getFilename(getActivity());

            final ImageView imageView = (ImageView) convertView.findViewById(R.id.taxon_media_thumb_imageview);
            imageView.setVisibility(View.GONE);

            final AudioController audioController = (AudioController)
                    convertView.findViewById(R.id.taxon_media_audio_controller);
            audioController.setVisibility(View.GONE);

            final TextView textView = (TextView) convertView.findViewById(R.id.taxon_media_text);
            textView.setVisibility(View.GONE);

            boolean showTextView = false;

            // Example: description "Nest" with author "A" gives "Nest", a newline and the author
            // credit; an empty description gives the credit alone. Double line breaks are then
            // collapsed to single ones.
            String description = taxonBlob.description;
            if (taxonBlob.author.length() > 0) {
                if (description.length() > 0) {
                    description += "\n";
                }
                description += getString(R.string.credits_author, taxonBlob.author);
            }
            description = description.replace("\n\n", "\n");

            switch (taxonBlob.formalType) {
                case DataBlobFormalTypeEnum.PICTURE:
                    imageView.setTag(taxonBlob.getBlobTag());

                    imageView.setVisibility(View.VISIBLE);
                    // Caps the picture at two thirds of the list's height, e.g. 600 px for a 900
                    // px list.
                    imageView.setMaxHeight(2 * parent.getHeight() / 3);

                    ImageLoadingAsyncTask imageLoadingTask = new ImageLoadingAsyncTask(getActivity(), imageView, ImageLoadingAsyncTask.MODE_MEDIA_THUMBNAIL);
                    imageLoadingTask.setOnImageLoadedCallback(new ImageLoadingAsyncTask.OnImageLoadedCallback() {
                        @Override
                        public void onImageLoaded(boolean success) {
                            showMediaList(true);

                            if (success) {
                                registerCopyrightedItem(taxonBlob);

                                textView.setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    imageLoadingTask.setDescription(description);
                    imageLoadingTask.execute();
                    break;
                case DataBlobFormalTypeEnum.THUMBNAIL:
                    registerCopyrightedItem(taxonBlob);
                    break;
                case DataBlobFormalTypeEnum.AUDIO:

                    showTextView = true;

                    // The taxon is fetched through the callback and handed to the player when it
                    // arrives, which may be after this row is returned.
                    mTaxonCallback.getTaxon(new TaxonFragment.OnTaxonLoadedCallback() {
                        @Override
                        public void onTaxonLoaded(FullTaxon fullTaxon) {
                            audioController.setTaxon(fullTaxon);
                        }
                    });

                    audioController.setTaxonBlob(taxonBlob);
                    try {
                        audioController.init();
                        audioController.setVisibility(View.VISIBLE);

                        registerCopyrightedItem(taxonBlob);
                    } catch (IllegalStateException e) {
                        audioController.setVisibility(View.GONE);
                        showTextView = false;
                    }

                    showMediaList(true);

                    if (!mAudioControllers.contains(audioController)) {
                        mAudioControllers.add(audioController);
                    }
                    break;
            }
            textView.setText(description);

            // The text is shown here only for bound audio rows whose own description, without the
            // author credit, has more than one character. Picture rows show theirs from the load
            // callback.
            if (!showTextView || description == null || taxonBlob.description.length() <= 1) {
                textView.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        public void pause() {
            // Null entries are skipped.
            for (AudioController audioController : mAudioControllers) {
                if (audioController != null) {
                    audioController.pause();
                }
            }
        }
    }
}
