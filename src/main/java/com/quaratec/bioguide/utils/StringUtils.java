package com.quaratec.bioguide.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.database.BioGuideDeployHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

    private static final String REGEX_BIOGUIDE_CONSTANTS = "@bioguide/([A-Za-z0-9-_]*)";
    private static final String REGEX_RESOURCE_STRING = "@string/([A-Za-z0-9-_]*)";

    public static final String TAG = "StringUtils";

    /**
     * Convert the first letter of string to an upper case one.
     *
     * @param source The string which first letter should be converted
     * @return The converted string, or the source itself if it is null or empty
     */
    public static String firstLetterToUpperCase(String source)  {
        if (source == null || source.length() == 0) return source;

        // toUpperCase() uses the default locale. Only the first char changes, so "abc" becomes
        // "Abc".
        return source.substring(0, 1).toUpperCase() + source.substring(1);
    }

    /**
     * from and to are char offsets into text, and to == 0 means "up to the end". Underline and
     * color always cover the same range.
     */
    private static SpannableString createLink(Context context, String text, int from, int to) {
        SpannableString linkText = new SpannableString(text);
        if (to == 0) to = text.length();
        linkText.setSpan(new UnderlineSpan(), from, to, 0);
        int linkColor;
        // getColor(int, Theme) exists only from API 23 (M), so older devices need the one-argument
        // form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            linkColor = context.getResources().getColor(R.color.uni_link_spannable_color);
        else
            linkColor = context.getResources().getColor(R.color.uni_link_spannable_color, null);
        linkText.setSpan(new ForegroundColorSpan(linkColor), from, to, 0);
        return linkText;
    }

    /**
     * Create a clickable URL Spannable.
     *
     * @param context Used to access strings
     * @param template String resource of the template containing a format placeholder
     * @param url URL to insert instead of the placeholder
     *
     * @return SpannableString version of the text
     */
    public static SpannableString createLink(Context context, int template, String url) {
        // The span starts at the first '%' of the unformatted template and runs for url.length()
        // chars. For "Visit %1$s now" and url "a.org" that is 6 to 11. This only lines up if the
        // url replaces that first placeholder and no text before it changes length when formatted.
        int start = context.getString(template).indexOf("%");
        int end = start + url.length();
        return createLink(context, context.getString(template, url), start, end);
    }

    public static void clickToUrl(final Context context, final View v, final String url) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                context.startActivity(intent);
            }
        });
    }

    /**
     * Read content of a stream and convert it to a string
     *
     * @param stream Stream to read from
     * @param encoding Encoding of the stream content
     * @return The stream content, or null if the encoding is not supported
     */
    public static String streamToString(InputStream stream, String encoding) {
        // Every line, the last included, gets a trailing "\n", so any line terminator becomes
        // "\n". An empty stream gives "". The reader is never closed here, so the caller owns the
        // stream.
        StringBuilder buf = new StringBuilder();
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(stream, encoding));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding: " + encoding);
            return null;
        }
        String str;
        try {
            while ((str = in.readLine()) != null) {
                buf.append(str).append("\n");
            }
        } catch (IOException e) {
            // A read error keeps and returns whatever was read before it.
            Log.e(TAG, "Error reading from stream");
        }
        return buf.toString();
    }

    /**
     * Load a text asset and return it's content. Filter it if necessary.
     *
     * @param context Used to get Resources and load it.
     * @param assetPath Path to the asset, asset name is acceptable too.
     * @param resources If this is true, replace resource and constant values as per documentation
     * @return A String containing full asset contents.
     */
    public static String loadTextFromAsset(Context context, String assetPath, boolean resources) {
        // A null assetPath returns null, while a failed open or read returns "".
        InputStream inputStream = null;
        String text = null;
        if (assetPath != null) {
            try {
                inputStream = context.getResources().getAssets().open(assetPath);
                text = streamToString(inputStream, "UTF-8");
                if (resources) {
                    // Constants are expanded before @string tags. So @string tags in constant
                    // values get expanded, but @bioguide/ text inside string resources stays as
                    // is.
                    text = replaceBioguideConstants(context, text);
                    text = replaceResourceStrings(context, text);
                }
            } catch (IOException e) {
                Log.e(TAG, "Unable to load asset from path " + assetPath, e);
                text = "";
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error when closing stream from asset path " + assetPath, e);
                    }
                }
            }
        }
        return text;
    }

    /**
     * Replaces any references to @bioguide/ constants with their values
     *
     * @param context Context to load constants from.
     * @param source the String to filter
     * @return a filtered String containing no @bioguide/ constants.
     */
    public static String replaceBioguideConstants(Context context, String source) {
        // Unknown names fall through the switch and are replaced by the bare name, which drops the
        // "@bioguide/" prefix.
        Pattern pattern = Pattern.compile(REGEX_BIOGUIDE_CONSTANTS);
        Matcher matcher = pattern.matcher(source);
        StringBuffer result = new StringBuffer();

        while (matcher.find()) {
            // replaceWith contains substitute text for placeholder
            String replaceWith = matcher.group(1);
            switch (replaceWith) {
                case "version_name":
                    replaceWith = "0.5.5";
                    break;
                case "version_code":
                    replaceWith = String.valueOf(25);
                    break;
                case "version_flavor":
                    replaceWith = "standard";
                    break;
                case "version_debug":
                    replaceWith = "release";
                    break;
                case "version_date":
                    replaceWith = String.valueOf(BioGuideDeployHelper.getBuildDate(context));
                    break;
                case "market_banner":
                    replaceWith = context.getString(BioGuideDeployHelper.getLikelyMarketBanner());
                    break;
                case "market_url":
                    replaceWith = BioGuideDeployHelper.getLikelyMarketUrl();
                    break;
            }
            // quoteReplacement is needed because '$' or '\' in a value would otherwise be read as
            // group references or escapes.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replaceWith));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Replaces @string tags with string values from resources
     *
     * @param context   Context to load string values from.
     * @param source    The string to filter
     * @return          String with replaced values
     */
    public static String replaceResourceStrings(Context context, String source) {
        // Do the same as in replaceBioguideConstants, but use different method of retrieving data
        Pattern pattern = Pattern.compile(REGEX_RESOURCE_STRING);
        Matcher matcher = pattern.matcher(source);
        StringBuffer result = new StringBuffer();
        int resourceId;

        while (matcher.find()) {
            String replaceWith;
            // getIdentifier returns 0 when no string resource has that name.
            resourceId = context.getResources().getIdentifier(matcher.group(1),
                    "string", context.getPackageName());
            if (resourceId == 0) {
                Log.e(TAG, "No String resource found for ID \"" + matcher.group(1) + "\" while inserting resources");
                // A missing resource is logged and replaced by its bare name, without the
                // "@string/" prefix.
                replaceWith = matcher.group(1);
            } else {
                replaceWith = context.getString(resourceId);
            }

            matcher.appendReplacement(result, Matcher.quoteReplacement(replaceWith));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Generate md5 hash of a string.
     *
     * @param string String that hash should be generated from
     *
     * @return MD5 hash of the string
     */
    public static String md5(String string) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            // getBytes() uses the platform default charset, so the hash depends on it for
            // non-ASCII input.
            digest.update(string.getBytes());
            final byte messageDigest[] = digest.digest();

            // Create Hex String
            final StringBuilder hexString = new StringBuilder();
            for (final byte aMessageDigest : messageDigest)
                hexString.append(String.format("%02X", aMessageDigest));
            return hexString.toString().toLowerCase();

        } catch (Exception ignored) {}
        // Any failure, including a null string, yields "".
        return "";
    }

    /**
     * Join strings in a collection
     *
     * @param collection Collection with strings
     * @param delimiter String that will delimit elements
     *
     * @return All elements in a single string
     */
    public static String join(Collection<String> collection, String delimiter) {
        // A null or empty collection gives "", and a single element is returned unchanged. Null
        // elements come out as "null".
        if (collection == null || collection.size() == 0) {
            return "";
        }

        Iterator<String> iterator = collection.iterator();

        String result = iterator.next();

        while (iterator.hasNext()) {
            result = result + delimiter + iterator.next();
        }

        return result;
    }
}
