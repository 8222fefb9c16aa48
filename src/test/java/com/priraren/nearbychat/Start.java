/*
 * One test that asserts nothing, so it passes whatever the screen shows. What it yields is the
 * printed title, the searching text, each recipient row as name and endpoint id, and the debug
 * log.
 */
package com.priraren.nearbychat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric, Android's host here (run with mvn -q test -Dtest=Start): the device
 * is on a Wi-Fi network, MainActivity is created, started and resumed, the main looper runs, and
 * what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is set before the activity is built because MainActivity reads it at launch.
        // Without Wi-Fi the searching text would show no_wifi instead, as MainActivityTest checks.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Posted callbacks run only when the looper idles, so without this the list and log may
        // not have their content yet.
        shadowOf(getMainLooper()).idle();
        System.out.println("== " + activity.getTitle() + " ==");
        System.out.println(((TextView) activity.findViewById(R.id.text_searching)).getText());
        ListView list = (ListView) activity.findViewById(R.id.generic_listview);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows come from the adapter with no recycled view, not from ListView's children, so
            // every item prints whether or not it was laid out.
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("- " + ((TextView) row.findViewById(R.id.title_textview)).getText()
                    + " (" + ((TextView) row.findViewById(R.id.value_textview)).getText() + ")");
        }
        System.out.println("-- debug log --" + ((TextView) activity.findViewById(R.id.debug_text)).getText());
    }
}
