/*
 * Serves taxon, dataset, list, region and enumeration data from SQLite through content URIs. A
 * static UriMatcher turns each path into a code, and queryReally builds one SQL statement per
 * code; the taxon search joins UNION ALL subqueries and can fill temporary tables with descendants
 * or ancestors, then re-sort hits along the taxonomic tree. Writes reach only dataset-related
 * tables or delete one dataset, each inside a transaction and followed by a change notification. A
 * background startup task opens the database and sets up location sources, and queries arriving
 * before it finishes wait on a semaphore. Location-based dataset and 'here' searches get a
 * position from network, fused or GPS sources in turn, waiting on a second semaphore, and map it
 * to regions by bounding box and shape.
 */
package com.quaratec.bioguide.database;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.enumerated.DatasetTypeEnum;
import com.quaratec.bioguide.enumerated.LanguageEnum;
import com.quaratec.bioguide.enumerated.RelationTypeEnum;
import com.quaratec.bioguide.enumerated.SubjectEnum;
import com.quaratec.bioguide.enumerated.TaxonomicCodeEnum;
import com.quaratec.bioguide.enumerated.TaxonomicKingdomEnum;
import com.quaratec.bioguide.enumerated.TaxonomicSystemEnum;
import com.quaratec.bioguide.enumerated.TraitEnum;
import com.quaratec.bioguide.search.SearchExpression;
import com.quaratec.bioguide.tables.Region;
import com.quaratec.bioguide.tables.RegionRelation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Implements both the platform and the Google LocationListener, so the one onLocationChanged
 * receives fixes from LocationManager and from the fused provider alike. It also takes the Google
 * API client callbacks, so a failed connection can hand the request on to the next location
 * source.
 */
public class BioGuideContentProvider extends ContentProvider implements LocationListener, com.google.android.gms.location.LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String PROVIDER_NAME = "bioguide";
	public static final String CONTENT_URI_ROOT = "content://" + PROVIDER_NAME + "/";
	/**
	 * URI match codes; several serve as case labels in the same switch in queryReally and getType,
	 * and Java rejects duplicate labels, so those must differ. Derived codes add to a base:
	 * Q_DATASET + 11 is 31 and Q_TAXON_BLOB + 12 is 53.
	 */
	private static final int Q_META = 1;
	private static final int Q_BIOGUIDE_INFO = 10;
	private static final int Q_DATASET = 20;
	private static final int Q_DATASET_DESCRIPTION = 21;
	private static final int Q_DATASET_TEXT = 22;
	private static final int Q_DATASET_TEXT_ID = 23;
	private static final int Q_DATASET_ID     = Q_DATASET + 11;
	private static final int Q_DATASET_GROUP  = Q_DATASET + 12;
	private static final int Q_DATASET_SEARCH = Q_DATASET + 13;
	private static final int Q_DATASET_LOCAL  = Q_DATASET + 14;
	private static final int Q_DATASET_RECOMMENDED = Q_DATASET + 15;
	private static final int Q_DATASET_INSTALLED = Q_DATASET + 16;
	private static final int Q_DATASET_INSTALLED_COUNT = Q_DATASET + 17;
	private static final int Q_DATASET_TAXON_ID = Q_DATASET + 18;
	private static final int Q_DATASET_PRIMARY_TAXON_ID = Q_DATASET + 19;
	private static final int Q_SEARCH = 40;
	private static final int Q_TAXON_BLOB = 41;
	private static final int Q_TAXON_ID = 52;
	private static final int Q_TAXON_ONLY_DATASET_ID = 80;
	private static final int Q_TAXON_BLOB_ONLY_DATASET_ID = 81;
	private static final int Q_TAXON_BLOB_ID = Q_TAXON_BLOB + 12;
	private static final int Q_TAXON_CONCEPT_ID = Q_TAXON_BLOB + 13;
	private static final int Q_TAXON_CONCEPT_SYSTEM_ID = Q_TAXON_BLOB + 14;
	private static final int Q_TAXON_NAME_ID = Q_TAXON_BLOB + 15;
	private static final int Q_TAXON_REFERENCE_ID = Q_TAXON_BLOB + 16;
	private static final int Q_TAXON_RELATION_ID = Q_TAXON_BLOB + 17;
	private static final int Q_TAXON_TEXT_ID = Q_TAXON_BLOB + 18;
	private static final int Q_TAXON_TRAIT_ID = Q_TAXON_BLOB + 19;
	private static final int Q_LIST = 91;
	private static final int Q_LIST_ID = 90;
	private static final int Q_LIST_NAME_LIKE = 92;
	private static final int Q_LIST_TAXON_ID = 93;
	private static final int Q_TAXON_LIST_LIST_ID = 94;
	private static final int Q_REGION = 95;
	private static final int Q_REGION_ID = 96;
	private static final int Q_REGION_RELATION = 97;
	private static final int Q_ENUM = 101;
	/**
	 * Bundle key under which addAncestorsToJoin stores the number of search hits; search cursors
	 * copy it into the extra_result_cnt column, or -1 when nothing stored it.
	 */
	public static final String EXTRA_SEARCH_RESULT_COUNT = "cnt";
    public static final String META_KEY_COLUMN = "key";
    public static final String META_VALUE_COLUMN = "value";
    /**
     * The only key Q_META accepts; any other key under meta/ throws NoSuchElementException.
     */
    public static final String META_KEY_DATABASE_CHANGED = "database_changed";
	
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	public static final String TAG = "BioGuideContentProvider";
	
	/**
	 * Shared helper from BioGuideDbHelper.getInstance; every query and write gets its database
	 * from it.
	 */
	private BioGuideDbHelper mDbHelper;
	/**
	 * Starts with zero permits in onCreate; each query started early takes one and blocks until
	 * the startup task releases permits and sets the field to null.
	 */
	private Semaphore mDbReadySemaphore;
	/**
	 * True at start and after each insert, update or delete, false after each Q_SEARCH query;
	 * callers read it through meta/database_changed.
	 */
	private boolean mDatabaseChanged = true;
	
	// Location vars
	private static final long LOCATION_TIME_LIMIT_IN_MILLISECONDS = 10 * 60 * 1000;
	/**
	 * Indexes of the location sources requestLocation tries in order: 0 network provider, 1 fused
	 * Google API, 2 GPS provider. Any higher value means every source was tried.
	 */
	private static final int LOCATION_ATTEMPT_LM_COARSE = 0;
	private static final int LOCATION_ATTEMPT_GS = 1;
	private static final int LOCATION_ATTEMPT_LM_FINE = 2;
	/**
	 * How long recommended and local dataset queries wait for a fix before going on with
	 * locale-based regions alone.
	 */
	private static final int LOCATION_DATASET_TIMEOUT_IN_MILLISECONDS = 200;
	/**
	 * Replaced by each requestLocation that passes its checks, with zero permits; released when a
	 * fix arrives, when a fresh cached fix is reused or when all attempts fail, and taken by
	 * waitForLocation.
	 */
	private Semaphore mLocationSemaphore;
	/**
	 * Advanced by requestLocation each time a source is disabled or not connected; the value
	 * persists between requests.
	 */
	private int currentLocationAttempt = 0;
	/**
	 * Reused while it is under ten minutes old; waitForLocation sets it to null when a timed wait
	 * runs out.
	 */
	private Location mLastLocation;
	/**
	 * Looper of the worker thread that waits for a single update; onLocationChanged and shutdown
	 * quit it so that thread ends.
	 */
	private Looper mLocationLooper;
	private LocationManager mLocationManager = null;
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Both provider flags are read once by the startup task; requestLocation skips a provider
	 * whose flag is false.
	 */
	private boolean mGpsLocationIsEnabled;
	private boolean mNetworkLocationIsEnabled;
	/**
	 * Read only by the startup task when deciding whether to build the Google API client;
	 * onConnectionFailed clears it.
	 */
	private boolean mLocationUseGoogleApi = true;
	
	static {
		// A '#' segment matches a number and '*' any text. A pattern matches a fixed number of
		// segments, so optional trailing search text needs a second pattern, and the enum paths
		// repeat Q_ENUM for one to nine segments after enum.
		uriMatcher.addURI(PROVIDER_NAME, "meta/*", Q_META);
        uriMatcher.addURI(PROVIDER_NAME, "bioguide_info", Q_BIOGUIDE_INFO);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset", Q_DATASET);
		uriMatcher.addURI(PROVIDER_NAME, "dataset_description", Q_DATASET_DESCRIPTION);
		uriMatcher.addURI(PROVIDER_NAME, "dataset_text", Q_DATASET_TEXT);
		uriMatcher.addURI(PROVIDER_NAME, "dataset_text/id/#", Q_DATASET_TEXT_ID);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset/id/#", Q_DATASET_ID);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset/group/#/#/", Q_DATASET_GROUP);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset/group/#/#/*", Q_DATASET_GROUP);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset/*", Q_DATASET_SEARCH);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset_recommended/group/#/", Q_DATASET_RECOMMENDED);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset_recommended/group/#/*", Q_DATASET_RECOMMENDED);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset_local/region/#", Q_DATASET_LOCAL);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset_local/region/#/*", Q_DATASET_LOCAL);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset_installed", Q_DATASET_INSTALLED);
		uriMatcher.addURI(PROVIDER_NAME, "bioguide_dataset_installed_count", Q_DATASET_INSTALLED_COUNT);
		uriMatcher.addURI(PROVIDER_NAME, "dataset/taxon_id/#", Q_DATASET_TAXON_ID);
		uriMatcher.addURI(PROVIDER_NAME, "dataset_primary/taxon_id/#", Q_DATASET_PRIMARY_TAXON_ID);
		uriMatcher.addURI(PROVIDER_NAME, "search/*", Q_SEARCH);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_blob", Q_TAXON_BLOB);
		uriMatcher.addURI(PROVIDER_NAME, "taxon/id/#", Q_TAXON_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_blob/id/#", Q_TAXON_BLOB_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_concept/id/#", Q_TAXON_CONCEPT_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_concept/id/#/taxonomic_system/#", Q_TAXON_CONCEPT_SYSTEM_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_name/id/#", Q_TAXON_NAME_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_reference/id/#", Q_TAXON_REFERENCE_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_relation/id/#", Q_TAXON_RELATION_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_text/id/#", Q_TAXON_TEXT_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_trait/id/#", Q_TAXON_TRAIT_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon/dataset_id/#", Q_TAXON_ONLY_DATASET_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_blob/dataset_id/#", Q_TAXON_BLOB_ONLY_DATASET_ID);
		uriMatcher.addURI(PROVIDER_NAME, "taxon_list/list_id/#", Q_TAXON_LIST_LIST_ID);
		uriMatcher.addURI(PROVIDER_NAME, "list", Q_LIST);
		uriMatcher.addURI(PROVIDER_NAME, "list/name_like/*", Q_LIST_NAME_LIKE);
		uriMatcher.addURI(PROVIDER_NAME, "list/id/#", Q_LIST_ID);
		uriMatcher.addURI(PROVIDER_NAME, "list/taxon_id/#", Q_LIST_TAXON_ID);
		uriMatcher.addURI(PROVIDER_NAME, "region", Q_REGION);
		uriMatcher.addURI(PROVIDER_NAME, "region/id/#", Q_REGION_ID);
		uriMatcher.addURI(PROVIDER_NAME, "region_relation", Q_REGION_RELATION);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*/*/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*/*/*/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*/*/*/*/*/*", Q_ENUM);
		uriMatcher.addURI(PROVIDER_NAME, "enum/*/*/*/*/*/*/*/*/*", Q_ENUM);
	}

	/**
	 * Returns at once; the database opening and location setup run in startupTask, and queries
	 * arriving meanwhile wait on mDbReadySemaphore.
	 */
	@Override
	public boolean onCreate() {
		Log.d(TAG, "onCreate");
		// Created before the task starts, since the task releases permits on it and then sets it
		// to null.
		mDbReadySemaphore = new Semaphore(0);
		mDbHelper = BioGuideDbHelper.getInstance(getContext());
		new startupTask().execute();

        Log.d(TAG, "Android API version is " + String.valueOf(android.os.Build.VERSION.SDK_INT));

		return true;
	}

	/**
	 * Closes the database, stops location updates and quits the worker looper. On API 23 and above
	 * without coarse location permission, the location part is skipped and only an error is
	 * logged.
	 */
	@Override
	public void shutdown() {
        // Close database
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
		// Remove location updates
		Context context = getContext();
		if (context == null) {
			Log.e("BioGuideContentProvider", "Did not get context");
		}
		else {
			if (android.os.Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Log.e("BioGuideContentProvider", "Permission denied");
			}
			else {
				if (mLocationManager != null) {
					mLocationManager.removeUpdates(this);
				}
				if (mGoogleApiClient != null) {
					// Fused updates are removed while the client is still connected, before
					// disconnect.
					LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
					mGoogleApiClient.disconnect();
				}
				// Quitting the looper lets a worker thread still blocked in Looper.loop end.
				if (mLocationLooper != null) mLocationLooper.quit();
			}
		}
		super.shutdown();
	}

	// [ BEGIN GOOGLE API LOCATION HANDLING ]
	// Callbacks of the Google API client and the fused location request
	
	@Override
	public void onConnected(Bundle bundle) {
		Log.d(TAG, "Connected to Google API");
	}
	
	/**
	 * Asks the fused provider for a single low-power update: interval 1000 ms, fastest 100 ms, and
	 * setNumUpdates(1) ends the request after the first fix reaches onLocationChanged. It is
	 * called on the worker thread after Looper.prepare, because this form of
	 * requestLocationUpdates delivers to the calling thread's Looper.
	 */
	public void requestLocationUpdateFromGoogleAPI() {
		LocationRequest locationRequest = new LocationRequest();
		locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		locationRequest.setInterval(1000);  // 1 seconds
		locationRequest.setFastestInterval(100);  // 0.1 seconds
		locationRequest.setNumUpdates(1);
		LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, locationRequest, this);
	}

	@Override
	public void onConnectionSuspended(int cause) {
		Log.d(TAG, "Google API connection suspended");
	}

	/**
	 * Disables the Google API path and retries from the current attempt; with the client not
	 * connected, the fused attempt is skipped and the GPS provider is tried next.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		Log.d(TAG, "Google API connection failed: " + connectionResult.getErrorMessage());
		mLocationUseGoogleApi = false;
		requestLocation();
	}
	
	// [ END GOOGLE API LOCATION HANDLING ]
	
	private void requestLocation() {
		// Finds a position in two steps. If nothing is cached, the last known fix of the source at
		// currentLocationAttempt is read, and a disabled or unconnected source moves the attempt
		// on and recurses. If the result is missing or older than ten minutes, a worker thread
		// asks that source for one update; otherwise the semaphore is released at once. Example:
		// network disabled and client connected, so attempt 0 is skipped and attempt 1 reads the
		// fused last location.
		Log.d(TAG, "Requesting location, current attempt: " + String.valueOf(currentLocationAttempt));
		
		Context context = getContext();
		if (context == null) {
			Log.e("BioGuideContentProvider", "Did not get context");
		}
		else {
			if (android.os.Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				Log.e("BioGuideContentProvider", "Permission denied");
			}
			else {
				// A fresh semaphore per request, so a permit left from an earlier request cannot
				// end this wait.
				mLocationSemaphore = new Semaphore(0);
				// A cached fix skips the last-known lookup and goes straight to the freshness test
				// below.
				if (mLastLocation == null) {
					switch (currentLocationAttempt) {
						case LOCATION_ATTEMPT_LM_COARSE:
							if (mNetworkLocationIsEnabled) {
								mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
							}
							else {
								currentLocationAttempt++;
								requestLocation();
								return;
							}
							break;
						case LOCATION_ATTEMPT_GS:
							if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
								mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
							}
							else {
								if (mGoogleApiClient != null) {
									Log.d(TAG, "Google API client is not connected");
								}
								currentLocationAttempt++;
								requestLocation();
								return;
							}
							break;
						case LOCATION_ATTEMPT_LM_FINE:
							if (mGpsLocationIsEnabled) {
								mLastLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
							}
							else {
								currentLocationAttempt++;
								requestLocation();
								return;
							}
							break;
						// Every source was skipped; releasing lets a waiter return with
						// mLastLocation still null.
						default:
							Log.e(TAG, "Location attempts failed, reached " + String.valueOf(currentLocationAttempt));
							mLocationSemaphore.release();
							return;
					}
				}
				GregorianCalendar now = new GregorianCalendar();
				// getTime is in epoch milliseconds, so a fix taken 11 minutes ago is 660000 ms
				// old, past the 600000 ms limit, and a new update is requested.
				if (mLastLocation == null || mLastLocation.getTime() <= now.getTimeInMillis() - LOCATION_TIME_LIMIT_IN_MILLISECONDS) {
					// requestSingleUpdate with a null Looper and the fused request both deliver on
					// the calling thread's Looper, so a dedicated thread prepares one and blocks
					// in Looper.loop until onLocationChanged or shutdown quits it.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// Checked again inside the thread, since the location calls below run
							// here.
							if (android.os.Build.VERSION.SDK_INT >= 23 && getContext().checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
								Log.e("BioGuideContentProvider", "Permission denied");
							}
							else {
                                Looper.prepare();
                                // Stored so onLocationChanged and shutdown can end this thread's
                                // loop.
                                mLocationLooper = Looper.myLooper();

                                switch (currentLocationAttempt) {
                                    case LOCATION_ATTEMPT_LM_COARSE:
                                        Log.d(TAG, "Requesting location update from network provider");
                                        mLocationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, BioGuideContentProvider.this, null);
                                        break;
                                    case LOCATION_ATTEMPT_GS:
                                        Log.d(TAG, "Requesting location update from Google API");
                                        requestLocationUpdateFromGoogleAPI();
                                        break;
                                    case LOCATION_ATTEMPT_LM_FINE:
                                        Log.d(TAG, "Requesting location update from GPS provider");
                                        mLocationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, BioGuideContentProvider.this, null);
                                        break;
                                }
                                Looper.loop();
                            }
						}
					});
					thread.start();
				}
				else {
					Log.d(TAG, "Using last location: " + String.valueOf(mLastLocation.getLatitude()) + ", " + String.valueOf(mLastLocation.getLongitude()));
					// The cached fix is fresh enough; releasing at once makes waitForLocation
					// return without delay.
					mLocationSemaphore.release();
				}
			}
		}
	}
	
	/**
	 * Waits for the position requested by requestLocation unless the cached fix is under ten
	 * minutes old. A positive timeout waits at most that long and on expiry clears mLastLocation,
	 * so callers see no position; zero or less waits with no limit. A null semaphore means no
	 * request has yet passed the context and permission checks, and the method returns at once. An
	 * interrupt ends the wait silently.
	 */
	private void waitForLocation(int timeoutMilliseconds) {
		if (mLocationSemaphore == null) {
			Log.d(TAG, "Location requests are forbidden");
		}
		else {
			GregorianCalendar now = new GregorianCalendar();
			if (mLastLocation == null || mLastLocation.getTime() <= now.getTimeInMillis() - LOCATION_TIME_LIMIT_IN_MILLISECONDS) {
				try {
					if (timeoutMilliseconds > 0) {
						if (!mLocationSemaphore.tryAcquire(timeoutMilliseconds, TimeUnit.MILLISECONDS)) {
							mLastLocation = null;
							Log.d(TAG, "Waiting for location interrupted");
						}
					}
					else {
						mLocationSemaphore.acquire();
					}
				} catch (InterruptedException e) { }
			}
		}
	}

	/**
	 * Shared by both listener interfaces. A non-null fix is stored and wakes the waiter; a null
	 * one releases nothing, leaving a timed waiter to run out. Quitting the looper ends the worker
	 * thread after its single update.
	 */
	@Override
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		if (mLastLocation != null) {
			mLocationSemaphore.release();
			Log.d(TAG, "Received location: " + String.valueOf(mLastLocation.getLatitude()) + ", " + String.valueOf(mLastLocation.getLongitude()));
		}
		else {
			Log.d(TAG, "Null location received!");
		}
		mLocationLooper.quit();
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.d(TAG, "OnProviderDisabled " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.d(TAG, "onStatusChanged " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.d(TAG, "OnProviderEnabled " + provider);
	}

	/**
	 * Pairs of table and the column holding the taxon id, used by deleteDataset. taxon_relation
	 * appears twice so rows naming the taxon at either end are removed.
	 */
	public static final String[][] TAXON_TABLES_TO_DELETE = {
		{ "taxon",          "id" },
		{ "taxon_blob",     "id" },
		{ "taxon_concept",  "id" },
		{ "taxon_list",     "taxon_id" },
		{ "taxon_name",     "id" },
		{ "taxon_reference","id" },
		{ "taxon_relation", "id1" },
		{ "taxon_relation", "id2" },
		{ "taxon_text",     "id" },
		{ "taxon_trait",    "id" }
	};
	
	/**
	 * Column aliases of the Q_SEARCH select; sortQueryByTaxonomy copies exactly these from row to
	 * row as a.<name>, so they must match the aliases built in queryReally.
	 */
	private static final String[] SEARCH_COLUMNS = {"_id", "id", "score", "taxonomic_rank", "taxonomic_kingdom", "scientific_name", "common_name", "thumbnail", "is_in_custom_dataset", "ancestor_only", "has_children", "relation_type", "taxonomic_system"};

	/**
	 * Rewrites a value as a plain integer so only a parsed number is put into SQL text: " 007 "
	 * becomes "7", while "4a" or an empty string throws NumberFormatException.
	 */
	private static String integerLiteral(String value) {
		return String.valueOf(Long.parseLong(value.trim()));
	}

	/**
	 * Double.parseDouble accepts "NaN" and "Infinity", so those are refused here. "2.50" becomes
	 * "2.5" and "7" becomes "7.0".
	 */
	private static String floatLiteral(String value) {
		double number = Double.parseDouble(value.trim());
		if (Double.isNaN(number) || Double.isInfinite(number)) {
			throw new NumberFormatException("Not a finite number: '" + value + "'");
		}
		return String.valueOf(number);
	}

	/**
	 * Normalizes a comma-separated integer list: "3, 4" becomes "3,4". An empty item as in "3,,4",
	 * or an empty value, throws; a trailing comma is dropped because String.split removes trailing
	 * empty strings.
	 */
	private static String integerListLiteral(String value) {
		StringBuilder list = new StringBuilder();
		for (String item : value.split(",")) {
			if (list.length() > 0) list.append(",");
			list.append(integerLiteral(item));
		}
		return list.toString();
	}

	/**
	 * Fills a temp table with the start id and every id reachable from it through relations of
	 * type 1 from id1 to id2, limited to the given taxonomic system or to the default systems when
	 * none is given.
	 */
	private void createTempDescendantTable(SQLiteDatabase db, String table, String id, String taxonomicSystem) {
		String sql = "DROP TABLE IF EXISTS " + table;
		db.execSQL(sql);
		
		// ON CONFLICT IGNORE makes re-inserted ids no-ops, so a pass that finds nothing new
		// reports 0 changes and the loop below ends, even when relations form a cycle.
		sql = "CREATE TEMP TABLE " + table + " ( id INT, UNIQUE(id) ON CONFLICT IGNORE );";
		db.execSQL(sql);
		
		// Temp tables exist only in the connection that created them, so the
		// queries below are enclosed in one transaction to run on the same connection.
		db.beginTransactionNonExclusive();
		try {
			sql = "INSERT INTO " + table + " VALUES (?)";
			db.execSQL(sql, new Object[] { id });
			sql = " INSERT INTO " + table + "\n" + 
                    " SELECT id2 AS id \n" + 
                    " FROM taxon_relation \n" +
                    " WHERE id1 IN (SELECT id FROM " + table + ") \n" + 
                    " AND relation_type = 1";
			if (taxonomicSystem != null) {
				sql += "\n AND taxonomic_system = " + integerLiteral(taxonomicSystem);
			}
			else {
				sql += "\n AND taxonomic_system IN " + TaxonomicSystemEnum.getDefaultTaxonomicSystems(getContext());
			}
			
			SQLiteStatement statement = db.compileStatement(sql);
			int changes = -1;
			// Each pass adds the targets of all ids present so far. Example: start 5 with targets
			// 6 and 7, and 8 under 6: pass one adds 6 and 7, pass two adds 8, pass three adds
			// nothing and stops.
			while (changes != 0) {
				changes = statement.executeUpdateDelete();
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Reorders search results along the taxonomic tree. searchJoin is the full search select
	 * without its leading SELECT keyword; its rows seed a temp table, and each pass adds a copy of
	 * every row one ancestor higher through type-91 relations, prefixing that ancestor to the
	 * ancestors string. The final select keeps each taxon's deepest row and orders by that string,
	 * so a taxon follows its ancestors and siblings stay together.
	 */
	private Cursor sortQueryByTaxonomy(SQLiteDatabase db, String searchJoin, String[] searchJoinArgs, String taxonomicSystem, Bundle extras) {
		Log.d(TAG, "Starting taxonomic sort");
		
		// Create temp table
		String tableName = "temp_search_taxonomy_sort";
		String schemaName = "temp";
		String tableNameFull = schemaName + "." + tableName;
		// Both names are dropped and failures ignored, since the table usually does not exist yet.
		try {
			db.execSQL("DROP TABLE " + tableName);
			db.execSQL("DROP TABLE " + tableNameFull);
		} catch(SQLiteException ignored) {}
		
		// The <ancestors> column holds the chain of ancestor ids, each prefixed with 'a'
		// and offset to a fixed width, so that sorting by it follows the taxonomic tree.
		String repeatedFields = "";
		// Builds "a._id, a.id, a.score, ..." over all thirteen search columns, used both to copy
		// rows and to group them.
		for (String field : SEARCH_COLUMNS) {
			if (repeatedFields.length() > 0) repeatedFields += ", ";
			repeatedFields += "a." + field;
		}
		// Save the search results to a temporary table
		String sql = "CREATE TEMP TABLE " + tableNameFull + " AS " +
				"SELECT " +
					"'a' || CAST(100000000 + t.id AS TEXT) AS ancestors, " + 
					"t.id AS ancestor_id, " + 
					searchJoin;
		// The bound arguments belong to the embedded search select.
		db.execSQL(sql, searchJoinArgs);
		try {
			// Index on (depth, id) serves the per-depth pass and the final NOT EXISTS lookup;
			// failing to create it is only logged.
			sql = "CREATE INDEX " + tableNameFull + "_ix0 ON " + tableName + " (depth, id);";
			db.execSQL(sql);
		} catch (SQLiteException e) {
			Log.e(TAG, "Ignoring SQLite exception" + e.toString());
		}
		
		// Add the ancestors of all taxa in the table level by level, building the ancestors string
		db.beginTransactionNonExclusive();
		try {
			int depth = 0;
			// The search select gives depth -1; seed rows are set to 0 so the first pass can
			// select them.
			db.execSQL("UPDATE " + tableNameFull + " SET depth = 0;");
			// For every row at the bound depth, one row per type-91 relation from its ancestor_id:
			// the new ancestor goes in front, depth grows by one, and parent_id takes the first
			// ancestor found and keeps it afterwards.
			sql = "INSERT INTO " + tableNameFull + " " +  
					"SELECT CAST('a' || (100000000 + r.id2) || a.ancestors AS TEXT) AS ancestors, " +
						"r.id2 AS ancestor_id, " + 
						repeatedFields + ", " + 
						"\n a.depth + 1 AS depth, \n " +
						"CASE WHEN a.parent_id = 0 THEN r.id2 ELSE a.parent_id END AS parent_id " + 
					"\n FROM taxon_relation r, " + tableNameFull + " a " + 
					"\n WHERE a.depth = ? " + 
					"\n AND r.id1 = a.ancestor_id " + 
					"\n AND r.relation_type = 91";
			if (taxonomicSystem != null) {
				sql += "\n AND r.taxonomic_system = " + integerLiteral(taxonomicSystem);
			}
			else {
				sql += "\n AND r.taxonomic_system IN " + TaxonomicSystemEnum.getDefaultTaxonomicSystems(getContext());
			}
			// Grouping by the copied columns yields at most one new row per distinct copied row,
			// even when an ancestor has several qualifying relations.
			sql += "\n GROUP BY " + repeatedFields;
			
			SQLiteStatement statement = db.compileStatement(sql);
			int changes = -1;
			// Example for taxon 42 under 7 under 3: depth 0 holds 'a100000042'; pass one adds
			// 'a100000007a100000042' with parent_id 7; pass two adds
			// 'a100000003a100000007a100000042' keeping parent_id 7; pass three adds nothing. Depth
			// 100 caps the loop.
			while (changes != 0) {
				statement.bindLong(1, depth);
				changes = statement.executeUpdateDelete();
				Log.d(TAG, "Depth = " + String.valueOf(depth) + ", changes = " + String.valueOf(changes));
				depth++;
				if (depth > 100) {
					Log.e(TAG, "Reached depth " + 100 + ", breaking the cycle");
					break;
				}
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		int cnt = extras.getInt(EXTRA_SEARCH_RESULT_COUNT, -1);
		// Keeps, per id, the row with no deeper copy, that is the full chain. Adding 100000000
		// keeps ids below 900000000 at nine digits, so string order matches numeric order and an
		// ancestor's own chain, a prefix of its descendants', sorts before them.
		sql = "SELECT " + String.valueOf(cnt) + " AS extra_result_cnt, " + repeatedFields + ", a.depth, a.parent_id FROM " + tableNameFull + " a " + 
				"WHERE NOT EXISTS ( SELECT 1 FROM " + tableNameFull + " b WHERE a.id = b.id AND b.depth > a.depth ) " +
				"ORDER BY ancestors";

		return db.rawQuery(sql, new String[] {});
	}

	/**
	 * Returns the matching regions plus their parent regions, or null when no location could be
	 * had. A nonzero localRegionId selects that one region; zero requests the device position,
	 * waits up to the given time, and keeps regions whose bounding box holds the point and whose
	 * shape contains it. An empty list means nothing matched.
	 */
	private List<String> getLocalRegionIds(SQLiteDatabase db, int localRegionId, int waitForLocationMilliseconds) {
		List<String> regionIds;
		Cursor c;
		Region.GeoPoint location = null;
		if (localRegionId != 0) {
			String[] args = new String[] {
				String.valueOf(localRegionId)
			};
			c = db.rawQuery("SELECT r.* FROM region r WHERE id = ?", args);
		}
		else {
			requestLocation();
			waitForLocation(waitForLocationMilliseconds);
			if (mLastLocation == null) {
				Log.e(TAG, "No location data available.");
				return null;
			}
			else {
				double longitude = mLastLocation.getLongitude();
				double latitude = mLastLocation.getLatitude();
				// Longitude in 0..360 for regions stored that way: -10 becomes 350, while 20 stays
				// 20.
				double longitude360 = longitude > 0 ? longitude : longitude + 360;
				Log.d(TAG, "Using location: " + String.valueOf(latitude) + ", " + String.valueOf(longitude));
				// The first placeholder is latitude; the longitude test uses the plain value or
				// the 0..360 value according to each region's longitude_add_360 flag.
				String sql = "\n SELECT r.* FROM region r \n" + 
						" WHERE ? BETWEEN r.min_latitude AND r.max_latitude \n" + 
						" AND ((? BETWEEN r.min_longitude AND r.max_longitude AND r.longitude_add_360 = 0) \n" +
						"   OR (? BETWEEN r.min_longitude AND r.max_longitude AND r.longitude_add_360 = 1)); ";
				String[] args = new String[] {
					String.valueOf(latitude), 
					String.valueOf(longitude), 
					String.valueOf(longitude360)
				};
				c = db.rawQuery(sql, args);
				location = new Region.GeoPoint(latitude, longitude);
			}
		}
		regionIds = new ArrayList<>();
		if (c.moveToFirst()) {
			do {
				Region r = Region.fromCursor(c);
				// Only the location path tests shapes. A region whose shape cannot be decoded is
				// kept on its bounding box alone.
				if (location != null) {
					Region.GeoShape shape = r.decodeShape();
					if (shape == null) {
						Log.d(TAG, "Unknown shape of region " + r.name);
					}
					else if (!shape.isInside(location)) {
						Log.d(TAG, "Outside of region " + r.name);
						continue;
					}
					else {
						Log.d(TAG, "Inside of region " + r.name);
					}
				}
				// Parent region ids are added before the region's own id, so dataset filters also
				// match the enclosing regions.
				Collection<RegionRelation> relations = RegionRelation.findById1TypeCached(getContext(), r.id, RelationTypeEnum.PARENT_REGION);
				if (relations != null) {
					for (RegionRelation rr : relations) {
						regionIds.add(String.valueOf(rr.id2));
						Log.d(TAG, "Adding parent region id " + rr.id2);
					}
				}
				regionIds.add(String.valueOf(r.id));

			} while (c.moveToNext());
		}
		c.close();
		
		return regionIds;
	}
	
	/**
	 * Clears both lists, then fills regionIds with regions whose two-letter code equals the SIM or
	 * network country, or whose name contains the locale's English country name, and
	 * parentRegionIds with their parents. Returns false, leaving the lists untouched, only when
	 * there is no context.
	 */
	private boolean getLocalRegionIdsByLocale(SQLiteDatabase db, List<String > regionIds, List<String> parentRegionIds) {
		Context context = getContext();
		if (context == null) return false;
		
		// The always-false seed lets each found country append an OR term; with none found the
		// query returns no rows.
		String where = "SELECT r.* FROM region r WHERE 0 != 0 ";
		ArrayList<String> args = new ArrayList<String>();
		
		TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String SIMCountry = telManager.getSimCountryIso();
		if (SIMCountry != null && !SIMCountry.equals("")) {
			Log.d(TAG, "SIM country is " + SIMCountry);
			args.add(SIMCountry.toUpperCase());
			where += " OR r.iso_2char = ? ";
		}
		String networkCountry = telManager.getNetworkCountryIso();
		if (networkCountry != null && !networkCountry.equals("")) {
			Log.d(TAG, "Network country is " + networkCountry);
			args.add(networkCountry.toUpperCase());
			where += " OR r.iso_2char = ? ";
		}
		// The display country in English is matched with wildcards, so locale country France gives
		// LIKE '%France%'.
		String localeCountryName = context.getResources().getConfiguration().locale.getDisplayCountry(Locale.ENGLISH);
		if (localeCountryName != null && !localeCountryName.equals("")) {
			Log.d(TAG, "Locale country is " + localeCountryName);
			args.add("%" + localeCountryName + "%");
			where += " OR r.name LIKE ? ";
		}
		
		String[] argArr = new String[args.size()];
		args.toArray(argArr);
		Cursor c = db.rawQuery(where, argArr);
		
		regionIds.clear();
		parentRegionIds.clear();
		if (c.moveToFirst()) {
			do {
				Region r = Region.fromCursor(c);
				regionIds.add(String.valueOf(r.id));
				Log.d(TAG, "Country matches region " + r.name);

				Collection<RegionRelation> relations = RegionRelation.findById1TypeCached(getContext(), r.id, RelationTypeEnum.PARENT_REGION);
				if (relations != null) {
					for (RegionRelation rr : relations) {
						parentRegionIds.add(String.valueOf(rr.id2));
						Log.d(TAG, "Adding parent region id " + rr.id2);
					}
				}
			} while (c.moveToNext());
		}
		c.close();
		
		return true;
	}
	
	/**
	 * Builds an INNER JOIN on a derived table named search holding id, score and cnt for each
	 * matching taxon. Each search key except those handled in queryReally adds one subquery that
	 * yields at most one row per id with cnt 1; the subqueries are joined with UNION ALL, summed
	 * per id, and only ids whose count equals the number of subqueries are kept, so all criteria
	 * must hold. Placeholder values go to args in the order their ? appear.
	 */
	private String createSearchJoin(SQLiteDatabase db, SearchExpression se, List<String> args) {
		String joinSql = "";
		int argIndex = 0;
		String preferredLangStr = LanguageEnum.getPreferredLanguagesStr(getContext());
		for (Map.Entry<String, String> entry : se.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			// Empty values neither add a subquery nor raise the required count.
			if (value.equals("")) continue;
			switch (key) {
				// These keys are handled by queryReally or another key, not by a subquery here.
				case "id":
				case "search_title":
				case "related_to":
				case "sort":
				case "taxonomic_system":
					// no need for db search here, do nothing
					break;
				default:
					// argIndex counts the subqueries and becomes the required cnt in the final
					// join.
					if (argIndex > 0) {
						joinSql += "\n   UNION ALL ";
					}
					argIndex++;
					// Key format is trait<group>,<key>[,<subject>]: key "trait3,5,2" gives group
					// 3, key 5, subject 2. A missing key part throws
					// ArrayIndexOutOfBoundsException and a non-number part NumberFormatException.
					if (key.startsWith("trait")) {
						// Trait search
						String traitString = key.substring("trait".length());
						String[] traitBits = traitString.split(",");
						int trait_group = Integer.valueOf(traitBits[0]);
						int trait_key = Integer.valueOf(traitBits[1]);
						int trait_subject = 0;
						if (traitBits.length > 2) trait_subject = Integer.valueOf(traitBits[2]);
						TraitEnum te = TraitEnum.findByIdCached(getContext(), trait_group, trait_key);
						String traitSql = "";
						if (te != null) {
							// Float traits store a range [float_a, float_b]. "1.5to10" keeps
							// ranges that overlap the query range: float_b >= 1.5 and float_a <=
							// 10.0; a value without "to", such as "4", keeps ranges holding it.
							// With "to" at the start the lower bound is left out.
							switch (te.dataType) {
								case TraitEnum.DATA_TYPE_FLOAT:
									if (value.contains("to")) {
										int poz = value.indexOf("to");
										if (poz > 0) {
											traitSql += "\n     AND trait_value_float_b >= " + floatLiteral(value.substring(0, poz));
										}
										if (poz < value.length() - 1 - 2) {
											traitSql += "\n     AND trait_value_float_a <= " + floatLiteral(value.substring(poz + 2));
										}
									} else {
										traitSql += "\n     AND " + floatLiteral(value) + " BETWEEN trait_value_float_a AND trait_value_float_b ";
									}
									break;
								default:
									// Other data types match any of the listed integer values, for
									// example "1,4" gives IN (1,4).
									traitSql += "\n     AND trait_value_int IN (" + integerListLiteral(value) + ") ";
									break;
							}
						} else {
							// Without an enum entry for the trait, the value is taken as a single
							// integer.
							traitSql = "\n     AND trait_value_int = " + integerLiteral(value) + " ";
						}
						joinSql += "\n     SELECT id AS id, SUM(score) AS score, 1 AS cnt" +
										 " \n     FROM taxon_trait" +
										 " \n     WHERE trait_group = " + trait_group + 
										 " \n     AND trait_key = " + trait_key + " " + traitSql;
						// Both filters can apply: subject 0 only adds IN (0, 2), while a positive
						// subject adds its own equality, narrowing the IN list to that subject.
						if (trait_subject == SubjectEnum.UNSPECIFIED || trait_subject == SubjectEnum.INDIVIDUAL) {
							joinSql += "\n     AND trait_subject IN (0, 2) ";
						}
						if (trait_subject > 0) {
							joinSql += "\n     AND trait_subject = " + trait_subject + " ";
						}
						joinSql += "\n     GROUP BY id ";
					}
					else {
						switch (key) {
							case "quick_search":
							case "text":
								// Score per taxon sums, over its matching names, score times (30 /
								// name length, plus 2 for type 3, plus 3 when preferred, plus 5 on
								// a prefix match). Example: preferred type-3 name "Oak" found by
								// "Oak" gives 10 + 2 + 3 + 5 = 20 times its score. Names of type 1
								// match in any language, type 3 only in preferred languages.
								joinSql += "\n     SELECT id AS id, \n" +
										"           SUM(score * (30.0 / LENGTH(name) \n" +
										"                        + CASE WHEN type = 3 THEN 2 ELSE 0 END \n" +
										"                        + 3 * preferred \n" +
										"                        + CASE WHEN name like ? THEN 5 ELSE 0 END)) AS score, \n" +
										"           1 AS cnt \n" +
										"     FROM taxon_name \n" +
										"     WHERE (type = 1 OR (type = 3 AND language IN (" + preferredLangStr + "))) \n" +
										"     AND name LIKE ? \n" +
										"     GROUP BY id ";
								// Added in placeholder order: the prefix pattern for the CASE,
								// then the contains pattern for the WHERE.
								args.add(value + '%');
								args.add('%' + value + '%');
								break;
							case "fulltext":
								joinSql += "\n     SELECT id AS id, COUNT(1) AS score, 1 AS cnt \n" +
										"     FROM taxon_text \n" +
										"     WHERE content LIKE ? \n" +
										"     GROUP BY id ";
								args.add('%' + value + '%');
								break;
							case "list":
								joinSql += "\n     SELECT taxon_id AS id, COUNT(1) AS score, 1 AS cnt \n" +
										"     FROM taxon_list \n" +
										"     WHERE list_id = ? \n" +
										"     GROUP BY taxon_id ";
								args.add(value);
								break;
							case "rank":
								joinSql += "\n     SELECT id AS id, COUNT(1) AS score, 1 AS cnt \n" +
										"     FROM taxon_concept \n" +
										"     WHERE taxonomic_rank IN (" + integerListLiteral(value) + ") \n" +
										"     GROUP BY id ";
								break;
							case "datasets":
								joinSql += "\n     SELECT id AS id, 1 AS score, 1 AS cnt \n" +
										"     FROM taxon_dataset \n" +
										"     WHERE dataset IN (" + integerListLiteral(value) + ") \n" +
										"     GROUP BY id ";
								break;
							case "only_dataset_primary":
								// Value "1" keeps taxa that are primary in some dataset; any other
								// value adds every taxon with score 0, so this criterion then
								// matches all.
								if (value.equals("1")) {
									joinSql += "\n     SELECT id AS id, 1 AS score, 1 AS cnt \n" +
											"     FROM taxon_dataset \n" +
											"     WHERE is_primary = 1 \n" +
											"     GROUP BY id ";
								} else {
									joinSql += "\n     SELECT id AS id, 0 AS score, 1 AS cnt " +
											"FROM taxon ";
								}
								break;
							case "here":
								// Passing 0 as wait time makes waitForLocation wait with no limit
								// for a fix.
								List<String > regionIds = getLocalRegionIds(db, 0, 0);
								if (regionIds == null || regionIds.size() == 0) {
									// A single row for id 0 with count 0 stands in for the region
									// subquery when no region was found.
									joinSql += "\n     SELECT 0 AS id, 0 AS score, 0 AS cnt ";
									Log.d(TAG, "No local regions found, ignoring.");
								} else {
									String regionIdsStr = TextUtils.join(",", regionIds);
									Log.d(TAG, "Found regions: " + regionIdsStr);
									joinSql += "\n     SELECT tl.taxon_id AS id, COUNT(1) AS score, 1 AS cnt \n" +
											"     FROM taxon_list tl, list_region lr \n" +
											"     WHERE tl.list_id = lr.list_id AND lr.region_id IN (" + regionIdsStr + ") \n" +
											"     GROUP BY tl.taxon_id ";
								}
								break;
							case "descendant_of":
								String taxonomicSystem = null;
								if (se.containsKey("taxonomic_system")) {
									taxonomicSystem = se.get("taxonomic_system");
								}
								// The temp table lives only on the connection that created it; the
								// outer query runs on the same database object.
								createTempDescendantTable(db, "temp.temp_taxon_descendant", value, taxonomicSystem);
								joinSql += "\n     SELECT id AS id, 1 AS score, 1 AS cnt " +
										"\n    FROM temp.temp_taxon_descendant ";
								break;
							case "direct_descendant_of":
								// Direct targets only: one level of type-1 relations from the
								// given id, bound as a placeholder.
								joinSql += "\n     SELECT id2 AS id, 1 AS score, 1 AS cnt \n" + 
										"     FROM taxon_relation \n" + 
										"     WHERE id1 = ? \n" + 
										"     AND relation_type = 1";
								if (se.containsKey("taxonomic_system")) {
									joinSql += "\n     AND taxonomic_system = " + integerLiteral(se.get("taxonomic_system"));
								}
								else {
									joinSql += "\n     AND taxonomic_system IN " + TaxonomicSystemEnum.getDefaultTaxonomicSystems(getContext());
								}
								joinSql += "\n     GROUP BY id2 ";
								args.add(value);
								break;
							case "has_audio":
								joinSql += "\n     SELECT id AS id, COUNT(1) AS score, 1 AS cnt \n" + 
										"     FROM taxon_blob \n" + 
										"     WHERE formal_type = 2\n" +
										"     GROUP BY id ";
								break;
							case "has_image":
								joinSql += "\n     SELECT id AS id, COUNT(1) AS score, 1 AS cnt \n" +
										"     FROM taxon_blob \n" +
										"     WHERE formal_type = 1\n" +
										"     GROUP BY id ";
								break;
							default:
								// Any key not listed above aborts the whole search.
								throw new IllegalArgumentException("Unknown search parameter: '" + key + "' = '" + "'.");
						}
					}
			}
		}
		// With no database criterion every taxon passes with count 0 against a required count of
		// 0.
		if (argIndex == 0) {
			// none of the search parameters was a database query
			joinSql += "\n     SELECT id AS id, 0 AS score, 0 AS cnt FROM taxon ";
		}
		
		// Example with keys text and has_image: argIndex is 2, so a taxon found by both has cnt 2
		// and stays, while one found only by text has cnt 1 and is dropped.
		String join = 
				"\n INNER JOIN ( \n" +
				"   SELECT id AS id, SUM(score) AS score, SUM(cnt) AS cnt \n" + 
				"   FROM ( ";
		join += joinSql + "\n";
		join += "   ) GROUP BY id ) search \n" +
				"   ON search.id = t.id \n" +
				"   AND search.cnt = " + String.valueOf(argIndex);
		
		return join;
	}

	/**
	 * Stores the search hits with depth 0 in a temp table, records their count in extras, then
	 * adds ancestors through type-91 relations one level per pass, optionally only ancestors in
	 * the given datasets. Returns a join giving each taxon its best score, ancestor_only as its
	 * smallest depth and has_children as its largest, so a plain hit has 0 and 0. The returned
	 * join has no placeholders, since args were bound when the table was filled.
	 */
	private String addAncestorsToJoin(SQLiteDatabase db, String searchJoin, List<String> args, String taxonomicSystem, String restrictToDatasets, Bundle extras) {
		Log.d(TAG, "Adding all ancestors of the search results");
		
		// Creates a temp table <tableName> containing the taxon ids of the search results and all their higher ranking ancestors
		
		// Create temp table
		String tableName = "temp_search_ancestors";
		String schemaName = "temp";
		String tableNameFull = schemaName + "." + tableName;
		try {
			db.execSQL("DROP TABLE " + tableNameFull);
		} catch(SQLiteException ignored) {}
		
		// Add search results
		String[] argArr = new String[args.size()];
		args.toArray(argArr);
		// The search join refers to t.id, so it follows FROM taxon t.
		String sql = "CREATE TEMP TABLE " + tableNameFull + " AS SELECT search.id, search.score, 0 AS depth FROM taxon t " + searchJoin;
		db.execSQL(sql, argArr);
		try {
			sql = "CREATE INDEX " + tableNameFull + "_ix0 ON " + tableName + " (id, depth);";
			db.execSQL(sql);
			Log.d(TAG, "Created index on " + tableNameFull);
		} catch (SQLiteException e) {
			Log.e(TAG, "Ignoring SQLite exception" + e.toString());
		}
		
		// Check result count
		Cursor cursor = null;
		argArr = new String[0];
		sql = "SELECT COUNT(1) AS cnt FROM " + tableNameFull;
		// If the temp table cannot be read, the same rows are written to a table of that name
		// outside the temp schema and used from then on.
		try {
			cursor = db.rawQuery(sql, argArr);
		} catch (SQLiteException e) {
			// The temp table may disappear, in that case a table in the regular tablespace is used instead
			Log.e(TAG, "Temp table " + tableNameFull + " disappeared! Will try to use a persistent tablespace.");
			tableNameFull = tableName;
			sql = "CREATE TABLE " + tableNameFull + " AS SELECT search.id, search.score, 0 AS depth FROM taxon t " + searchJoin;
			db.execSQL(sql, args.toArray());
			try {
				sql = "CREATE INDEX " + tableNameFull + "_ix0 ON " + tableName + " (id, depth);";
				db.execSQL(sql);
				Log.d(TAG, "Created index on " + tableNameFull);
			} catch (SQLiteException e2) {
				Log.e(TAG, "Ignoring SQLite exception" + e2.toString());
			}
			sql = "SELECT COUNT(1) AS cnt FROM " + tableNameFull;
			cursor = db.rawQuery(sql, argArr);
		}
		// The hit count is taken before ancestors are added, so it counts search results only.
		if (cursor.moveToFirst()) {
			int cnt = cursor.getInt(cursor.getColumnIndexOrThrow("cnt"));
			if (extras != null) {
				extras.putInt(EXTRA_SEARCH_RESULT_COUNT, cnt);
			}
			cursor.close();
		}
		
		// Add the ancestors level by level: every pass inserts the parents of the taxa up to the
		// current depth that are not in the table as ancestors yet, until no new rows are added.
		int depth = 0;
		db.beginTransactionNonExclusive();
		try {
			// Both placeholders get the current depth: new rows get depth + 1, and rows up to that
			// depth are expanded.
			sql = "INSERT INTO " + tableNameFull + "\n" + 
					" SELECT r.id2 AS id, MAX(a.score) AS score, ? + 1 AS depth \n" + 
					" FROM taxon_relation r, " + tableNameFull + " a";
			if (restrictToDatasets != null) {
				sql += ", taxon_dataset td ";
			}
			sql += "\n"+
					" WHERE a.depth <= ? \n" + 
					" AND r.id1 = a.id \n" + 
					" AND r.relation_type = 91\n" + 
					" AND NOT EXISTS ( SELECT 1 FROM " + tableNameFull + " b WHERE b.id = r.id2 AND b.depth > 0 ) ";
			if (restrictToDatasets != null) {
				sql += "\n AND td.id = r.id2 AND td.dataset IN (" + integerListLiteral(restrictToDatasets) + ")";
			}
			if (taxonomicSystem != null) {
				sql += "\n AND r.taxonomic_system = " + integerLiteral(taxonomicSystem);
			}
			else {
				sql += "\n AND r.taxonomic_system IN " + TaxonomicSystemEnum.getDefaultTaxonomicSystems(getContext());
			}
			sql += "\n GROUP BY r.id2 ";
			
			SQLiteStatement statement = db.compileStatement(sql);
			int changes = -1;
			while (changes != 0) {
				statement.bindLong(1, depth);
				statement.bindLong(2, depth);
				changes = statement.executeUpdateDelete();
				Log.d(TAG, "Depth = " + String.valueOf(depth) + ", changes = " + String.valueOf(changes));
				depth++;
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		
		// Example: hit 42 under 7 under 3 gives 42 with 0 and 0, 7 with 1 and 1, 3 with 2 and 2;
		// if 7 was also a hit, its rows at depths 0 and 1 give ancestor_only 0 and has_children 1.
		return " INNER JOIN ( SELECT id, MAX(score) AS score, MIN(depth) AS ancestor_only, MAX(depth) AS has_children FROM " + tableNameFull + " GROUP BY id ) search ON search.id = t.id ";
	}
	
	/**
	 * Runs queryReally and logs its row count; a null result, as for an enum URI without a table,
	 * is logged as empty.
	 */
	@Override
	public Cursor query(@NonNull Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

        Cursor result = queryReally(uri, projection, selection, selectionArgs, sortOrder);
        if (result == null) {
            Log.d(TAG, "Query: " + uri.toString() + ": empty");
        }
        else {
            Log.d(TAG, "Query: " + uri.toString() + ": " + String.valueOf(result.getCount()) + " rows");
        }
        return result;
    }

    /**
     * Builds the dataset select with name, description and lead taken from the first, second and
     * third preferred language in order, then from any language, where MAX picks per column. A
     * dataset with no description in any language gets null for all three.
     */
    @NonNull
    private String getComplexDatasetQuery() {
        int[] preferredLangs = LanguageEnum.getPreferredLanguagesInt(getContext());
		// query dataset joining description table
		String query = " SELECT bd.*, \n" +
				" COALESCE(dd1.name, dd2.name, dd3.name, dd4.name) AS name, \n" +
				" COALESCE(dd1.description, dd2.description, dd3.description, dd4.description) AS description, \n" +
				" COALESCE(dd1.lead, dd2.lead, dd3.lead, dd4.lead) AS lead \n" +
				" FROM base.bioguide_dataset bd ";
		query += "\n LEFT JOIN ( \n" + 
				"     SELECT id, name, description, lead \n" +
				"     FROM base.dataset_description \n" + 
				"     WHERE lang = " + String.valueOf(preferredLangs[0]) + "\n" +
				"   ) dd1 \n" +
				"   ON dd1.id = bd.id ";
		query += "\n LEFT JOIN ( \n" +
				"     SELECT id, name, description, lead \n" +
				"     FROM base.dataset_description \n" + 
				"     WHERE lang = " + String.valueOf(preferredLangs[1]) + "\n" +
				"   ) dd2 \n" +
				"   ON dd2.id = bd.id ";
        query += "\n LEFT JOIN ( \n" +
                "     SELECT id, name, description, lead \n" +
                "     FROM base.dataset_description \n" +
                "     WHERE lang = " + String.valueOf(preferredLangs[2]) + "\n" +
                "   ) dd3 \n" +
                "   ON dd3.id = bd.id ";
		query += "\n LEFT JOIN ( \n" + 
				"     SELECT id, MAX(name) AS name, MAX(description) AS description, MAX(lead) AS lead \n" +
				"     FROM base.dataset_description \n" + 
				"     GROUP BY id \n" +
				"   ) dd4 \n" +
				"   ON dd4.id = bd.id ";
        return query;
    }
    
    /**
     * Resolves the URI to a match code, optionally sleeps, waits for startup, then builds the SQL
     * for that code. Table names taken from the first path segment are literal in every registered
     * pattern, so only those tables reach the SQL. Unknown codes throw IllegalArgumentException.
     */
    public Cursor queryReally(@NonNull Uri uri,
											  String[] projection,
											  String selection,
											  String[] selectionArgs,
											  String sortOrder) {

		int uriType = uriMatcher.match(uri);
		List<String > pathSegments = uri.getPathSegments();
		
		SQLiteDatabase db;
		Cursor cursor;
		String sql;
		String[] args;
		String table;
		
		// Require delay?
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		// A user preference adds a fixed delay from resources before every query.
		boolean slowOnPurpose = sharedPref.getBoolean("pref_ui_slow", false);

		if (slowOnPurpose) {
			Context context = getContext();
			if (context == null) {
				Log.e("BioGuideContentProvider", "Did not get context");
			}
			else {
				try {
					Thread.sleep(context.getResources().getInteger(R.integer.delay_when_slow_like_hell));
				} catch (InterruptedException e) {}
			}
		}
		// Read into a local because the startup task sets the field to null; a null here means
		// startup has finished and no wait is needed.
		Semaphore dbReadySemaphore = mDbReadySemaphore;
		if (dbReadySemaphore != null) {
			try {
				Log.d(TAG, "Query: " + uri.toString() + ": must wait for DB to initialize");
				dbReadySemaphore.acquire();
				Log.d(TAG, "Query: " + uri.toString() + ": DB initialized");
			} catch (InterruptedException ignored) {}
		}
		
        db = mDbHelper.getWritableDatabase();
        
		switch (uriType) {
			case Q_META:
				// Segment 1 of meta/<key>.
				String key = pathSegments.get(1);
				if(!key.equals(META_KEY_DATABASE_CHANGED)) {
					throw new NoSuchElementException("Undefined BioGuideContentProvider Meta key: " + key);
				}
                String value;
                if(mDatabaseChanged) {
                    value = "true";
                } else {
                    value = "false";
                }
				MatrixCursor matrixCursor = new MatrixCursor(new String[] {META_KEY_COLUMN, META_VALUE_COLUMN}, 1);
				matrixCursor.addRow(new String[] {key, value});
				cursor = matrixCursor;
				break;
			case Q_BIOGUIDE_INFO:
				sql = "SELECT rowid as _id, * FROM bioguide_info";
				args = new String[0];
				cursor = db.rawQuery(sql, args);
				break;
			case Q_DATASET:
			case Q_DATASET_ID:
			case Q_DATASET_GROUP:
			case Q_DATASET_SEARCH:
			case Q_DATASET_RECOMMENDED:
			case Q_DATASET_LOCAL:
			case Q_DATASET_INSTALLED:
				int local_region_id = 0;
				List<String > localRegionNeighbourIds = null;
				List<String > localRegionParentIds = null;

				// For local datasets the region id from the path is expanded with its parents; an
				// empty result falls back to the location-based search below.
				if (uriType == Q_DATASET_LOCAL) {
					local_region_id = Integer.valueOf(pathSegments.get(2));
					localRegionNeighbourIds = getLocalRegionIds(db, local_region_id, 0);
					if (localRegionNeighbourIds == null || localRegionNeighbourIds.size() == 0) {
						Log.d(TAG, "No local regions found, will try 'recommended' search.");
					}
				}
				int wait_time = 0;
				// Recommended datasets, and local ones without regions, gather regions from the
				// device position, waiting up to 200 ms, plus regions matching the SIM, network or
				// locale country.
				if (uriType == Q_DATASET_RECOMMENDED || (uriType == Q_DATASET_LOCAL && (localRegionNeighbourIds == null || localRegionNeighbourIds.size() == 0))) {
					wait_time = LOCATION_DATASET_TIMEOUT_IN_MILLISECONDS;
					localRegionNeighbourIds = getLocalRegionIds(db, 0, wait_time);

					// Add the regions matching the SIM, network and locale country, and collect their parent regions
					List<String > localRegionLocaleIds = new ArrayList<String>();
					localRegionParentIds = new ArrayList<String>();
					
					// Locale regions are appended to the location regions; parent regions of the
					// locale matches go to a separate list used for a lower rank.
					if (getLocalRegionIdsByLocale(db, localRegionLocaleIds, localRegionParentIds)) {
						if (localRegionNeighbourIds != null) {
							localRegionNeighbourIds.addAll(localRegionLocaleIds);
						}
						else {
							localRegionNeighbourIds = localRegionLocaleIds;
						}
					}
					
					if (localRegionNeighbourIds == null || localRegionNeighbourIds.size() == 0) {
						Log.d(TAG, "No local regions found, ignoring.");
						localRegionNeighbourIds = null;
					}
				}

				sql = getComplexDatasetQuery();
				String group_id = null;
				String searchStr = "";
				// A single dataset by id, with id also exposed as _id.
				if (uriType == Q_DATASET_ID) {
					String id_str = pathSegments.get(2);
					sql = "\n SELECT id AS _id, * FROM (" + sql + ")"; 
					sql += " WHERE id = " + id_str;
				}
				else {
					String groupSql = "";
					String content_type_id;
					// Group queries filter on group and content type from segments 2 and 3;
					// segment 4, when present, is search text.
					if (uriType == Q_DATASET_GROUP) {
						group_id = pathSegments.get(2);
						content_type_id = pathSegments.get(3);
						groupSql = "\n AND dataset_group = " + group_id + "\n" +
							" AND type = " + content_type_id;
						if (pathSegments.size() > 4) {
							searchStr = pathSegments.get(4);
						}
					}
					else if (uriType == Q_DATASET_RECOMMENDED) {
						group_id = pathSegments.get(2);
						// Group 0 means no group filter.
						if (!group_id.equals("0")) groupSql = "\n AND dataset_group = " + group_id;
						if (pathSegments.size() > 3) {
							searchStr = pathSegments.get(3);
						}
					}
					else if (uriType == Q_DATASET_LOCAL) {
						if (pathSegments.size() > 3) {
							searchStr = pathSegments.get(3);
						}
					}
					else {
						if (pathSegments.size() > 1) {
							searchStr = pathSegments.get(1);
						}
					}
					// The search text is embedded in SQL string literals below
					searchStr = searchStr.replace("'", "''");


					// Commas are added around the regions list so "5" matches ",3,5,12," but not
					// ",15,". Both builders start false, so empty lists match nothing.
					StringBuilder regionNeighboursSql = new StringBuilder("\n 0 != 0");
                    StringBuilder regionParentsSql = new StringBuilder("\n 0 != 0 ");
					if (localRegionNeighbourIds != null) {
						for (String region_id : localRegionNeighbourIds) {
							regionNeighboursSql.append("\n OR ',' || regions || ',' LIKE '%,").append(region_id).append(",%'");
						}
                        if (localRegionParentIds != null) {
                            for (String region_id : localRegionParentIds) {
                                regionParentsSql.append("\n OR ',' || regions || ',' LIKE '%,").append(region_id).append(",%'");
                            }
                        }
					}
					// With search text, score = 4 for name, 2 for description and 1 for lead, each
					// times text length over field length when that field contains it. Example:
					// "bird" in a name of 10 characters gives 4 × 4 / 10 = 1.6; no field matching
					// gives 0 and the outer WHERE drops the dataset. Without text every dataset
					// scores 1.
					sql = "\n SELECT id as _id, * FROM ( SELECT " + 
							(searchStr.equals("") ? 
									" 1 AS search_score, "
									: 
									" CASE WHEN name        LIKE '%" + searchStr + "%' THEN 4.0 * LENGTH('" + searchStr + "') / LENGTH(name)        ELSE 0 END + " + 
									" CASE WHEN description LIKE '%" + searchStr + "%' THEN 2.0 * LENGTH('" + searchStr + "') / LENGTH(description) ELSE 0 END + " + 
									" CASE WHEN lead        LIKE '%" + searchStr + "%' THEN 1.0 * LENGTH('" + searchStr + "') / LENGTH(lead)        ELSE 0 END AS search_score, ") + 
								"\n * FROM (" + sql + ")\n WHERE " + 
								"name != '' " + (uriType == Q_DATASET_LOCAL ?  " AND ( " + regionNeighboursSql.toString() + "\n OR " + regionParentsSql.toString() +" ) " : "") + 
								groupSql +
								(uriType == Q_DATASET_INSTALLED ? "\n AND local_date_downloaded != 0 OR type = 6" : "") + "\n ) WHERE search_score > 0 ";
					// Recommended lists with known regions rank downloaded datasets first, then
					// datasets in a local region (2) over those in a parent region (1), then
					// search score, a type-dependent score, server taxon count and name, and keep
					// the first ten.
					if (localRegionNeighbourIds != null && uriType == Q_DATASET_RECOMMENDED) {
						sql += "\n AND extinction = 0 ";
						sql += "\n ORDER BY local_date_downloaded DESC, \n"+
								" CASE WHEN " + regionNeighboursSql.toString() + " THEN 2 WHEN " + regionParentsSql.toString() + " THEN 1 ELSE 0 END DESC, \n" + 
								" search_score DESC, \n" + 
								" CASE type WHEN 3 THEN 0 WHEN 5 THEN 100 ELSE score END DESC, \n" + 
								" server_taxon_count DESC, \n name COLLATE UNICODE, \n id ";
						sql += "\n LIMIT 10";
					}
					else {
						sql += "\n ORDER BY local_date_downloaded DESC, search_score DESC, name COLLATE UNICODE, id";
					}
				}
				args = new String[0];
				cursor = db.rawQuery(sql, args);
				break;
			case Q_DATASET_TAXON_ID:
				sql = getComplexDatasetQuery();
				// Datasets containing the taxon given by id, through taxon_dataset.
				sql = "SELECT d.id as _id, d.* FROM (" + sql + ") d, taxon_dataset td " +
						"WHERE d.id = td.dataset " +
						"AND td.id = ? ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);				
				break;
			case Q_DATASET_PRIMARY_TAXON_ID:
				sql = getComplexDatasetQuery();
				sql = "SELECT d.id as _id, d.* FROM (" + sql + ") d, taxon_dataset td " +
						"WHERE d.id = td.dataset " +
						"AND td.id = ? " +
						"AND td.is_primary = 1 ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);				
				break;
			case Q_DATASET_INSTALLED_COUNT:
				// One row: the count of datasets that are downloaded or of the custom type, and
				// how many of them also have their media downloaded.
				sql = "SELECT COUNT(1) AS data, SUM(CASE WHEN local_date_blobs_downloaded != 0 THEN 1 ELSE 0 END) AS media " +
						" FROM bioguide_dataset" +
						" WHERE local_date_downloaded != 0 OR type = ?";
				args = new String [] { String.valueOf(DatasetTypeEnum.CUSTOM) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_SEARCH:
				// A search marks the database as seen until the next write.
				mDatabaseChanged = false;
		
				String searchParamsStr = uri.getEncodedPath();
				// The encoded path begins with "/search/", so 8 characters are cut and the rest is
				// parsed as the search expression.
				searchParamsStr = searchParamsStr.substring("search/".length() + 1);
				SearchExpression se = SearchExpression.fromUri(searchParamsStr);
				int[] preferredLangs = LanguageEnum.getPreferredLanguagesInt(getContext());
				ArrayList<String > searchArgs = new ArrayList<String >();
				// Rank and kingdom prefer the concept of taxonomic system 2 over system 1; the
				// common name comes from the first, second or third preferred language in order.
				sql = "\n   t.id AS _id, \n" +
						"   t.id AS id, \n" +
						"   search.score AS score, \n" + 
						"   COALESCE(tc2.taxonomic_rank, tc1.taxonomic_rank) AS taxonomic_rank, \n" +
						"   COALESCE(tc2.taxonomic_kingdom, tc1.taxonomic_kingdom) AS taxonomic_kingdom, \n" +
						"   ns.name AS scientific_name, \n" +
						"   COALESCE(nc1.name, nc2.name, nc3.name) AS common_name, \n" +
						"   t.thumbnail AS thumbnail, \n" +
						"   CASE WHEN fav.id IS NULL THEN 0 ELSE 1 END AS is_in_custom_dataset, ";
				
				// Taxonomy sort takes ancestor_only and has_children from the ancestor join; other
				// sorts get constants 0 and -1.
				if ("taxonomy".equals(se.get("sort"))) {
					sql += "\n   ancestor_only, \n" + 
							"   has_children, ";
				}
				else {
					sql += "\n   0 AS ancestor_only, \n" + 
							"   -1 AS has_children, ";
				}
				
				// Restricts to taxa related from the given id, adding the relation's type and
				// taxonomic system as columns; a relation_type above 0 then leads the ordering.
				if (se.containsKey("related_to")) {
					if (se.containsKey("id")) throw new IllegalArgumentException("Search parameters 'related_to' and 'id' cannot be combined.");
					String filter_related_to_id = integerLiteral(se.get("related_to"));
					sql += "\n   tr.relation_type AS relation_type, \n" +
							"   tr.taxonomic_system AS taxonomic_system,\n" +
							"   -1 AS depth, \n"+
							"   0 AS parent_id \n" +
							" FROM ( \n" + 
							"   SELECT * FROM taxon t \n" +
							"   WHERE t.id IN ( \n" + 
							"     SELECT id2 FROM taxon_relation WHERE id1 = " + filter_related_to_id + "\n" + 
							"   )) t \n" + 
							" INNER JOIN taxon_relation tr \n" + 
							"   ON tr.id2 = t.id \n" + 
							"   AND tr.id1 = " + filter_related_to_id;
					if (se.containsKey("taxonomic_system")) {
						sql += "\n   AND tr.taxonomic_system = " + integerLiteral(se.get("taxonomic_system"));
					}
					else {
						sql += "\n   AND tr.taxonomic_system IN " + TaxonomicSystemEnum.getDefaultTaxonomicSystems(getContext());
					}
				}
				else {
					sql += "\n   0 AS relation_type, \n" +
							"   0 AS taxonomic_system, \n" +
							"   -1 AS depth, \n"+
							"   0 AS parent_id \n" +
							" FROM taxon t ";
				}

				Bundle extras = new Bundle();
				if ("taxonomy".equals(se.get("sort"))) {
					String join = createSearchJoin(db, se, searchArgs);
					String restrictToDatasets = null;
					if (se.containsKey("datasets")) {
						restrictToDatasets = se.get("datasets");
						if (restrictToDatasets != null) {
							// If the custom dataset is among the requested datasets, ancestors are
							// added from any dataset.
							String[] restrictToDatasetsArr = restrictToDatasets.split(",");
							for (String id_str : restrictToDatasetsArr) {
								if (String.valueOf(BioGuideDataset.CUSTOM_DATASET_ID).equals(id_str)) {
									restrictToDatasets = null;
									break;
								}
							}
						}
					}
					
					sql += addAncestorsToJoin(db, join, searchArgs, null, restrictToDatasets, extras);
					// Cleared because addAncestorsToJoin already bound these values; its join has
					// no placeholders left.
					searchArgs.clear();
				}
				else {
					sql += createSearchJoin(db, se, searchArgs);
				}
				
				String[] argArr = new String[searchArgs.size()];
				searchArgs.toArray(argArr);
				// Marks taxa that also appear in dataset -1, giving is_in_custom_dataset.
				sql += "\n LEFT JOIN taxon_dataset fav \n" + 
						"   ON fav.dataset = -1\n" + 
						"   AND fav.id = t.id ";
				
				// TODO Taxonomic concepts for different systems could be left joined here
				sql += "\n LEFT JOIN ( \n" + 
						"     SELECT id, \n" + 
						"            MAX(taxonomic_rank) AS taxonomic_rank, \n" + 
						"            MAX(taxonomic_kingdom) AS taxonomic_kingdom \n" + 
						"     FROM taxon_concept \n" + 
						"     WHERE taxonomic_system = 1 \n" + 
						"     GROUP BY id \n" + 
						"   ) tc1 \n" + 
						"   ON tc1.id = t.id ";
				sql += "\n LEFT JOIN ( \n" + 
						"     SELECT id, \n" + 
						"            MAX(taxonomic_rank) AS taxonomic_rank, \n" + 
						"            MAX(taxonomic_kingdom) AS taxonomic_kingdom \n" + 
						"     FROM taxon_concept \n" + 
						"     WHERE taxonomic_system = 2 \n" + 
						"     GROUP BY id \n" + 
						"   ) tc2 \n" + 
						"   ON tc2.id = t.id ";

				// TODO select preferred scientific name among those belonging to correct taxonomic system
				sql += "\n LEFT JOIN ( \n" + 
						"     SELECT MIN(n.name) AS name, n.id AS id \n" +
						"     FROM taxon_name n \n" + 
						"     WHERE n.type = 1 \n" + 
						"     AND n.preferred = 1 \n" + 
						"     GROUP BY n.id \n" +
						"   ) ns \n" + 
						"   ON ns.id = t.id ";
				
				sql += "\n LEFT JOIN ( \n" + 
						"     SELECT n.name AS name, n.id AS id \n" + 
						"     FROM taxon_name n \n" + 
						"     WHERE n.type = 3 \n" + 
						"     AND n.language = " + String.valueOf(preferredLangs[0]) + " \n" + 
						"     AND n.preferred = 1 \n" + 
						"     GROUP BY n.id \n" + 
						"   ) nc1 \n" + 
						"   ON nc1.id = t.id ";
				sql += "\n LEFT JOIN ( \n" + 
						"     SELECT n.name AS name, n.id AS id \n" + 
						"     FROM taxon_name n \n" + 
						"     WHERE n.type = 3 \n" + 
						"     AND n.language = " + String.valueOf(preferredLangs[1]) + " \n" + 
						"     AND n.preferred = 1 \n" + 
						"     GROUP BY n.id \n" +
						"   ) nc2 \n" + 
						"   ON nc2.id = t.id ";
				sql += "\n LEFT JOIN ( \n" + 
						"     SELECT n.name AS name, n.id AS id \n" +
						"     FROM taxon_name n \n" +
						"     WHERE n.type = 3 \n" +
						"     AND n.language = " + String.valueOf(preferredLangs[2]) + " \n" +
						"     AND n.preferred = 1 \n" +
						"     GROUP BY n.id \n" +
						"   ) nc3 \n" + 
						"   ON nc3.id = t.id ";

				if (se.containsKey("id")) {
					String filter_id = integerLiteral(se.get("id"));
					sql += "\n WHERE t.id = " + filter_id + " ";
				}
				
				// Sorting
				sql += "\n ORDER BY relation_type DESC, ";
				String sortStr;
				if (se.containsKey("sort")) {
					sortStr = se.get("sort");
				}
				else {
					// Default sort order is by vernacular name
					sortStr = "vernacular";
				}
				switch (sortStr) {
					case "vernacular":
						break;
					case "score":
						sql += "search.score DESC, ";
						break;
					case "scientific":
						sql += "scientific_name COLLATE UNICODE, ";
						break;
					case "taxonomy":
						sql += "scientific_name COLLATE UNICODE, ";
						break;
				}
				// "x IS NULL" sorts 0 before 1, putting rows without a name in that language after
				// rows with one.
				sql += "\n nc1.name IS NULL, nc1.name COLLATE UNICODE,\n" + 
						" nc2.name IS NULL, nc2.name COLLATE UNICODE, \n" + 
						" nc3.name IS NULL, nc3.name COLLATE UNICODE, \n" +
						" scientific_name IS NULL, scientific_name COLLATE UNICODE, \n" +
						" search.score; ";

				if ("taxonomy".equals(se.get("sort"))) {
					// Taxonomy sort runs this select inside sortQueryByTaxonomy; otherwise the hit
					// count, or -1 when not counted, is prefixed as extra_result_cnt.
					cursor = sortQueryByTaxonomy(db, sql, argArr, se.get("taxonomic_system"), extras);
				}
				else {
					int cnt = extras.getInt(EXTRA_SEARCH_RESULT_COUNT, -1);
					cursor = db.rawQuery("SELECT " + String.valueOf(cnt) + " AS extra_result_cnt, " + sql, argArr);
				}
				break;
			case Q_TAXON_NAME_ID:
				table = pathSegments.get(0);
				// Names of one taxon, highest score first.
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? ";
				sql += " ORDER BY score DESC, name ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_TAXON_BLOB:
				sql = "SELECT id as _id, * FROM taxon_blob"; 
				args = new String[0];
				cursor = db.rawQuery(sql, args);				
				break;
			case Q_TAXON_ONLY_DATASET_ID:
			case Q_TAXON_BLOB_ONLY_DATASET_ID:
				table = pathSegments.get(0);
				// Taxa whose dataset rows all name the given dataset: a taxon in {4} qualifies for
				// 4, one in {4, 9} does not.
				sql = "SELECT id as _id, * FROM " + table + " WHERE id IN " + 
						"(   SELECT id FROM taxon_dataset " + 
						"  GROUP BY id " + 
						"  HAVING MIN(dataset) = MAX(dataset) " + 
						"  AND MIN(dataset) = " + pathSegments.get(2) + ") ";
				args = new String[0];
				cursor = db.rawQuery(sql, args);				
				break;
			case Q_TAXON_CONCEPT_ID:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_TAXON_CONCEPT_SYSTEM_ID:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? AND taxonomic_system = ? ";
				args = new String[] { pathSegments.get(2), pathSegments.get(4) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_TAXON_BLOB_ID:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? ";
				sql += " ORDER BY formal_type, semantic_type ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_TAXON_TEXT_ID:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? ";
                // Texts with formal type 4 only, ordered by language rank: with preferred
                // languages a, b, c, a gets 1, b 2, c 3, others 10; subpage_id orders within a
                // language.
                sql += " AND formal_type = 4 ORDER BY CASE language";
                int order = 0;
                for (int lang : LanguageEnum.getPreferredLanguagesInt(getContext())) {
                    order++;
                    sql += " WHEN " + lang + " THEN " + order;
                }
                sql += " ELSE 10 END ASC, subpage_id ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_TAXON_RELATION_ID:
				table = pathSegments.get(0);
				// Relations are looked up from their id1 end.
				sql = "SELECT id1 as _id, * FROM " + table + " WHERE id1 = ? ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_DATASET_TEXT_ID:
			case Q_TAXON_ID:
			case Q_LIST_ID:
			case Q_REGION_ID:
			case Q_TAXON_REFERENCE_ID:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_TAXON_TRAIT_ID:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table + " WHERE id = ? ";
				sql += " ORDER BY trait_group, trait_key, trait_subject, trait_value_int, trait_value_float_a ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_LIST:
				table = pathSegments.get(0);
				sql = "SELECT id as _id, * FROM " + table ;
				args = new String[0];
				cursor = db.rawQuery(sql, args);				
				break;
			case Q_TAXON_LIST_LIST_ID:
				table = pathSegments.get(0);
				String column = pathSegments.get(1);
				// Table and column are the literal segments of the taxon_list/list_id/# pattern.
				sql = "SELECT "+ column + " as _id, * FROM " + table + " WHERE " + column + " = ? ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_LIST_NAME_LIKE:
				table = pathSegments.get(0);
				String listNameLike = pathSegments.get(2);
				// GLOB is case-sensitive, so both sides are lowercased: "Oak" becomes pattern
				// *oak*.
				sql = "SELECT id as _id, * FROM " + table + " WHERE LOWER(name) GLOB ? ";
				args = new String[] { "*" + listNameLike.toLowerCase() + "*" };
				cursor = db.rawQuery(sql, args);
				break;
			case Q_LIST_TAXON_ID:
				sql = "SELECT l.id as _id, l.* FROM list l, taxon_list tl " +
						"WHERE l.id = tl.list_id " +
						"AND tl.taxon_id = ? ";
				args = new String[] { pathSegments.get(2) };
				cursor = db.rawQuery(sql, args);				
				break;
			case Q_REGION:
				table = pathSegments.get(0);
				// Each dataset's regions value has its commas trimmed and is compared whole with
				// region ids: ",5," becomes "5".
				sql = "SELECT id as _id, * FROM " + table + 
						" WHERE id IN (SELECT TRIM(regions, ',') FROM base.bioguide_dataset) " +
						"ORDER BY name"; 
				args = new String[0];
				cursor = db.rawQuery(sql, args);				
				break;	
			case Q_REGION_RELATION:
				table = pathSegments.get(0);
				sql = "SELECT id1 as _id, * FROM " + table; 
				args = new String[0];
				cursor = db.rawQuery(sql, args);				
				break;	
			case Q_ENUM:
				// Segments before the enum_ table name are columns to translate into strings;
				// after it come column and value pairs used as filters.
				ArrayList<String > colNamesWithString = new ArrayList<>();
				ArrayList<String > colNamesFilter = new ArrayList<>();
				ArrayList<String > colValsFilter = new ArrayList<>();
				String colName;
				String colVal;
				table = null;
				for (int i = 1; i < pathSegments.size(); i++) {
					colName = pathSegments.get(i);
					if (colName.startsWith("enum_")) {
						table = colName;
						continue;
					}
					if (table == null) {
						// Column name for sorting or string enumeration
						colNamesWithString.add(colName);
					}
					else {
						// Each filter column is followed by its value; a column without a
						// following segment makes get() throw IndexOutOfBoundsException.
						colVal = pathSegments.get(++i);
						if (table.equals("enum_taxonomic_rank") && colName.equals("kingdom")) {
							// The kingdom is translated to the taxonomic code it follows
							int kingdom = Integer.valueOf(colVal);
							int taxonomicCode;
							// Animals, and any kingdom other than plants and fungi, map to ICZN;
							// plants and fungi map to ICN. The filter then uses the taxonomic_code
							// column.
							if (kingdom == TaxonomicKingdomEnum.ANIMALS) {
								taxonomicCode = TaxonomicCodeEnum.ICZN;
							}
							else if (kingdom == TaxonomicKingdomEnum.PLANTS) {
								taxonomicCode = TaxonomicCodeEnum.ICN;
							}
							else if (kingdom == TaxonomicKingdomEnum.FUNGI) {
								taxonomicCode = TaxonomicCodeEnum.ICN;
							}
							else {
								taxonomicCode = TaxonomicCodeEnum.ICZN;
							}
							colName = "taxonomic_code";
							colVal = String.valueOf(taxonomicCode);
						}
						colNamesFilter.add(colName);
						colValsFilter.add(colVal);
					}
				}
				if (table == null) {
					Log.e(TAG, "Can't find enum table name in url " + uri.toString());
					cursor = null;
					break;
				}
				else {
					String orderBy = null;
					String id = "id";
					// Some tables build _id from several columns so it is unique: a trait value in
					// group 2, trait 3, value 4 gets 2003004.
					switch (table) {
						case "enum_dataset_group":
							orderBy = "id";
							break;
						case "enum_trait_value":
							id = "trait_group * 1000000 + trait_id * 1000 + value_id";
							orderBy = "value_sort, value_id";
							break;
						case "enum_trait":
							id = "trait_group * 1000 + id";
							break;
						case "enum_taxonomic_rank":
							orderBy = "id, importance";
							break;
						case "enum_taxon_relation_type":
							break;
					}
					sql = "SELECT " + id + " AS _id, *";
					int langs[] = null;
					if (colNamesWithString.size() > 0) {
						langs = LanguageEnum.getPreferredLanguagesInt(getContext());
					}
					// Twelve arguments per translated column, three per language for four
					// languages, followed by one per filter value. Example: two translated columns
					// and one filter give 25 arguments, the filter value at index 24.
					args = new String[colNamesWithString.size() * 12 + colValsFilter.size()];
					for (int i =0; i < colNamesWithString.size(); i++) {
						colName = colNamesWithString.get(i);
						sql += ", COALESCE(";
						for (int langIndex = 0; langIndex < 4; langIndex++) {
							sql += "(SELECT s.value FROM enum_string s WHERE s.id = e." + colName + " AND s.table_name = ? "+
									" AND s.column_name = ? " +
									" AND s.lang = ? )";
							if (langIndex < 3) sql += ",\n";
							args[i*12+langIndex * 3] = table;
							args[i*12+langIndex * 3 + 1] = colName;
							// The fourth choice uses language -1.
							args[i*12+langIndex * 3 + 2] = langIndex < 3 ? String.valueOf(langs[langIndex]) : "-1";
							
						}
						sql += ") AS " + colName;
					}
					sql += " FROM enum." + table + " e";
					for (int i = 0; i < colNamesFilter.size(); i++) {
						colName = colNamesFilter.get(i);
						colVal = colValsFilter.get(i);
						if (i == 0) {
							sql += " WHERE";
						}
						else {
							sql += " AND";
						}
						sql += " e." + colName + " = ? ";
						args[colNamesWithString.size()*12+i] = colVal;
					}
					if (orderBy != null) {
						sql += " ORDER BY " + orderBy;
					}
					Log.d(TAG, "ENUM SQL: " + sql);
					cursor = db.rawQuery(sql, args);
					break;
				}
				
			case 0:
				throw new IllegalArgumentException("Bioguide content provider doesn't recognize URI '" + uri.toString() + "'.");
			// Any code without a branch above, including an unmatched URI, throws.
			default:
				throw new IllegalArgumentException("Bioguide content provider doesn't know how to deal with URI '" + uri.toString() + "'.");
		}	

		return cursor;
	}

	/**
	 * MIME types for the matched URI: dir for results that may hold several rows, item for single
	 * records. Patterns without a case here, such as meta and dataset_description, throw.
	 */
	@Override
	public String getType(@NonNull Uri uri) {
		String type;
		switch (uriMatcher.match(uri)){
		case Q_BIOGUIDE_INFO:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_info";
			break;
		case Q_DATASET:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_ID:
			type = "vnd.android.cursor.item/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_GROUP:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_SEARCH:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_LOCAL:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_INSTALLED:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_INSTALLED_COUNT:
			type = "vnd.android.cursor.item/vnd.com.quaratec.bioguide_dataset_count";
			break;
		case Q_DATASET_RECOMMENDED:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_TEXT:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.dataset_text";
			break;
		case Q_DATASET_TAXON_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_DATASET_PRIMARY_TAXON_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.bioguide_dataset";
			break;
		case Q_SEARCH:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_abstract";
			break;
		case Q_TAXON_ID:
			type = "vnd.android.cursor.item/vnd.com.quaratec.taxon";
			break;
		case Q_TAXON_CONCEPT_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_concept";
			break;
		case Q_TAXON_CONCEPT_SYSTEM_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_concept";
			break;
		case Q_TAXON_ONLY_DATASET_ID:
			type = "vnd.android.cursor.item/vnd.com.quaratec.taxon";
			break;
		case Q_TAXON_NAME_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_name";
			break;
		case Q_TAXON_BLOB_ONLY_DATASET_ID:
		case Q_TAXON_BLOB_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_blob";
			break;
		case Q_TAXON_BLOB:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_blob";
			break;
		case Q_TAXON_RELATION_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_relation";
			break;
		case Q_TAXON_REFERENCE_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_reference";
			break;
		case Q_TAXON_TEXT_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_text";
			break;
		case Q_TAXON_TRAIT_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_trait";
			break;
		case Q_LIST:
		case Q_LIST_NAME_LIKE:
		case Q_LIST_TAXON_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.list";
			break;
		case Q_LIST_ID:
			type = "vnd.android.cursor.item/vnd.com.quaratec.list";
			break;
		case Q_TAXON_LIST_LIST_ID:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.taxon_list";
			break;
		case Q_REGION:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.region";
			break;
		case Q_REGION_ID:
			type = "vnd.android.cursor.item/vnd.com.quaratec.region";
			break;
		case Q_ENUM:
			type = "vnd.android.cursor.dir/vnd.com.quaratec.enum";
			break;
		default:
			throw new IllegalArgumentException("Bioguide content provider doesn't recognize URI '" + uri.toString() + "'.");
		}
		return type;
	}
	
	/**
	 * Deletes every taxon row that belongs to this dataset alone, then the dataset's taxon_dataset
	 * rows. The order matters: the taxon deletes find their ids through taxon_dataset, so removing
	 * those rows first would leave the taxa behind.
	 */
	private void deleteDataset(SQLiteDatabase db, int datasetId) {
		for (String[] tableDef : TAXON_TABLES_TO_DELETE) {
			String table = tableDef[0];
			String column = tableDef[1];
			String sql = "DELETE FROM data." + table + " WHERE " + column + " " +
					"IN (" +
					"   SELECT id FROM data.taxon_dataset " +
					"  GROUP BY id " +
					"  HAVING MIN(dataset) = MAX(dataset) " +
					"  AND MIN(dataset) = " + datasetId + 
					") ";
			db.execSQL(sql);
		}
		String sql = "DELETE FROM data.taxon_dataset WHERE dataset = " + String.valueOf(datasetId) + ";";
		db.execSQL(sql);	
	}

	/**
	 * Deletes rows of a dataset table using the given selection, or a whole dataset by id, within
	 * one transaction, then notifies observers of the URI. The dataset-id path returns 0, since
	 * deleteDataset reports no count. Other URIs throw UnsupportedOperationException.
	 */
	@Override
	public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
		Log.d(TAG, "Delete: " + uri.toString());
		mDatabaseChanged = true;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		int uriType = uriMatcher.match(uri);
		List<String > pathSegments = uri.getPathSegments();
		int rowsDeleted = 0;
		
		db.beginTransactionNonExclusive();
		try {
			switch (uriType) {
				case Q_DATASET:
				case Q_DATASET_DESCRIPTION:
				case Q_DATASET_TEXT:
					String table = pathSegments.get(0);
					rowsDeleted = db.delete("base." + table, selection, selectionArgs);
					break;
				case Q_DATASET_ID:
					int datasetId = Integer.valueOf(pathSegments.get(2));
					deleteDataset(db, datasetId);
					break;
				default:
					throw new UnsupportedOperationException("Not available.");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Context context = getContext();
		if (context == null) {
			Log.e("BioGuideContentProvider", "Did not get context");
		}
		else {
			context.getContentResolver().notifyChange(uri, null);
		}
		return rowsDeleted;
	}

	/**
	 * Inserts into the base table named by the first path segment and returns a relative Uri of
	 * table name and new row id, such as bioguide_dataset/17; SQLiteDatabase.insert gives id -1
	 * when the row is not written.
	 */
	@Override
	public Uri insert(@NonNull Uri uri, ContentValues values) {
		Log.d(TAG, "Insert: " + uri.toString());
		mDatabaseChanged = true;

		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = uri.getPathSegments().get(0);
		int uriType = uriMatcher.match(uri);
		long id;
		db.beginTransactionNonExclusive();
		try {
			switch (uriType) {
				case Q_BIOGUIDE_INFO:
				case Q_DATASET:
				case Q_DATASET_DESCRIPTION:
				case Q_DATASET_TEXT:
					id = db.insert("base." + table, null, values);
					break;
				default:
					throw new UnsupportedOperationException("Not available.");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Context context = getContext();
		if (context == null) {
			Log.e("BioGuideContentProvider", "Did not get context");
		}
		else {
			context.getContentResolver().notifyChange(uri, null);
		}
		return Uri.parse(table + "/" + String.valueOf(id));
	}

	/**
	 * Updates rows of the base table named by the first segment that match the selection, inside a
	 * transaction, and returns how many changed.
	 */
	@Override
	public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.d(TAG, "Update: " + uri.toString());
		mDatabaseChanged = true;
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		String table = uri.getPathSegments().get(0);
		int uriType = uriMatcher.match(uri);
		int rowsUpdated;
		
		db.beginTransactionNonExclusive();
		try {
			switch (uriType) {
				case Q_BIOGUIDE_INFO:
				case Q_DATASET:
				case Q_DATASET_DESCRIPTION:
				case Q_DATASET_TEXT:
					rowsUpdated = db.update("base." + table, values, selection, selectionArgs);
					break;
				default:
					throw new UnsupportedOperationException("Not available.");
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		Context context = getContext();
		if (context == null) {
			Log.e("BioGuideContentProvider", "Did not get context");
		}
		else {
			context.getContentResolver().notifyChange(uri, null);
		}
		return rowsUpdated;
	}
	
	/**
	 * Background startup: opens the database, records which location providers are enabled, starts
	 * the Google API client connection, then releases the query semaphore.
	 */
	private class startupTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... voids) {
			// Open DB so that other threads can continue working
			mDbHelper.getWritableDatabase();
			
			// Location
			Context context = getContext();
			if (context == null) {
				Log.e(TAG, "Context is null!");
			}
			else {
				mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
				mGpsLocationIsEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
				mNetworkLocationIsEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				Log.d(TAG, "GPS location provider is " + (mGpsLocationIsEnabled ? "" : "not ") + "enabled");
				Log.d(TAG, "Network location provider is " + (mNetworkLocationIsEnabled ? "" : "not ") + "enabled");
				
				if (mLocationUseGoogleApi) {
					mGoogleApiClient = new GoogleApiClient.Builder(context)
						.addConnectionCallbacks(BioGuideContentProvider.this)
						.addOnConnectionFailedListener(BioGuideContentProvider.this)
						.addApi(LocationServices.API)
						.build();
					// Connects asynchronously; the outcome arrives later in onConnected or
					// onConnectionFailed.
					mGoogleApiClient.connect();
				}
			}
			// Queries go on once the location providers are known too
			mDbReadySemaphore.release(100000);
			mDbReadySemaphore = null;
			
			return null;
		}
		
	}

}
