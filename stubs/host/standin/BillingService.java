/*
 * Stand-in for the store app's in-app billing service (com.android.vending, action BIND below), for the tests and
 * the start (host code, not packed into the app); Host.setUp registers it with Robolectric. It answers as for a user
 * who has bought nothing: getPurchases owns nothing, getSkuDetails describes each asked item, getBuyIntent gives a
 * buy intent (the store's purchase screen). Only a test may set paid, which makes getPurchases own the asked items.
 */
package standin;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

public class BillingService extends Service {
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    public static final String PURCHASE = "com.android.vending.billing.PURCHASE";
    public static boolean paid;

    @Override
    public IBinder onBind(Intent intent) {
        return new IInAppBillingService.Stub() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                ArrayList<String> items = new ArrayList<>();
                if (paid) items.add("unlimited_datasets");
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(items));
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(items));
                return result;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
                ArrayList<String> details = new ArrayList<>();
                for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
                    details.add("{\"productId\": \"" + sku + "\", \"type\": \"" + type + "\", \"price\": \"EUR 2.99\","
                            + " \"title\": \"Unlimited datasets\", \"description\": \"Download any number of datasets\"}");
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", details);
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
                Intent purchase = new Intent(PURCHASE).setPackage("com.android.vending")
                        .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putParcelable("BUY_INTENT",
                        PendingIntent.getActivity(BillingService.this, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
                return result;
            }
        };
    }
}
