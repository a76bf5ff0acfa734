package com.quaratec.bioguide.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.WebViewFromAssetsActivity;
import com.quaratec.bioguide.enumerated.DataBlobFormalTypeEnum;
import com.quaratec.bioguide.enumerated.DataBlobSemanticTypeEnum;
import com.quaratec.bioguide.enumerated.DataLicenseEnum;
import com.quaratec.bioguide.enumerated.DataSourceEnum;
import com.quaratec.bioguide.tables.TaxonCopyrightedItem;
import com.quaratec.bioguide.utils.StringUtils;

import java.util.ArrayList;

/**
 * Adapter listing copyrighted items with their author, source and license
 * <p/>
 */
public class CopyrightedItemsAdapter extends ArrayAdapter<TaxonCopyrightedItem> {

    /**
     * Starts the license viewer and serves as the fallback context for the title.
     */
    private Activity mActivity;
    private Context mContext;

    /**
     * ctor
     *
     * @param activity Activity used to open the license text
     * @param context  Context
     * @param items    List of copyrighted items to display
     */
    public CopyrightedItemsAdapter(Activity activity, Context context, ArrayList<TaxonCopyrightedItem> items) {
        // Layout resource 0 because getView inflates its own row layout.
        super(context, 0, items);
        mActivity = activity;
        mContext = context;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position


        final TaxonCopyrightedItem item = getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parent supplies layout params, but the row is not attached here; the list adds
            // it itself.
            convertView = inflater.inflate(R.layout.copyrighted_item_dialog_item, parent, false);
        }

        int iconId;

        ImageView iconImageView = (ImageView) convertView.findViewById(R.id.copyrighted_item_dialog_item_icon);
        // Pictures split further by semantic type, so range maps get the map icon; any other
        // formal type throws, and that row fails to render.
        switch (item.getFormalType()) {
            case DataBlobFormalTypeEnum.PICTURE:
                if (item.getSemanticType() == DataBlobSemanticTypeEnum.RANGE_MAP) {
                    iconId = R.drawable.ic_action_map;
                } else {
                    iconId = R.drawable.ic_action_picture;
                }
                break;
            case DataBlobFormalTypeEnum.AUDIO:
                iconId = R.drawable.ic_action_music_1;
                break;
            case DataBlobFormalTypeEnum.THUMBNAIL:
                iconId = R.drawable.ic_action_picture;
                break;
            case DataBlobFormalTypeEnum.TEXT:
                iconId = R.drawable.ic_action_view_as_list;
                break;
            case DataBlobFormalTypeEnum.TRAIT:
                iconId = R.drawable.ic_action_database;
                break;
            default:
                throw new Resources.NotFoundException();
        }

        Drawable drawable;
        // The theme-taking getDrawable overload exists only from API 21; null means no theme.
        if (Build.VERSION.SDK_INT < 21)
            drawable = mContext.getResources().getDrawable(iconId);
        else
            drawable = mContext.getResources().getDrawable(iconId, null);


        iconImageView.setImageDrawable(drawable);

        TextView titleTextView = (TextView) convertView.findViewById(R.id.copyrighted_item_dialog_item_title);
        String s = item.getTitle(getContext());
        // When the adapter's context yields no title, the activity is asked instead.
        if (s == null) s = item.getTitle(mActivity);
        if (s == null || s.equals("")) {
            titleTextView.setVisibility(View.GONE);
        } else {
            // Setting VISIBLE explicitly matters because a recycled row may have been hidden for
            // an earlier item.
            titleTextView.setVisibility(View.VISIBLE);
            titleTextView.setText(s);
        }

        TextView authorTextView = (TextView) convertView.findViewById(R.id.copyrighted_item_dialog_item_author);
        s = item.getAuthor();
        if (s == null || s.equals("")) {
            authorTextView.setVisibility(View.GONE);
        } else {
            authorTextView.setVisibility(View.VISIBLE);
            authorTextView.setText(mContext.getString(R.string.credits_author, s));
        }

        TextView sourceTextView = (TextView) convertView.findViewById(R.id.copyrighted_item_dialog_item_source);
        // Source is resolved from its id through a cache; a missing source or one without text
        // hides the line.
        DataSourceEnum source = DataSourceEnum.findByIdCached(getContext(), item.getSource());
        if (source == null || source.text == null) {
            sourceTextView.setVisibility(View.GONE);
        } else {
            sourceTextView.setVisibility(View.VISIBLE);
            sourceTextView.setText(StringUtils.createLink(getContext(), R.string.credits_source, source.text));
            String url = item.getSourceUrl(getContext());
            if (url != null) {
                if (!url.startsWith("http")) {
                    url = "http://" + url;
                }
                StringUtils.clickToUrl(getContext(), sourceTextView, url);
            }
        }

        final TextView licenseTextView = (TextView) convertView.findViewById(R.id.copyrighted_item_dialog_item_license);
        DataLicenseEnum license = DataLicenseEnum.findByIdCached(getContext(), item.getLicense());
        if (license == null || license.text == null) {
            licenseTextView.setVisibility(View.GONE);
        } else {
            licenseTextView.setVisibility(View.VISIBLE);
            //noinspection ConstantConditions
            licenseTextView.setText(mContext.getString(R.string.credits_license, license.text));


            // The plain license text set above is replaced by link styling and a click handler
            // only when a license asset exists.
            if (item.getLicenseAssetPath(getContext()) != null) {

                //noinspection ConstantConditions
                licenseTextView.setText(StringUtils.createLink(getContext(), R.string.credits_license, license.text));

                //make the TextView clickable
                licenseTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The asset path is read again at click time; the viewer starts only if it
                        // is still non-null.
                        String assetPath = item.getLicenseAssetPath(getContext());

                        if (assetPath != null) {
                            // The viewer receives a localized title and the asset path under the
                            // keys title and asset.
                            Intent i = new Intent(mActivity, WebViewFromAssetsActivity.class);
                            i.putExtra("title", mContext.getString(R.string.credits_license_text_title));
                            i.putExtra("asset", assetPath);
                            mActivity.startActivity(i);
                        }
                    }
                });

            }
        }


        return convertView;
    }//end method


}//end class
