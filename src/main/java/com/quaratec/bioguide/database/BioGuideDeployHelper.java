package com.quaratec.bioguide.database;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quaratec.bioguide.R;
import com.quaratec.bioguide.utils.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

public class BioGuideDeployHelper {
	private static final String TAG = "BioGuideDeployHelper";

	private static final String THIS_IS_NOT_A_PASSWORD = "ldSDadf8f2;sSjsfd";

	private static final int FLAVOUR_FREEMIUM = 1;
	private static final int FLAVOUR_FREE = 2;
	private static final int FLAVOUR_PRO = 3;

	public static final String GOOGLE_BILLING_ITEM_UNLIMITED_DATASETS = "unlimited_datasets";
	public static final String GOOGLE_BILLING_DEVELOPER_PAYLOAD = "0u0f28flkdjsdfl08";

	public static final String PREFERENCE_LICENSE_CODE_VERIFIED ="pref_general_license_code_verified";
	public static final String PREFERENCE_LICENSE_CODE ="pref_general_license_code";

	public static final int MARKET_GOOGLE_PLAY = 1;
	public static final int MARKET_AMAZON_APPSTORE = 3;
	public static final int MARKET_AMAZON_UNDERGROUND = 2;
	public static final int MARKET_UNKNOWN = 4;

	public static final int CHARM_TWO_DATASETS_ONLY = 2;
	public static final int CHARM_UNABLE_TO_DETERMINE = 1; 	// Unable to determine, usually when wished to use some unlock method, but it failed somehow (Google servers not available etc.)
	public static final int CHARM_FULL = 3;

	IInAppBillingService mGooglePlayBillingService;
	ServiceConnection mGooglePlayBillingServiceConnection;


    /**
     * Determine which market this is. Check helper method "getLikelyMarketBanner" or/and "getLikelyMarketUrl" to use in UI
     *
     * @return Market id according to defined constants
     */
	public static int getLikelyMarketStatic(){
		String version = "0.5.5";
		if(version.endsWith("Underground")){
			return MARKET_AMAZON_UNDERGROUND;
		} else {
			return MARKET_UNKNOWN;
		}
	}

	public int getLikelyMarket(){
		int market = getLikelyMarketStatic();
		if(market == MARKET_UNKNOWN)
			// Try using Google Play Store Billing (i.e., to look for a market without distinctive manifest)
			if(mGooglePlayBillingService != null)
				market =  MARKET_GOOGLE_PLAY;
		return market;
	}


    /**
     * Get likely message to add instead of removed banner
     * based on market version
     *
     * @return Instead of ads text resource id
     */
	public static int getLikelyMarketBanner(){
		switch(getLikelyMarketStatic()){
			case MARKET_GOOGLE_PLAY:
				return R.string.dataset_list_rate_google;
			case MARKET_AMAZON_APPSTORE:
				return R.string.dataset_list_rate_amazon;
			case MARKET_AMAZON_UNDERGROUND:
				return R.string.dataset_list_rate_amazon;
			case MARKET_UNKNOWN:
				return R.string.dataset_list_rate_google;
		}
		return -1;
	}


    /**
     * Get likely rate link to add instead of removed banner
     * based on market version
     *
     * @return Instead of ads url
     */
	public static String getLikelyMarketUrl(){
		switch(getLikelyMarketStatic()){
			case MARKET_GOOGLE_PLAY:
				return "https://play.google.com/store/apps/details?id=com.quaratec";
			case MARKET_AMAZON_APPSTORE:
				return "http://www.amazon.com/gp/mas/dl/android?p=com.quaratec";
			case MARKET_AMAZON_UNDERGROUND:
				return "http://www.amazon.com/gp/mas/dl/android?p=com.quaratec.underground";
			case MARKET_UNKNOWN:
				return "https://play.google.com/store/apps/details?id=com.quaratec";
		}
		return null;
	}

	public static Date getBuildDate(Context context) {
		ZipEntry ze;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
			ZipFile zf = new ZipFile(ai.sourceDir);
			ze = zf.getEntry("classes.dex");
			zf.close();
		} catch (IOException | PackageManager.NameNotFoundException e) {
			return null;
		}
		long time = ze.getTime();
		return new Date(time);
	}

	/**
	 * Connect to Google Play if the current installation
	 * is eligible for it
	 */
	private void connectToGooglePlayBillingService(final Context context, final OnServiceConnectedCallback callback) {
		mGooglePlayBillingServiceConnection = new ServiceConnection(){

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(TAG, "Disconnected from Google Play Billing service");
				mGooglePlayBillingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(TAG, "Connected to Google Play Billing service");
				mGooglePlayBillingService = IInAppBillingService.Stub.asInterface(service);
				if(callback != null)
					callback.onServiceConnected(true);
			}
		};

		Log.d(TAG, "Connecting to Google Play Billing service");

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> intentServices = packageManager.queryIntentServices(serviceIntent, 0);

		if (intentServices != null && intentServices.size() != 0){
			try {
				context.bindService(serviceIntent, mGooglePlayBillingServiceConnection, Context.BIND_AUTO_CREATE);
			} catch (SecurityException e){
				if(callback != null)
					callback.onServiceConnected(false);
			}
		} else {
			// No intent services available
			if(callback != null)
				callback.onServiceConnected(false);
		}
	}

	private void disconnectFromGooglePlayBillingService(Context context) {
		if(mGooglePlayBillingService != null){
			Log.d(TAG, "Disconnecting from Google Play Billing service");
			context.unbindService(mGooglePlayBillingServiceConnection);
		}
	}

	/**
	 * Return flavour of the app: Freemium, Free, or PRO
	 */
	private int getAppFlavour(Context c){
		String version = "0.5.5";
		if(version.endsWith("Full") || version.endsWith("Underground")  ){
			return FLAVOUR_PRO;
		} else if(version.endsWith("Free") ){
   	    	return FLAVOUR_FREE;
   	    } else {
			return FLAVOUR_FREEMIUM;
		}
	}

	/**
	 * Ask Google Play Billing whether the item has been purchased
	 *
	 * @param context - activity context
	 * @param itemId - Billing item id (see GOOGLE_BILLING_ITEM_ constants)
	 * @return true if purchased, false if not, null on failure
	 */
	private Boolean askGooglePlayBillingServiceIfItemPurchased(Context context, String itemId){
		ArrayList<String> skuList = new ArrayList<String> (1);
		skuList.add(itemId);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails;
		try {
			skuDetails = mGooglePlayBillingService.getPurchases(3, context.getPackageName(), "inapp", null);
		} catch (RemoteException e) {
			Log.e(TAG, "Remote exception");
			return null;
		}

		int response = skuDetails.getInt("RESPONSE_CODE");
		if(response != 0){
			Log.e(TAG, "Non-zero billing response: " + response);
			return null;
		}

		ArrayList<String> ownedSkus = skuDetails.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
		ArrayList<String>  purchaseDataList = skuDetails.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
		ArrayList<String>  signatureList = skuDetails.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

		if(purchaseDataList == null || signatureList == null || ownedSkus == null){
			Log.e(TAG, "Null billing data");
			return null;
		}

		for (int i = 0; i < purchaseDataList.size(); ++i) {
			String sku = ownedSkus.get(i);
			if(sku.equals(itemId))
				return true;
		}

		return false;
	}

	/**
	 * Ask Google Play Billing for billable item details
	 *
	 * @param context - activity context
	 * @param itemId - Billing item id (see GOOGLE_BILLING_ITEM_ constants)
	 * @return item details, or null if not available
	 */
	private Map<String, String> getGooglePlayBillingServiceItemDetails(Context context, String itemId){
		Map<String, String> result = null;

		ArrayList<String> skuList = new ArrayList<String> (1);
		skuList.add(itemId);
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

		Bundle skuDetails;
		try {
			skuDetails = mGooglePlayBillingService.getSkuDetails(3, context.getPackageName(), "inapp", querySkus);
		} catch (RemoteException e) {
			Log.e(TAG, "Remote exception");
			return null;
		}

		int response = skuDetails.getInt("RESPONSE_CODE");
		if(response != 0){
			Log.e(TAG, "Non-zero billing response: " + response);
			return null;
		}

		ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
		if(responseList != null){
			for (String thisResponse : responseList) {
				JSONObject object;
				try {
					object = new JSONObject(thisResponse);
					result = new HashMap<String, String>();
					String productId = object.getString("productId");
				    if(productId.equals(itemId)){
				    	result.put("productId", object.getString("productId"));
				    	result.put("title", object.getString("title"));
				    	result.put("description", object.getString("description"));
				    	result.put("price", object.getString("price"));
				    	return result;
				    }
				} catch (JSONException e) {
					Log.e(TAG, "Non-zero billing response: " + response);
					return null;
				}


			}
		}

		return null;
	}

	/**
	 * Calls an intent to purchase an item
	 *
	 * @param context
	 * @param itemId
	 * @return true if the buy intent was sent, null on failure
	 */
    public Boolean purchaseItemAtGooglePlayBillingService(Context context, String itemId){
    	Boolean result = null;

		int response;
		Bundle buyIntentBundle;
		try {
			buyIntentBundle = mGooglePlayBillingService.getBuyIntent(3, context.getPackageName(), itemId,
					"inapp", GOOGLE_BILLING_DEVELOPER_PAYLOAD);
		} catch (RemoteException e) {
			Log.e(TAG, "Error when getting buy intent");
			return null;
		}

		response = buyIntentBundle.getInt("RESPONSE_CODE");
		if(response != 0){
			Log.e(TAG, "Non-zero billing response: " + response);
			return null;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		if(pendingIntent == null){
			Log.e(TAG, "Buy intent null");
			return null;
		}

		try {
			((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e(TAG, "Unable to send buy intent");
			return null;
		}

		result = true;
		return result;
    }


	/**
	 * Ask Google Play Billing for the user's charm.
	 * Used for checking if the item has not been already purchased
	 * on the other device and informing the user about the possibility
	 * to purchase the item
	 *
	 * @param context - activity context
	 */
	private void askGooglePlayBillingService(final Context context, final OnAppCharmLoadedCallback charmLoadedCallback){

		final OnServiceConnectedCallback callback = new OnServiceConnectedCallback() {
			@Override
			public void onServiceConnected(boolean connected) {

				if(!connected){
					Log.e(TAG, "Failed to connect to Google Play Billing service");
					charmLoadedCallback.onAppCharmLoaded(CHARM_UNABLE_TO_DETERMINE, null);
				} else {
					Log.d(TAG, "Getting purchase details from Google Play Billing service");
					Boolean itemPurchased = askGooglePlayBillingServiceIfItemPurchased(context, GOOGLE_BILLING_ITEM_UNLIMITED_DATASETS);
					if(itemPurchased == null){
						charmLoadedCallback.onAppCharmLoaded(CHARM_UNABLE_TO_DETERMINE, null);
					} else if(itemPurchased){
						Log.d(TAG, "User has already purchased the item");
						charmLoadedCallback.onAppCharmLoaded(CHARM_FULL, null);
					} else {
						Map<String, String> productDetails = getGooglePlayBillingServiceItemDetails(context, GOOGLE_BILLING_ITEM_UNLIMITED_DATASETS);
						if(productDetails == null){
							charmLoadedCallback.onAppCharmLoaded(CHARM_UNABLE_TO_DETERMINE, null);
						} else {
							Log.d(TAG, "Item is available for purchase");
							charmLoadedCallback.onAppCharmLoaded(CHARM_TWO_DATASETS_ONLY, productDetails);
						}
					}
				}
			}
		};

		// load item from Google Play
		if(mGooglePlayBillingService == null){
			connectToGooglePlayBillingService(context, callback);
		} else {
			callback.onServiceConnected(true);
		}
	}



	public static String getLicenseCodeVerified(Context context, String licenseCode){
		String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
		return StringUtils.md5(licenseCode + THIS_IS_NOT_A_PASSWORD + android_id);
	}

	/**
	 * Check if the user has provided valid license code and that this is code related to this APP and device
	 *
	 * @param context
	 * @param charmLoadedCallback
	 * @return User's charm
	 */
	public int askLicenseCode(Context context, OnAppCharmLoadedCallback charmLoadedCallback){
		int result = CHARM_UNABLE_TO_DETERMINE;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Read the license code typed by the user
		String allegedLicenceCode = prefs.getString(PREFERENCE_LICENSE_CODE, null);
		if(allegedLicenceCode == null){
			if(charmLoadedCallback != null) charmLoadedCallback.onAppCharmLoaded(CHARM_UNABLE_TO_DETERMINE, null);
			return result;
		}

		// Has already been verified for this device
		String codeVerified = prefs.getString(PREFERENCE_LICENSE_CODE_VERIFIED, null);
		if(codeVerified != null && codeVerified.equals(getLicenseCodeVerified(context, allegedLicenceCode))) {
			result = CHARM_FULL;
		}

		if(charmLoadedCallback != null) charmLoadedCallback.onAppCharmLoaded(result, null);
		return result;
	}


	/**
	 * Determine what kind of purchase charm the user has;
	 * the result is passed to the callback
	 *
	 * @param context
	 */
	public void askForAppCharm(Context context, OnAppCharmLoadedCallback charmLoadedCallback){

		OnAppCharmLoadedCallback finalOnAppCharmLoadedCallback = charmLoadedCallback;
		if(finalOnAppCharmLoadedCallback == null)
			finalOnAppCharmLoadedCallback = new OnAppCharmLoadedCallback(){
				@Override
				public void onAppCharmLoaded(int appCharm, Map<String, String> canPurchaseOnGoogleDetails) {
				}
			};

		askForAppCharmSuccessively(context, finalOnAppCharmLoadedCallback, 0);
	}


	/**
	 * Helper method for askForAppCharm
	 * In case the method in "status" is not available, it can
	 * continue with another method.
	 *
	 * In case some of the methods produces definitive result (CHARM_TWO_DATASETS_ONLY or CHARM_FULL)
	 * the algorithm won't continue.
	 *
	 * @param context
	 * @param finalOnAppCharmLoadedCallback
	 * @param status
	 */
	private void askForAppCharmSuccessively(final Context context,
											final OnAppCharmLoadedCallback finalOnAppCharmLoadedCallback,
											int status) {
		final int startFrom = status;
		final OnAppCharmLoadedCallback nextCallback = new OnAppCharmLoadedCallback () {

			@Override
			public void onAppCharmLoaded(int appCharm, Map<String, String> canPurchaseOnGoogleDetails) {
				if(appCharm == CHARM_UNABLE_TO_DETERMINE){
					// We are not able to determine, try with next status
                    askForAppCharmSuccessively(context, finalOnAppCharmLoadedCallback, startFrom + 1);
				} else {
					// Result is definitive
					finalOnAppCharmLoadedCallback.onAppCharmLoaded(appCharm, canPurchaseOnGoogleDetails);
				}
			}
		};

		// Try assessing based on status (start with basic context, ending with Google Play Service)
		switch(status){
			case 0:
				switch(getAppFlavour(context)){
					case FLAVOUR_FREEMIUM:
						nextCallback.onAppCharmLoaded(CHARM_UNABLE_TO_DETERMINE, null);
						break;
					case FLAVOUR_FREE:
						finalOnAppCharmLoadedCallback.onAppCharmLoaded(CHARM_TWO_DATASETS_ONLY, null);
						break;
					case FLAVOUR_PRO:
						finalOnAppCharmLoadedCallback.onAppCharmLoaded(CHARM_FULL, null);
						break;
				}
				break;
			case 1:
				// Ask for license code
				askLicenseCode(context, nextCallback);
				break;
			case 2:
				// Ask for Google Play Service
				askGooglePlayBillingService(context, nextCallback);
				break;
			default:
				// No method provided a definitive result
				finalOnAppCharmLoadedCallback.onAppCharmLoaded(CHARM_UNABLE_TO_DETERMINE, null);
				break;
		}
	}

	public void disconnect(Context context){
		disconnectFromGooglePlayBillingService(context);
	}

	public interface OnAppCharmLoadedCallback {
		public void onAppCharmLoaded(int appCharm, Map<String, String> productDetails);
	}

	private interface OnServiceConnectedCallback{
		public void onServiceConnected(boolean connected);
	}

}
