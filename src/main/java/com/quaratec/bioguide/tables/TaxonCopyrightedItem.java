/*
 * Base class for items that carry license, author and source data, with subclasses supplying the
 * values through the abstract getters. getLicenseAssetPath turns the license id into an asset path
 * under licenses, or returns null when the license id is unknown.
 */
package com.quaratec.bioguide.tables;

import android.content.Context;

import com.quaratec.bioguide.enumerated.DataLicenseEnum;

public abstract class TaxonCopyrightedItem {
    public String getLicenseAssetPath(Context context) {
        String result = null;

        DataLicenseEnum dataLicense = DataLicenseEnum.findByIdCached(context, this.getLicense());
        if (dataLicense != null) {
            result = "licenses"+"/"+dataLicense.path;
        }

        return result;
    }

    public abstract String getTitle(Context context);
    public abstract String getAuthor();
    public abstract int getLicense();
    public abstract int getFormalType();
    public abstract int getSemanticType();
    public abstract int getSource();
    public abstract String getRef();
    public abstract String getSourceUrl(Context context);
}
