/*
 * Robolectric tests drive MainActivity through its views, menus and dialogs, then check titles,
 * list adapters, the debug log text and shadow records of toasts, broadcasts and services. Every
 * test starts on Wi-Fi, and each device is launched after its nick name is stored. Dialog helpers
 * always act on the latest dialog shown by any device, so the order of steps decides which device
 * answers. The main looper runs only when idled, so each step idles before the test reads results.
 * Controllers are kept per activity so one device can later be stopped, paused or reconfigured.
 */
package com.priraren.nearbychat;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.priraren.nearbychat.adapter.ChatMessageAdapter;
import com.priraren.nearbychat.adapter.RecipientAdapter;
import com.priraren.nearbychat.model.ChatMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs of MainActivity, each through the activity as the app runs it. Every MainActivity of a
 * test is one device: the Nearby stand-in carries requests and messages between them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Equal to what Share.share sends for empty text with useAmazonStore false: the Play prefix
     * joined to the package name.
     */
    private static final String STORE_LINK = "https://play.google.com/store/apps/details?id=com.priraren.nearbychat";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The package-named private file: tests write nick_name and reliable_message here before
     * launching, and read back what the settings dialog saved.
     */
    private final SharedPreferences preferences = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    /**
     * Only a controller can move its device through pause, stop, destroy or a configuration
     * change, so each is kept under its activity.
     */
    private final Map<MainActivity, ActivityController<MainActivity>> controllers = new HashMap<>();

    /**
     * Runs before every test, so each device starts on connected Wi-Fi unless the test calls
     * network with another type before launching it.
     */
    @Before
    public void onWifi() {
        network(ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Replaces the shadow's active network with a connected, available one of the given type and
     * subtype 0.
     */
    private void network(int type) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /**
     * The main looper runs posted work only when idled. Without this, work a step posted would not
     * yet have run when the test reads the views.
     */
    private static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    /** Launches a device whose stored nick name is the given one (none for null). */
    private MainActivity device(String nickName) {
        // commit writes before returning, so the launched activity sees the value. putString with
        // null removes the key, leaving the device with no stored name.
        preferences.edit().putString("nick_name", nickName).commit();
        // setup runs create, start, postCreate, resume and visible; idle then lets the startup
        // work queued meanwhile finish.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView list(MainActivity activity) {
        return (ListView) activity.findViewById(R.id.generic_listview);
    }

    /**
     * Builds a fresh view from the adapter with no recycled row, so the row shows the item now at
     * that position without any layout pass.
     */
    private static View row(MainActivity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    /**
     * This is the latest dialog of any device, since all devices share one process. The cast fails
     * if that dialog is not a support AlertDialog.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return text(dialog.getWindow().getDecorView(), android.R.id.message);
    }

    private static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    private static void menu(MainActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Taps the recipient with that name and confirms the request. */
    private static void ask(MainActivity activity, String name) {
        // Every row is checked, so duplicate names would each be clicked. If no row matches,
        // nothing is clicked and the check below fails.
        for (int i = 0; i < list(activity).getCount(); i++) {
            if (name.equals(text(row(activity, i), R.id.title_textview))) {
                list(activity).performItemClick(row(activity, i), i, i);
            }
        }
        // The confirmation embeds the tapped name through send_request_message; confirming it
        // sends the request to that device.
        assertEquals(activity.getString(R.string.send_request_message, name), message(dialog()));
        press(BUTTON_POSITIVE);
    }

    /** Alice asks Bob and Bob accepts. */
    private MainActivity[] aliceAndBobChatting() {
        MainActivity alice = device("Alice");
        MainActivity bob = device("Bob");
        ask(alice, "Bob");
        // The latest dialog is now Bob's incoming request, so this press accepts it on Bob's side.
        press(BUTTON_POSITIVE);
        return new MainActivity[]{alice, bob};
    }

    private static void send(MainActivity activity, String message) {
        ((EditText) activity.findViewById(R.id.text_input)).setText(message);
        ((EditText) activity.findViewById(R.id.text_input)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        idle();
    }

    @Test
    public void launchShowsTheSearchingListAndStartsNearby() {
        // With no stored nick name the title is the app name and the list holds recipients. The
        // input row stays hidden until a chat opens.
        MainActivity activity = device(null);
        assertEquals("NearbyChat", activity.getTitle().toString());
        assertEquals(activity.getString(R.string.searching), text(activity, R.id.text_searching));
        assertTrue(list(activity).getAdapter() instanceof RecipientAdapter);
        assertEquals(View.GONE, activity.findViewById(R.id.textContainer).getVisibility());
        String log = text(activity, R.id.debug_text);
        assertTrue(log, log.contains("startAdvertising:onResult: SUCCESS") && log.contains("startDiscovery:onResult: SUCCESS"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutWifiNearbyWaitsAndWifiIsSwitchedOn() {
        // Mobile data with Wi-Fi off at launch: Nearby must not start (no onResult in the log),
        // and the activity switches Wi-Fi on itself.
        network(ConnectivityManager.TYPE_MOBILE);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        MainActivity activity = device(null);
        assertEquals(activity.getString(R.string.no_wifi), text(activity, R.id.text_searching));
        assertFalse(text(activity, R.id.debug_text).contains("onResult"));
        assertTrue(wifi.isWifiEnabled());
    }

    @Test
    public void discoveryListsEachOtherDeviceOnce() {
        MainActivity alice = device("Alice");
        MainActivity bob = device(null);
        assertEquals(1, list(alice).getCount());
        // A device without a stored nick name advertises Build.MANUFACTURER and Build.MODEL joined
        // by a space.
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(row(alice, 0), R.id.title_textview));
        assertEquals("Alice", text(row(bob, 0), R.id.title_textview));
        String bobId = text(row(alice, 0), R.id.value_textview);
        // A repeat of Bob's endpoint id and an endpoint with an empty device id must both leave
        // the single row as it is.
        alice.onEndpointFound(bobId, "device", "service", "Bob again");
        alice.onEndpointFound("endpoint-without-device", "", "service", "Eve");
        assertEquals(1, list(alice).getCount());
        // Losing an unknown id changes nothing, while losing Bob's id removes his row.
        alice.onEndpointLost("unknown");
        assertEquals(1, list(alice).getCount());
        alice.onEndpointLost(bobId);
        assertEquals(0, list(alice).getCount());
    }

    @Test
    public void anAcceptedRequestOpensTheChatTitledWithThePeer() {
        // After acceptance both devices switch to ChatMessageAdapter. The requester's title
        // becomes the peer's name and the input row appears.
        MainActivity[] pair = aliceAndBobChatting();
        assertEquals("Bob", pair[0].getTitle().toString());
        assertTrue(list(pair[0]).getAdapter() instanceof ChatMessageAdapter);
        assertEquals(View.VISIBLE, pair[0].findViewById(R.id.textContainer).getVisibility());
        assertTrue(list(pair[1]).getAdapter() instanceof ChatMessageAdapter);
    }

    @Test
    public void aRejectedRequestShowsTheErrorDialog() {
        MainActivity alice = device("Alice");
        device("Bob");
        ask(alice, "Bob");
        // Bob declines, and Alice then shows error_request_message with Bob's name and keeps the
        // app-name title.
        press(BUTTON_NEGATIVE);
        assertEquals(alice.getString(R.string.error_request_message, "Bob"), message(dialog()));
        assertEquals("NearbyChat", alice.getTitle().toString());
    }

    @Test
    public void requestDialogsAnsweredAfterStopSendNothing() {
        MainActivity alice = device("Alice");
        MainActivity bob = device("Bob");
        // Alice taps Bob but stops before confirming. The confirmation answered afterwards must
        // not reach Bob, whose log shows no onConnectionRequest.
        list(alice).performItemClick(row(alice, 0), 0, 0);
        controllers.get(alice).stop();
        press(BUTTON_POSITIVE);
        assertFalse(text(bob, R.id.debug_text).contains("onConnectionRequest"));
        MainActivity carol = device("Carol");
        // Carol asks Bob, then Bob stops before his request dialog is answered. Declining
        // afterwards must leave Carol unconnected.
        ask(carol, "Bob");
        controllers.get(bob).stop();
        press(BUTTON_NEGATIVE);
        assertEquals("NearbyChat", carol.getTitle().toString());
    }

    @Test
    public void acceptingARequestWhileChattingDropsTheCurrentPeer() {
        MainActivity[] pair = aliceAndBobChatting();
        MainActivity carol = device("Carol");
        ask(carol, "Bob");
        // Bob, already chatting with Alice, accepts Carol. He now chats with Carol, and Alice
        // falls back to the recipient list.
        press(BUTTON_POSITIVE);
        assertEquals("Carol", pair[1].getTitle().toString());
        assertEquals("Bob", carol.getTitle().toString());
        assertEquals("NearbyChat", pair[0].getTitle().toString());
        assertTrue(list(pair[0]).getAdapter() instanceof RecipientAdapter);
    }

    @Test
    public void sendShowsTheOwnMessageAndThePeerReceivesIt() {
        MainActivity[] pair = aliceAndBobChatting();
        ((EditText) pair[0].findViewById(R.id.text_input)).setText("hello");
        // The counter shows the typed byte count over the reliable limit; five ASCII characters
        // count as five.
        assertEquals("5/4096 bytes", text(pair[0], R.id.text_count));
        send(pair[0], "hello");
        // Sending clears the input. The sender's first row is its own message, and the receiver's
        // first row is the same text marked not own.
        assertEquals("", text(pair[0], R.id.text_input));
        ChatMessage own = (ChatMessage) list(pair[0]).getItemAtPosition(0);
        ChatMessage received = (ChatMessage) list(pair[1]).getItemAtPosition(0);
        assertTrue(own.isOwn());
        assertFalse(received.isOwn());
        assertEquals("hello", received.getText());
    }

    @Test
    public void theByteLimitFollowsReliability() {
        MainActivity reliable = device(null);
        EditText input = (EditText) reliable.findViewById(R.id.text_input);
        TextView counter = (TextView) reliable.findViewById(R.id.text_count);
        // A string of 4096 'a' characters, exactly the reliable limit, still shows the send button
        // and the normal counter colour.
        input.setText(new String(new char[4096]).replace('\0', 'a'));
        assertEquals(View.VISIBLE, reliable.findViewById(R.id.button_send_input).getVisibility());
        assertEquals(ContextCompat.getColor(app, R.color.colorCounter), counter.getCurrentTextColor());
        // One byte over hides the send button and switches the counter to colorCounterError. The
        // send key is then ignored, so all 4097 characters stay in the input.
        input.append("a");
        assertEquals(View.INVISIBLE, reliable.findViewById(R.id.button_send_input).getVisibility());
        assertEquals(ContextCompat.getColor(app, R.color.colorCounterError), counter.getCurrentTextColor());
        input.onEditorAction(EditorInfo.IME_ACTION_SEND);
        assertEquals(4097, input.length());

        // With reliable_message false before launch the limit is 1168 bytes, so 1169 characters
        // are over it and the button hides.
        preferences.edit().putBoolean("reliable_message", false).commit();
        MainActivity unreliable = device(null);
        ((EditText) unreliable.findViewById(R.id.text_input)).setText(new String(new char[1169]).replace('\0', 'a'));
        assertEquals("1169/1168 bytes", text(unreliable, R.id.text_count));
        assertEquals(View.INVISIBLE, unreliable.findViewById(R.id.button_send_input).getVisibility());
    }

    @Test
    public void longPressCopiesAMessage() {
        MainActivity[] pair = aliceAndBobChatting();
        send(pair[0], "hello");
        ListView list = list(pair[1]);
        list.getOnItemLongClickListener().onItemLongClick(list, row(pair[1], 0), 0, 0);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The long press on Bob's received row puts its text on the primary clip, and a
        // message_copied toast confirms it.
        assertEquals("hello", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.message_copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backLeavesTheChatAndThePeerSearchesAgain() {
        MainActivity[] pair = aliceAndBobChatting();
        // Back in a chat returns Alice to the recipient list and disconnects Bob, who must restart
        // advertising and discovery.
        pair[0].onBackPressed();
        idle();
        assertTrue(list(pair[0]).getAdapter() instanceof RecipientAdapter);
        assertEquals("NearbyChat", pair[1].getTitle().toString());
        assertTrue(list(pair[1]).getAdapter() instanceof RecipientAdapter);
        String log = text(pair[1], R.id.debug_text);
        // Only the log from onDisconnected on is searched, so the starts logged at launch cannot
        // satisfy the check.
        log = log.substring(log.indexOf("onDisconnected"));
        assertTrue(log, log.contains("startAdvertising") && log.contains("startDiscovery"));
    }

    @Test
    public void settingsSaveANonBlankNameAndReliability() {
        MainActivity activity = device(null);
        // The name field opens with the default device name. A whitespace-only name disables the
        // positive button, so blank names are judged after trimming.
        menu(activity, R.id.action_settings);
        AlertDialog dialog = dialog();
        EditText name = (EditText) dialog.findViewById(R.id.edit_name);
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, name.getText().toString());
        name.setText("  ");
        assertFalse(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        name.setText("Alice");
        assertTrue(dialog.getButton(BUTTON_POSITIVE).isEnabled());
        ((SwitchCompat) dialog.findViewById(R.id.reliable_switch)).setChecked(false);
        assertEquals(activity.getString(R.string.unreliable_info), text(dialog.getWindow().getDecorView(), R.id.reliable_info));
        // Saving stores both preferences and switches the counter to the 1168 limit. It also
        // restarts advertising, which must succeed after stopAdvertising in the log.
        press(BUTTON_POSITIVE);
        assertEquals("Alice", preferences.getString("nick_name", null));
        assertFalse(preferences.getBoolean("reliable_message", true));
        assertEquals("0/1168 bytes", text(activity, R.id.text_count));
        String log = text(activity, R.id.debug_text);
        assertTrue(log, log.substring(log.indexOf("stopAdvertising")).contains("startAdvertising:onResult: SUCCESS"));
    }

    @Test
    public void shareUsesFacebookWhenInstalledElseTheChooser() {
        MainActivity activity = device(null);
        // No app takes Facebook's send intent yet, so the menu falls back to the chooser, whose
        // text is just the store link.
        menu(activity, R.id.action_share_facebook);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(STORE_LINK, share.getStringExtra(Intent.EXTRA_TEXT));

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        facebook.activityInfo.name = "ShareActivity";
        // Registering an activity for the exact intent that ShareDialog.canShow resolves makes it
        // true, so the second tap sends straight to that package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.facebook.katana"), facebook);
        menu(activity, R.id.action_share_facebook);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.katana", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains(STORE_LINK));
    }

    @Test
    public void addShortcutBroadcastsTheListenerIntent() {
        MainActivity activity = device(null);
        // The last broadcast must be the launcher's install action. It wraps an intent with the
        // LISTENER action aimed at MainActivity.
        menu(activity, R.id.action_add_shortcut);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent install = broadcasts.get(broadcasts.size() - 1);
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", install.getAction());
        Intent shortcut = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals("com.priraren.nearbychat.LISTENER", shortcut.getAction());
        assertEquals(MainActivity.class.getName(), shortcut.getComponent().getClassName());
    }

    @Test
    public void licenceShowsThePlayServicesText() {
        MainActivity activity = device(null);
        menu(activity, R.id.action_license);
        assertTrue(message(dialog()).contains("licence"));
    }

    @Test
    public void aboutRatesInTheStoreAndEveryTwelfthTapShowsTheImage() {
        MainActivity activity = device(null);
        // The first tap shows the about dialog with the version. Its positive button opens the
        // app's market page.
        menu(activity, R.id.action_info);
        assertTrue(message(dialog()).startsWith("Version: 1.0"));
        press(BUTTON_POSITIVE);
        assertEquals("market://details?id=com.priraren.nearbychat", shadowOf(activity).getNextStartedActivity().getDataString());
        // Eleven more taps make twelve. On the twelfth, the negative button reads sircily and the
        // device vibrates for 120 ms.
        for (int tap = 2; tap <= 12; tap++) {
            menu(activity, R.id.action_info);
        }
        assertEquals(activity.getString(R.string.sircily), dialog().getButton(BUTTON_NEGATIVE).getText().toString());
        assertEquals(120, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void linkRestartsAdvertisingAndDiscovery() {
        MainActivity activity = device(null);
        // Nearby is already running from launch, so restarting it logs the already-advertising and
        // already-discovering statuses.
        menu(activity, R.id.action_link);
        String log = text(activity, R.id.debug_text);
        assertTrue(log, log.contains("STATUS_ALREADY_ADVERTISING") && log.contains("STATUS_ALREADY_DISCOVERING"));
    }

    @Test
    public void theWifiTaskRestartsNearbyAndStopCancelsIt() {
        MainActivity activity = device(null);
        // Launching scheduled the Wi-Fi task, which Robolectric records as a start of
        // MyTaskService.
        Intent task = shadowOf(app).getNextStartedService();
        assertEquals(MyTaskService.class.getName(), task.getComponent().getClassName());
        // Running the service with that intent must lead the activity to restart Nearby, which
        // shows up as the already-advertising status.
        Robolectric.buildService(MyTaskService.class, task).create().startCommand(0, 1);
        idle();
        assertTrue(text(activity, R.id.debug_text).contains("STATUS_ALREADY_ADVERTISING"));
        // Pausing and stopping cancels the task, which is recorded as a stop of MyTaskService.
        controllers.get(activity).pause().stop();
        assertEquals(MyTaskService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void theBannerLoadsAndFollowsTheActivity() {
        MainActivity activity = device(null);
        AdView layoutAd = (AdView) activity.findViewById(R.id.adView);
        assertNotNull(layoutAd.getLoadedRequest());
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        ActivityController<MainActivity> controller = controllers.get(activity);
        // A landscape change keeps the same activity instance. The layout banner is destroyed, and
        // a new SMART_BANNER is added as the container's last child and loaded.
        controller.configurationChange(landscape);
        assertSame(activity, controller.get());
        assertTrue(layoutAd.isDestroyed());
        ViewGroup container = (ViewGroup) activity.findViewById(R.id.adViewLayout);
        AdView banner = (AdView) container.getChildAt(container.getChildCount() - 1);
        assertSame(AdSize.SMART_BANNER, banner.getAdSize());
        assertNotNull(banner.getLoadedRequest());
        // The new banner pauses, resumes and is destroyed along with the activity's lifecycle.
        controller.pause();
        assertTrue(banner.isPaused());
        controller.resume();
        assertFalse(banner.isPaused());
        controller.pause().stop().destroy();
        assertTrue(banner.isDestroyed());
    }

    @Test
    public void stopEndsTheChatAndTheAdvertising() {
        MainActivity[] pair = aliceAndBobChatting();
        // Alice stopping ends the chat for Bob. Because Alice also stops advertising, Bob's
        // recipient list stays empty.
        controllers.get(pair[0]).pause().stop();
        idle();
        assertEquals("NearbyChat", pair[1].getTitle().toString());
        assertEquals(0, list(pair[1]).getCount());
    }
}
