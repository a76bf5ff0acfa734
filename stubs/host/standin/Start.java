/*
 * The start (host code, not packed into the app; README: mvn -q -B test -Dtest=Start): starts the stand-in server
 * with the JVM pointed at it (Host.setUp), opens the launcher activity DatasetListActivity under Robolectric as the
 * launcher starts it, lets its catalogue refresh arrive, and prints what the screen shows: the title, then every
 * shown text and image description of the view tree, list rows included. Not a test: the suite does not run it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quaratec.bioguide.R;
import com.quaratec.bioguide.datasets.DatasetListActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        SpeciesServer server = Host.setUp();
        System.out.println("Stand-in server on 127.0.0.1:" + server.port() + " (the JVM's HTTP proxy)");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), DatasetListActivity.class);
        DatasetListActivity activity = Robolectric.buildActivity(DatasetListActivity.class, launcher).setup().get();
        SwipeRefreshLayout refresh = activity.findViewById(R.id.dataset_list_swipe_refresh_layout);
        ListView list = activity.findViewById(R.id.dataset_list_dataset_list_view);
        for (int i = 0; i < 400 && (refresh.isRefreshing() || list.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getActionBar().getTitle());
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getContentDescription() != null) {
            System.out.println(indent + "[" + view.getContentDescription() + "]");
        }
        if (view instanceof ListView && ((ListView) view).getAdapter() != null) {
            ListAdapter rows = ((ListView) view).getAdapter();
            for (int i = 0; i < rows.getCount(); i++) {
                System.out.println(indent + "- row " + (i + 1));
                print(rows.getView(i, null, (ListView) view), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
