/*
 * Runs a nearby chat screen on Google Play services Nearby Connections: once the API client
 * connects, the device both advertises itself and discovers peers, and found peers fill a
 * recipient list. Tapping a recipient sends a connection request, and an incoming request is
 * accepted or rejected through a dialog. Either path ends in setConnectionState(NEARBY_CONNECTED),
 * which swaps the shared ListView from the recipient adapter to the chat adapter. Messages are
 * sent as byte payloads, reliable or unreliable according to a saved preference. Lifecycle
 * callbacks connect and tear down the client, schedule a one-off Wi-Fi task whose broadcast
 * retriggers discovery, and manage the banner ad.
 */
package com.priraren.nearbychat;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutCompat;
import android.support.v7.widget.ListViewCompat;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.priraren.nearbychat.adapter.ChatMessageAdapter;
import com.priraren.nearbychat.adapter.RecipientAdapter;
import com.priraren.nearbychat.model.ChatMessage;
import com.priraren.nearbychat.model.Recipient;
import com.priraren.nearbychat.utils.DateUtils;
import com.priraren.nearbychat.utils.Share;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.nearby.Nearby;
import com.google.android.gms.nearby.connection.AppIdentifier;
import com.google.android.gms.nearby.connection.AppMetadata;
import com.google.android.gms.nearby.connection.Connections;
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes;

import io.fabric.sdk.android.Fabric;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for clicks, API client callbacks, incoming connection requests,
 * endpoint discovery and incoming messages, so all Nearby events land on the methods below and
 * share the fields declared here.
 */
public class MainActivity extends AppCompatActivity implements
        View.OnClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        Connections.ConnectionRequestListener, Connections.EndpointDiscoveryListener,
        Connections.MessageListener {

    /***** AD *****/
    private LinearLayoutCompat adContainer;
    private AdView adView;
    /**
     * Built once in setupAds and reused by recreateAdView after a configuration change.
     */
    private AdRequest adRequest;
    /***** Facebook *****/
    private CallbackManager callbackManager;
    /**
     * Chooses between two sets of store URIs in the about dialog and in the share helpers; it is
     * never changed, so the else branches are the ones taken.
     */
    private boolean useAmazonStore = false;
    /**
     * Counts about-dialog openings; it is reset to 0 on reaching 12, so the byte never gets near
     * overflow.
     */
    private byte clickCount = 0;
    /***** Google API *****/
    private GoogleApiClient apiClient;
    /**
     * Obtained in setupConnectionReceiver; used to schedule the Wi-Fi task in onResume and to
     * cancel it in onStop.
     */
    private GcmNetworkManager gcmNetworkManager;
    private SharedPreferences preferences;
    /**
     * Created in onCreate and registered in onStart and unregistered in onStop, so it must exist
     * before the first onStart.
     */
    private BroadcastReceiver connectionReceiver;
    /**
     * Tag under which startWifiTask schedules its one-off task.
     */
    public static final String TASK_TAG_WIFI = "wifi_task";
    /**
     * Loaded from the "reliable_message" preference (default true) and changed only from the
     * settings dialog; it picks both the send method and the byte limit shown by the input
     * counter.
     */
    private volatile boolean reliableMessages = true;
    /**
     * Remote endpoint of the current chat, written only when an outgoing request succeeds or an
     * incoming one is accepted; sendMessage and the back and accept handlers target it.
     */
    private String endpointId;
    /**
     * Peer name shown as the title once connected.
     */
    private String connectedName;
    /***** UI elements *****/
    private AppCompatTextView searchingText;
    private AppCompatEditText inputField;
    private AppCompatTextView debugText;
    private ClipboardManager clipboardManager;
    private ListViewCompat listView;
    private RecipientAdapter recipientAdapter;
    private ChatMessageAdapter chatAdapter;
    /**
     * Holds at most one connection-related dialog at a time; each new request dialog dismisses the
     * previous one before replacing it.
     */
    private AlertDialog alertDialog;
    /**
     * Backing list handed to RecipientAdapter; onEndpointFound scans it for duplicate endpoint
     * ids.
     */
    private List<Recipient> recipients = new ArrayList<>();
    /**
     * Backing list for ChatMessageAdapter, cleared whenever the state falls back to idle or
     * connecting.
     */
    private List<ChatMessage> messages = new ArrayList<>();
    private InputMethodManager inputMethodManager;
    /**
     * Posted with a delay by scheduleKeyboard so the soft keyboard opens after the chat view has
     * been swapped in and focused.
     */
    private final Runnable showKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.showSoftInput(inputField, 0);
        }
    };
    /**
     * Counterpart of showKeyboardTask; it needs the input field's window token.
     */
    private final Runnable hideKeyboardTask = new Runnable() {
        @Override
        public void run() {
            inputMethodManager.hideSoftInputFromWindow(inputField.getWindowToken(), 0);
        }
    };
    /**
     * Consecutive codes for the connection states; only IDLE, CONNECTING and CONNECTED change the
     * UI in setConnectionState, while STARTED and DISCOVERING are only recorded.
     */
    private static final int NEARBY_IDLE = 1023;
    private static final int NEARBY_CONNECTING = 1024;
    private static final int NEARBY_STARTED = 1025;
    private static final int NEARBY_DISCOVERING = 1026;
    private static final int NEARBY_CONNECTED = 1027;
    @NearbyConnectionState
    private int connectionState = NEARBY_IDLE;
    /**
     * Restricts annotated ints to the five state constants; CLASS retention keeps it out of the
     * runtime.
     */
    @IntDef({NEARBY_IDLE, NEARBY_CONNECTING, NEARBY_STARTED, NEARBY_DISCOVERING, NEARBY_CONNECTED})
    @Retention(RetentionPolicy.CLASS)
    public @interface NearbyConnectionState {
    }
    /**
     * Recipient-list tap handler, attached only while not connected.
     */
    private AdapterView.OnItemClickListener itemClickListener;
    /**
     * Chat-list long-press handler for copying a message, attached only while connected.
     */
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    /**
     * Wraps a title in an HTML font tag coloured with colorPrimary so that toSpanned can render it
     * in dialog titles.
     */
    private String wrapInColorFont(String titolo) {
        String fontTag;
        // When the colour resource cannot be found, a fixed hex colour is used instead, so the
        // title is always wrapped.
        try {
            int colore = ContextCompat.getColor(this, R.color.colorPrimary);
            fontTag = "<font color='" + colore + "'>" + titolo + "</font>";
        } catch (Resources.NotFoundException e) {
            fontTag = "<font color='#186E8F'>" + titolo + "</font>";
        }
        return fontTag;
    }
    /**
     * Converts the HTML produced by wrapInColorFont into a Spanned, using the flagged overload on
     * Android N and later and the deprecated one before that.
     */
    @SuppressWarnings("deprecation")
    private Spanned toSpanned(String text) {
        Spanned spanned;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            spanned = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY);
        } else {
            spanned = Html.fromHtml(text);
        }
        return spanned;
    }
    /* End UI Helper */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up, in order: crash reporting, layout, screen kept on, system services,
        // preferences, ads, views and adapters, list listeners, the input field, the Play services
        // check, the broadcast receiver and finally the API client. The views must exist before
        // setupInput and the first setConnectionState call.
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics(), new Answers());
        setContentView(R.layout.activity_main);
        // Keeps the screen on for as long as this window is visible, so it does not sleep during a
        // chat or a search.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            inputMethodManager = getSystemService(InputMethodManager.class);
        } else {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        preferences = getApplicationContext().getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        // Restores the reliable/unreliable choice before setupInput runs, so the first counter
        // text already uses the right limit.
        reliableMessages = preferences.getBoolean("reliable_message", true);
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        setupAds();
        debugText = (AppCompatTextView) findViewById(R.id.debug_text);
        debugText.setMovementMethod(new ScrollingMovementMethod());
        searchingText = (AppCompatTextView) findViewById(R.id.text_searching);
        recipientAdapter = new RecipientAdapter(this, recipients);
        chatAdapter = new ChatMessageAdapter(this, messages);
        itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Reads the peer's name and endpoint id back from the row's title and value views
                // instead of looking them up by position; rows lacking either one are ignored.
                if (view != null) {
                    AppCompatTextView titolo = (AppCompatTextView) view.findViewById(R.id.title_textview);
                    AppCompatTextView value = (AppCompatTextView) view.findViewById(R.id.value_textview);
                    if (titolo != null && value != null) {
                        final String idPair = value.getText().toString();
                        final String nomePair = titolo.getText().toString();
                        if (TextUtils.isEmpty(idPair) || TextUtils.isEmpty(nomePair)) {
                            return;
                        }
                        // Replaces any dialog still on screen so that two connection dialogs never
                        // stack.
                        if (alertDialog != null && alertDialog.isShowing()) {
                            alertDialog.dismiss();
                        }
                        alertDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(toSpanned(wrapInColorFont(getString(R.string.connection_request_title))))
                                .setIcon(R.drawable.ic_device_hub)
                                .setMessage(String.format(getString(R.string.send_request_message), nomePair))
                                .setCancelable(false)
                                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        connectTo(idPair, nomePair);
                                    }
                                })
                                .setNegativeButton(getString(android.R.string.cancel), null)
                                .create();
                        // Skips showing while the activity is finishing, because a dialog cannot
                        // attach to a window that is going away.
                        if (alertDialog != null && !isFinishing()) {
                            alertDialog.show();
                        }
                    }
                }
            }
        };
        itemLongClickListener = new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
                if (view != null && clipboardManager != null) {

                    // Copies the message text of the pressed row to the clipboard under the app
                    // name as its label; empty messages are not copied.
                    AppCompatTextView messageTextView = (AppCompatTextView) view.findViewById(R.id.message_textview);
                    if (messageTextView != null) {
                        String testo = messageTextView.getText().toString();
                        if (!TextUtils.isEmpty(testo)) {
                            ClipData clipData = ClipData.newPlainText(getString(R.string.app_name), testo);
                            clipboardManager.setPrimaryClip(clipData);
                            showToast(getString(R.string.message_copied));
                        }
                    }
                }
                // Returns false, so the long press is not reported as consumed.
                return false;
            }
        };
        listView = (ListViewCompat) findViewById(R.id.generic_listview);
        // Must run before any setConnectionState call, because that method requests focus on the
        // input field and posts keyboard tasks through it.
        setupInput();
        checkPlayServices();
        setupConnectionReceiver();
        /* Google Nearby */
        createApiClient();
    }
    private void showToast(String messaggio) {
        Toast toast = Toast.makeText(this, messaggio, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    /**
     * Posts the show or hide task 500 ms later on the input field's handler; the hide task does
     * not cancel a pending show task, nor the reverse.
     */
    private void scheduleKeyboard(boolean show) {
        if (show) {
            inputField.postDelayed(showKeyboardTask, 500);
        } else {
            inputField.postDelayed(hideKeyboardTask, 500);
        }
    }
    /**
     * Builds the client only once. Auto-management ties connect and disconnect to this activity's
     * start and stop and reports unresolved errors to onConnectionFailed; both Nearby Connections
     * and Nearby Messages are requested.
     */
    private void createApiClient() {
        if (apiClient == null) {
            apiClient = new GoogleApiClient.Builder(this)
                    .addApi(Nearby.CONNECTIONS_API)
                    .addApi(Nearby.MESSAGES_API)
                    .addOnConnectionFailedListener(this)
                    .addConnectionCallbacks(this)
                    .enableAutoManage(this, this)
                    .build();
        }
    }
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Shows the library's error message when there is one, always replaces the searching text
        // with the permission notice, and returns the UI to the recipient list.
        final String message = connectionResult.getErrorMessage();
        if (!TextUtils.isEmpty(message)) {
            showSnackbar("Exception while connecting to Google Play services: " + message);
        }
        if (searchingText != null) {
            searchingText.setText(getString(R.string.missing_nearby_permission));
        }
        logDebug("onConnectionFailed: " + connectionResult);
        setConnectionState(NEARBY_IDLE);
    }
    @Override
    public void onConnectionSuspended(int cause) {
        // Drops back to the idle recipient view and asks the client to reconnect; onConnected will
        // then restart advertising and discovery.
        showSnackbar("Connection suspended. Error code: " + cause);
        setConnectionState(NEARBY_IDLE);
        if (apiClient != null) {
            apiClient.reconnect();
        }
    }
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Requests advertising and discovery first, then marks the state as connecting, which
        // resets the list to recipients and clears old chat messages.
        startNearbyIfConnected();
        setConnectionState(NEARBY_CONNECTING);
    }
    /**
     * Both Nearby operations are started together, so this device can be found by peers and can
     * find them too; nothing happens while the client is disconnected.
     */
    private void startNearbyIfConnected() {
        if (apiClient != null && apiClient.isConnected()) {
            startAdvertising();
            startDiscovery();
        }
    }
    private void showSnackbar(String message) {
        // A snackbar needs a root view to attach to; if the container is missing, the message is
        // dropped.
        View rootView = findViewById(R.id.activity_main_container);
        if (rootView != null) {
            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
        }
    }
    /**
     * Forces the ad container and the ad view visible, then loads a banner only when the ad unit
     * checks pass. If they fail, the activity is finished.
     */
    private void setupAds() {
        adContainer = (LinearLayoutCompat) findViewById(R.id.adViewLayout);
        if (adContainer.getVisibility() != View.VISIBLE) {
            adContainer.setVisibility(View.VISIBLE);
        }
        adView = (AdView) findViewById(R.id.adView);
        if (adView != null && adView.getVisibility() != View.VISIBLE) {
            adView.setVisibility(View.VISIBLE);
        }
        if (adView != null && "ca-app-pub-0000000000000000/0000000000".equals(adView.getAdUnitId()) && "ca-app-pub-0000000000000000/0000000000".equals(getString(R.string.banner_ad_unit_id))) {
            // Switches the ad view to software rendering on API 11 and later before it loads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                adView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
            adRequest = new AdRequest.Builder()
                    .addTestDevice("1A95D2167602BE2C6934579080412083")
                    .build();
            // The ad loads only when DateUtils.dataDopo(22, 5, 2017) returns true; otherwise the
            // view is hidden with GONE so it takes no space.
            if (DateUtils.dataDopo(22, 5, 2017)) {
                adView.loadAd(adRequest);
            } else {
                adView.setVisibility(View.GONE);
            }
        } else {
            finish();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (adView != null) {
            adView.destroy();
            adContainer.removeView(adView);
        }
        recreateAdView();
    }
    /**
     * Creates the replacement banner in code with SMART_BANNER sizing and reuses the AdRequest
     * from setupAds, applying the same dataDopo check as the layout-based view.
     */
    private void recreateAdView() {
        adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(AdSize.SMART_BANNER);
        adContainer.addView(adView);
        if (DateUtils.dataDopo(22, 5, 2017)) {
            adView.loadAd(adRequest);
        } else {
            adView.setVisibility(View.GONE);
        }
    }
    /**
     * Every twelfth call vibrates for 120 ms and shows an image dialog, then resets the counter;
     * every other call shows the version dialog. For example, the 11th call shows the version and
     * the 12th shows the image.
     */
    private void showAboutDialog() {
        clickCount++;
        if (clickCount == 12) { //Easter Egg
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(120);
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.sircily);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(true)
                    .setView(imageView)
                    .setNegativeButton(getString(R.string.sircily), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int i) {
                            d.cancel();
                        }
                    });
            AlertDialog infoDialog = builder.create();
            // show() can throw BadTokenException if the window is no longer valid; the dialog is
            // then simply not shown.
            try {
                infoDialog.show();
            } catch (WindowManager.BadTokenException ignore) {
            }
            clickCount = 0;
        } else {
            // Fallback text kept if the package lookup fails.
            String versionName = "AS";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException ignore) {
            }
            String message = getString(R.string.version) + ": " + versionName + "\n\n" + getString(R.string.powered) + " Alex Sample.";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(toSpanned(wrapInColorFont(getString(R.string.app_name))))
                    .setMessage(message)
                    .setCancelable(true)
                    .setIcon(R.mipmap.ic_launcher)
                    .setPositiveButton(getString(R.string.rateIt), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int i) {
                            // Tries the store app URI first; when no activity handles it, or a
                            // SecurityException is thrown, it opens the equivalent store web page
                            // instead, and a second failure is ignored.
                            try {
                                if (useAmazonStore) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + getPackageName())));
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
                                }
                            } catch (SecurityException | ActivityNotFoundException anfe) {
                                try {
                                    if (useAmazonStore) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=" + getPackageName())));
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                    }
                                } catch (SecurityException | ActivityNotFoundException ignore) {
                                }
                            }
                        }
                    })
                    .setNeutralButton(getString(R.string.myApps), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int i) {
                            // Same two-step fallback as the rate button, but for the publisher's
                            // app listing.
                            try {
                                if (useAmazonStore) {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?s=com.priraren")));
                                } else {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Alex+Sample")));
                                }
                            } catch (SecurityException | ActivityNotFoundException anfe) {
                                try {
                                    if (useAmazonStore) {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.amazon.com/gp/mas/dl/android?s=com.priraren")));
                                    } else {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/developer?id=Alex+Sample")));
                                    }
                                } catch (SecurityException | ActivityNotFoundException ignore) {
                                }
                            }
                        }
                    })
                    .setNegativeButton(getString(android.R.string.ok), null);
            AlertDialog infoDialog = builder.create();
            try {
                infoDialog.show();
            } catch (WindowManager.BadTokenException ignore) {
            }
        }
    }
    /**
     * Asks the framework to rebuild the menu, which calls onPrepareOptionsMenu again; this is
     * skipped before API 11, and any throwable is swallowed.
     */
    private void refreshOptionsMenu() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                invalidateOptionsMenu();
            } catch (Exception | Error ignore) {
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem linkItem = menu.findItem(R.id.action_link);
        if (linkItem != null) {
            if (connectionState == NEARBY_CONNECTED) {
                linkItem.setVisible(false);
            } else {
                linkItem.setVisible(true);
            }
        }
        return true;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_link:
                startNearbyIfConnected();
                break;
            case R.id.action_share_facebook:
                // Passes an empty link, which becomes the post's description.
                shareOnFacebook("");
                break;
            case R.id.action_share_other:
                Share.share(MainActivity.this, "", useAmazonStore);
                break;
            case R.id.action_add_shortcut:
                addShortcut();
                break;
            case R.id.action_settings:
                showSettingsDialog();
                break;
            case R.id.action_license:
                showLicense();
                break;
            case R.id.action_info:
                showAboutDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Edits the nickname and reliability mode. Changes are applied only on OK with a non-blank
     * name, and each preference is written only when its value differs from the stored one.
     */
    private void showSettingsDialog() {
        View layout = View.inflate(this, R.layout.settings_layout, null);
        final AppCompatEditText text = (AppCompatEditText) layout.findViewById(R.id.edit_name);
        final SwitchCompat switchView = (SwitchCompat) layout.findViewById(R.id.reliable_switch);
        final AppCompatTextView infoText = (AppCompatTextView) layout.findViewById(R.id.reliable_info);
        // Keeps the switch label and explanation in step with the checked state; the listener is
        // attached before setChecked so the initial state also updates the labels.
        switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                if (checked) {
                    switchView.setText(getString(R.string.reliable));
                    infoText.setText(getString(R.string.reliable_info));
                } else {
                    switchView.setText(getString(R.string.unreliable));
                    infoText.setText(getString(R.string.unreliable_info));
                }
            }
        });
        switchView.setChecked(reliableMessages);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialog = builder
                .setIcon(R.drawable.ic_settings_dark)
                .setTitle(toSpanned(wrapInColorFont(getString(R.string.action_settings))))
                .setView(layout)
                .setCancelable(true)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // A blank name discards the whole dialog, including any change to the
                        // reliability switch.
                        String nomeUtente = text.getText().toString().trim();
                        if (!TextUtils.isEmpty(nomeUtente)) {
                            reliableMessages = switchView.isChecked();
                            SharedPreferences.Editor editor = preferences.edit();
                            String nomePreferences = preferences.getString("nick_name", "");
                            if (TextUtils.isEmpty(nomePreferences) || !nomePreferences.equals(nomeUtente)) {
                                // Save nick name only if changed
                                editor.putString("nick_name", nomeUtente);
                                // Restart API client if it's already connected to update nick name
                                if (apiClient != null && apiClient.isConnected()) {
                                    stopAdvertising();
                                    stopDiscovery();
                                    apiClient.disconnect();
                                    apiClient.connect();
                                }
                            }
                            if (preferences.getBoolean("reliable_message", true) != reliableMessages) {
                                // Save reliability only if changed and refresh the counter
                                editor.putBoolean("reliable_message", reliableMessages);
                                if (inputField != null) {
                                    // Setting the same text again fires the input watcher, so the
                                    // byte counter is redrawn with the new reliable or unreliable
                                    // limit.
                                    inputField.setText(inputField.getText().toString());
                                }
                            }
                            // apply() writes the edits in the background; the in-memory
                            // reliableMessages was already updated above.
                            editor.apply();
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), null)
                .create();
        // The text watcher is attached after show() because getButton returns null until the
        // dialog is shown; it disables OK while the name is blank.
        if (dialog != null) {
            try {
                dialog.show();
            } catch (Throwable ignore) {
            }
            text.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence s, int start,
                                              int before, int count) {
                }
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                }
                public void afterTextChanged(Editable s) {
                    if (dialog.isShowing()) {
                        try {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
                        } catch (Throwable ignore) {
                        }
                    }
                }
            });
            // Builds the default name from the manufacturer and model, e.g. "Maker" and "M1" give
            // "Maker M1", or just the model when the manufacturer is empty. A saved nickname
            // overrides it.
            String nomeUtente = Build.MANUFACTURER;
            if (TextUtils.isEmpty(nomeUtente)) {
                nomeUtente = Build.MODEL;
            } else if (!TextUtils.isEmpty(Build.MODEL)) {
                nomeUtente += " ";
                nomeUtente += Build.MODEL;
            }
            nomeUtente = preferences.getString("nick_name", nomeUtente);
            if (!TextUtils.isEmpty(nomeUtente)) {
                text.setText(nomeUtente);
                try {
                    // Places the cursor at the end of the prefilled name.
                    text.setSelection(nomeUtente.length());
                } catch (Throwable ignore) {
                }
            } else {
                text.setText("");
            }
        }
    }
    /**
     * Asks the launcher for a home-screen shortcut that reopens this activity with a custom
     * action. The "duplicate" extra set to false asks the launcher not to add a second copy, and
     * any failure to broadcast is ignored.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent(this, MainActivity.class);
        shortcutIntent.setAction("com.priraren.nearbychat.LISTENER");
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        addIntent.putExtra("duplicate", false);  //may it's already there so don't duplicate
        try {
            sendBroadcast(addIntent);
        } catch (Throwable ignore) {
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        if (apiClient != null) {
            apiClient.connect();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("GcmTaskService#ACTION_DONE");
        LocalBroadcastManager.getInstance(this).registerReceiver(connectionReceiver, intentFilter);
    }
    @Override
    public void onStop() {
        super.onStop();
        if (apiClient != null && apiClient.isConnected()) {
            Nearby.Connections.stopAllEndpoints(apiClient);
            Nearby.Connections.stopAdvertising(apiClient);
            apiClient.disconnect();
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(connectionReceiver);
        if (gcmNetworkManager != null) {
            gcmNetworkManager.cancelAllTasks(MyTaskService.class);
        }
        if (recipientAdapter != null) {
            recipientAdapter.clear();
            recipientAdapter.notifyDataSetChanged();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        startWifiTask();
        if (!isWifiConnected()) {
            enableWifi();
        }
    }
    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }
    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }
    @Override
    public void onBackPressed() { //Disconnect the current endpoint on back pressed!!!
        if (connectionState == NEARBY_CONNECTED) {
            if (apiClient != null && apiClient.isConnected() && !TextUtils.isEmpty(endpointId)) {
                Nearby.Connections.disconnectFromEndpoint(apiClient, endpointId);
                startNearbyIfConnected();
            }
            setConnectionState(NEARBY_CONNECTING);
        } else {
            super.onBackPressed();
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_send_input:
                sendMessage();
                break;
            default:
                break;
        }
    }
    /**
     * Counts Wi-Fi, and on API 13 and later also Ethernet, as a usable link; a connecting state
     * counts as connected. No active network gives false.
     */
    private boolean isWifiConnected() {
        int[] networkTypes;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            networkTypes = new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET};
        } else {
            networkTypes = new int[]{ConnectivityManager.TYPE_WIFI};
        }
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            for (int networkType : networkTypes) {
                if (networkInfo.getType() == networkType && networkInfo.isConnectedOrConnecting())
                    return true;
            }
        }
        return false;
    }
    /**
     * Advertises under the saved nickname with this package as the app identifier, with no time
     * limit; without Wi-Fi it only shows the no-Wi-Fi notice.
     */
    private void startAdvertising() {
        logDebug("startAdvertising");
        if (!isWifiConnected()) {
            logDebug("startAdvertising: not connected to WiFi network.");
            searchingText.setText(getString(R.string.no_wifi));
        } else {
            searchingText.setText(getString(R.string.searching));
            final List<AppIdentifier> appIdentifierList = new ArrayList<>();
            appIdentifierList.add(new AppIdentifier(getPackageName()));
            final AppMetadata appMetadata = new AppMetadata(appIdentifierList);
            // A missing or whitespace-only nickname is passed as null rather than as a blank name.
            String name = preferences.getString("nick_name", null);
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim())) {
                name = null;
            }
            if (apiClient != null && apiClient.isConnected()) {
                long timeout = 0L; // No timeout
                // The result arrives asynchronously. Success marks the state as started, an
                // already-advertising status is left alone, and any other failure drops back to
                // connecting.
                Nearby.Connections.startAdvertising(apiClient, name, appMetadata, timeout, MainActivity.this).setResultCallback(new ResultCallback<Connections.StartAdvertisingResult>() {
                    @Override
                    public void onResult(@NonNull Connections.StartAdvertisingResult startAdvertisingResult) {
                        if (startAdvertisingResult.getStatus().isSuccess()) {
                            logDebug("startAdvertising:onResult: SUCCESS");
                            setConnectionState(NEARBY_STARTED);
                        } else {
                            logDebug("startAdvertising:onResult: FAILURE ");
                            // If advertising is already on, silently ignore - no action needed.
                            int statusCode = startAdvertisingResult.getStatus().getStatusCode();
                            if (statusCode == ConnectionsStatusCodes.STATUS_ALREADY_ADVERTISING) {
                                logDebug("STATUS_ALREADY_ADVERTISING");
                            } else {
                                setConnectionState(NEARBY_CONNECTING);
                            }
                        }
                    }
                });
            }
        }
    }
    private void stopAdvertising() {
        logDebug("stopAdvertising");
        if (apiClient != null && apiClient.isConnected()) {
            Nearby.Connections.stopAdvertising(apiClient);
        }
    }
    /**
     * Discovers peers under the service_id string resource with no time limit, under the same
     * Wi-Fi precondition as startAdvertising. Success marks the state as discovering, and failures
     * are handled as in advertising.
     */
    private void startDiscovery() {
        logDebug("startDiscovery");
        if (!isWifiConnected()) {
            logDebug("startDiscovery: not connected to WiFi network.");
            searchingText.setText(getString(R.string.no_wifi));
        } else {
            searchingText.setText(getString(R.string.searching));
            long timeout = 0L; // No timeout
            if (apiClient != null && apiClient.isConnected()) {
                final String serviceId = getString(R.string.service_id);
                Nearby.Connections.startDiscovery(apiClient, serviceId, timeout, MainActivity.this).setResultCallback(new ResultCallback<Status>() {
                    @Override
                    public void onResult(@NonNull Status status) {
                        if (status.isSuccess()) {
                            logDebug("startDiscovery:onResult: SUCCESS");
                            setConnectionState(NEARBY_DISCOVERING);
                        } else {
                            logDebug("startDiscovery:onResult: FAILURE");
                            // If discovery is already on, silently ignore - no action needed.
                            int statusCode = status.getStatusCode();
                            if (statusCode == ConnectionsStatusCodes.STATUS_ALREADY_DISCOVERING) {
                                logDebug("STATUS_ALREADY_DISCOVERING");
                            } else {
                                setConnectionState(NEARBY_CONNECTING);
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * Must use the same service id that startDiscovery used.
     */
    private void stopDiscovery() {
        logDebug("stopDiscovery");
        if (apiClient != null && apiClient.isConnected()) {
            final String serviceId = getString(R.string.service_id);
            Nearby.Connections.stopDiscovery(apiClient, serviceId);
        }
    }
    /**
     * Sends the input text as a single payload to endpointId using the current reliability mode.
     * The text is cleared and echoed into the chat as an outgoing message only when no error was
     * recorded.
     */
    private void sendMessage() {
        final String testo = inputField.getText().toString();
        // getBytes uses the platform default charset; the receiver decodes with new
        // String(payload), which uses the same default.
        final byte[] payload = testo.getBytes();
        boolean errorSending = false;
        try {
            if (reliableMessages) {
                // Oversized payloads are rejected before sending, with a snackbar; a disconnected
                // client sets the error flag silently.
                if (payload.length <= Connections.MAX_RELIABLE_MESSAGE_LEN) {
                    if (apiClient != null && apiClient.isConnected()) {
                        Nearby.Connections.sendReliableMessage(apiClient, endpointId, payload);
                    } else {
                        errorSending = true;
                    }
                } else {
                    errorSending = true;
                    showSnackbar(getString(R.string.message_too_long));
                }
            } else {
                if (payload.length <= Connections.MAX_UNRELIABLE_MESSAGE_LEN) {
                    if (apiClient != null && apiClient.isConnected()) {
                        Nearby.Connections.sendUnreliableMessage(apiClient, endpointId, payload);
                    } else {
                        errorSending = true;
                    }
                } else {
                    errorSending = true;
                    showSnackbar(getString(R.string.message_too_long));
                }
            }
        } catch (IllegalStateException ignore) {
            errorSending = true;
        }
        if (!errorSending) {
            inputField.setText("");
            if (chatAdapter != null) {
                chatAdapter.add(new ChatMessage(true, testo));
            }
        }
    }
    /**
     * Sends a connection request to the chosen endpoint under the saved nickname, or null when it
     * is blank, with no payload. The callback either moves into chat with that peer or shows an
     * error dialog naming them.
     */
    private void connectTo(final String remoteEndpointId, final String nomePair) {
        logDebug("connectTo:" + remoteEndpointId + ":" + nomePair);
        final String name = preferences.getString("nick_name", null);
        final String nomeUtente = TextUtils.isEmpty(name) || TextUtils.isEmpty(name.trim()) ? null : name;
        byte[] payload = null;
        Connections.ConnectionResponseCallback responseCallback = new Connections.ConnectionResponseCallback() {
            @Override
            public void onConnectionResponse(String remoteEndpointId, Status status, byte[] bytes) {
                if (status.isSuccess()) {
                    logDebug("onConnectionResponse: " + nomePair + " SUCCESS");
                    // The name and endpoint are recorded before the state changes, because
                    // setConnectionState reads connectedName to set the title.
                    connectedName = nomePair;
                    endpointId = remoteEndpointId;
                    setConnectionState(NEARBY_CONNECTED);
                } else {
                    logDebug("onConnectionResponse: " + nomePair + " FAILURE");
                    if (alertDialog != null && alertDialog.isShowing()) {
                        alertDialog.dismiss();
                    }
                    // Replaces any dialog on screen with a cancelable error notice.
                    alertDialog = new AlertDialog.Builder(MainActivity.this)
                            .setTitle(toSpanned(wrapInColorFont(getString(R.string.connection_request_title))))
                            .setIcon(R.drawable.ic_error)
                            .setMessage(String.format(getString(R.string.error_request_message), nomePair))
                            .setCancelable(true)
                            .setPositiveButton(getString(android.R.string.ok), null)
                            .create();
                    if (alertDialog != null && !isFinishing()) {
                        alertDialog.show();
                    }
                }
            }
        };
        if (apiClient != null && apiClient.isConnected()) {
            // Passing this activity as the message listener routes the peer's messages to
            // onMessageReceived.
            Nearby.Connections.sendConnectionRequest(apiClient, nomeUtente, remoteEndpointId, payload, responseCallback, this);
        }
    }
    @Override
    public void onConnectionRequest(final String remoteEndpointId, String deviceId, final String name, byte[] payload) {
        logDebug("onConnectionRequest:" + remoteEndpointId + ":" + name);
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(toSpanned(wrapInColorFont(getString(R.string.connection_request_title))))
                .setIcon(R.drawable.ic_link_dark)
                .setMessage(String.format(getString(R.string.connection_request_message), name))
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (apiClient != null && apiClient.isConnected()) {
                            if (connectionState == NEARBY_CONNECTED && !TextUtils.isEmpty(endpointId)) {
                                Nearby.Connections.disconnectFromEndpoint(apiClient, endpointId);
                            }
                            // A null payload is sent with the acceptance, and this activity
                            // receives the messages that follow.
                            Nearby.Connections.acceptConnectionRequest(apiClient, remoteEndpointId, null, MainActivity.this).setResultCallback(new ResultCallback<Status>() {
                                @Override
                                public void onResult(@NonNull Status status) {
                                    if (status.isSuccess()) {
                                        logDebug("acceptConnectionRequest: SUCCESS");
                                        connectedName = name;
                                        endpointId = remoteEndpointId;
                                        setConnectionState(NEARBY_CONNECTED);
                                    } else {
                                        logDebug("acceptConnectionRequest: FAILURE");
                                    }
                                }
                            });
                        }
                    }
                })
                .setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Rejecting tells the remote side, whose connectTo callback then shows its
                        // failure dialog.
                        if (apiClient != null && apiClient.isConnected()) {
                            Nearby.Connections.rejectConnectionRequest(apiClient, remoteEndpointId);
                        }
                    }
                })
                .create();
        if (alertDialog != null && !isFinishing()) {
            alertDialog.show();
        }
    }
    @Override
    public void onEndpointFound(String endpointId, String deviceId, String serviceId, String name) {
        try {
            if (!TextUtils.isEmpty(endpointId) && !TextUtils.isEmpty(deviceId) && recipients != null && recipientAdapter != null) {
                for (Recipient r : recipients) {
                    if (r != null) {
                        String id = r.getValue();
                        if (!TextUtils.isEmpty(id) && id.equals(endpointId)) {
                            return;
                        }
                    }
                }
                recipientAdapter.add(new Recipient(name, endpointId));
            }
        } catch (Throwable ignore) {
        }
    }
    @Override
    public void onEndpointLost(final String endpointId) {
        try {
            if (!TextUtils.isEmpty(endpointId) && recipients != null && recipientAdapter != null) {
                for (Recipient r : recipients) {
                    if (r != null) {
                        String id = r.getValue();
                        if (!TextUtils.isEmpty(id) && id.equals(endpointId)) {
                            try {
                                recipientAdapter.remove(r);
                            } catch (Throwable ignore) {
                            }
                            break;
                        }
                    }
                }
                recipientAdapter.notifyDataSetChanged();
            }
        } catch (Throwable ignore) {
        }
    }
    @Override
    public void onMessageReceived(String endpointId, byte[] payload, boolean isReliable) {
        logDebug("onMessageReceived:" + endpointId + ":" + new String(payload));
        if (chatAdapter != null) {
            chatAdapter.add(new ChatMessage(false, new String(payload)));
        }
    }
    @Override
    public void onDisconnected(String endpointId) {
        logDebug("onDisconnected:" + endpointId);
        setConnectionState(NEARBY_CONNECTING);
        startNearbyIfConnected();
    }
    /**
     * Stores the state and reconfigures the shared ListView. Idle and connecting show recipients
     * with tap-to-connect, hide the input area, clear chat history, reset the title and hide the
     * keyboard. Connected shows an empty chat with long-press copy, the input area, the peer's
     * name as title and the keyboard.
     */
    private void setConnectionState(@NearbyConnectionState int connectionState) {
        this.connectionState = connectionState;
        switch (this.connectionState) {
            case NEARBY_CONNECTING:
            case NEARBY_IDLE:
                listView.setAdapter(recipientAdapter);
                listView.setOnItemClickListener(itemClickListener);
                listView.setOnItemLongClickListener(null);
                findViewById(R.id.textContainer).setVisibility(View.GONE);
                findViewById(R.id.text_searching).setVisibility(View.VISIBLE);
                // Chat history is not kept between connections; both the backing list and the
                // adapter are emptied.
                if (messages != null) {
                    messages.clear();
                }
                if (chatAdapter != null) {
                    chatAdapter.clear();
                }
                refreshOptionsMenu();
                setTitle(getString(R.string.app_name));
                scheduleKeyboard(false);
                break;
            case NEARBY_CONNECTED:
                if (chatAdapter != null) {
                    chatAdapter.clear();
                    chatAdapter.notifyDataSetChanged();
                }
                // Setting the adapter after clearing it makes each new chat start empty.
                listView.setAdapter(chatAdapter);
                listView.setOnItemClickListener(null);
                listView.setOnItemLongClickListener(itemLongClickListener);
                findViewById(R.id.text_searching).setVisibility(View.GONE);
                findViewById(R.id.textContainer).setVisibility(View.VISIBLE);
                refreshOptionsMenu();
                if (!TextUtils.isEmpty(connectedName)) {
                    setTitle(connectedName);
                }
                findViewById(R.id.text_input).requestFocus();
                scheduleKeyboard(true);
                // Closes the request or accept dialog that led here, once the link is up.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                break;
            // STARTED and DISCOVERING only update the field, so the recipient view stays as it is.
            default:
                break;
        }
    }
    /**
     * Appends to the on-screen scrolling debug view; it must not be called before onCreate has
     * found debugText.
     */
    private void logDebug(String msg) {
        debugText.append("\n" + msg);
    }
    /**
     * Listens for the task-done action. When the state is idle and the client is neither connected
     * nor connecting it reconnects, and it then tries advertising and discovery, which only run if
     * the client is already connected.
     */
    private void setupConnectionReceiver() {
        gcmNetworkManager = GcmNetworkManager.getInstance(this);
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("GcmTaskService#ACTION_DONE")) {
                    if (connectionState == NEARBY_IDLE && apiClient != null && !apiClient.isConnected() && !apiClient.isConnecting()) {
                        apiClient.reconnect();
                    }
                    startNearbyIfConnected();
                }
            }
        };
    }
    /**
     * Checks Play services availability at startup. A resolvable problem shows the platform's
     * fix-it dialog with request code 123, and any other result shows a short error toast.
     */
    private void checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        if (googleAPI != null) {
            int result = googleAPI.isGooglePlayServicesAvailable(this);
            if (result != ConnectionResult.SUCCESS) {
                if (googleAPI.isUserResolvableError(result)) {
                    googleAPI.getErrorDialog(this, result, 123).show();
                } else {
                    Toast.makeText(this, "Google Play Services error", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            Toast.makeText(this, "Google Play Services error", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shows the Play services open-source license text in a dialog; the finally block runs even if
     * the lookup throws, but the dialog appears only when some text was obtained.
     */
    private void showLicense() {
        String licenceGoogle = "";
        try {
            licenceGoogle = GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(this);
        } catch (Exception | Error ignore) {
        } finally {
            if (!TextUtils.isEmpty(licenceGoogle)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(toSpanned(wrapInColorFont(getString(R.string.action_license))))
                        .setCancelable(true)
                        .setMessage(licenceGoogle)
                        .setIcon(R.drawable.ic_license_dark)
                        .setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int i) {
                                d.cancel();
                            }
                        });
                AlertDialog licenceDialog = builder.create();
                if (licenceDialog != null && !isFinishing()) {
                    licenceDialog.show();
                }
            }
        }
    }
    /**
     * Turns Wi-Fi on without asking; it is called from onResume only when no Wi-Fi or Ethernet
     * link is active.
     */
    private void enableWifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(true);
    }
    /**
     * Schedules a one-off MyTaskService run under TASK_TAG_WIFI, allowed any time within 3600
     * seconds once an unmetered network is present; it is scheduled again on every resume and
     * cancelled in onStop.
     */
    public void startWifiTask() {
        // Specify the task parameters
        OneoffTask task = new OneoffTask.Builder()
                .setService(MyTaskService.class)
                .setTag(TASK_TAG_WIFI)
                .setExecutionWindow(0, 3600L)
                .setRequiredNetwork(Task.NETWORK_STATE_UNMETERED)
                .build();
        if (gcmNetworkManager != null) {
            gcmNetworkManager.schedule(task);
        }
    }
    /**
     * Wires the input field to a byte counter and the send button. The button is hidden while the
     * text is empty or its byte length exceeds the current limit, and the IME send action clicks
     * it only when it is visible.
     */
    private void setupInput() {
        final AppCompatTextView counterText = (AppCompatTextView) findViewById(R.id.text_count);
        final View sendButton = findViewById(R.id.button_send_input);
        inputField = (AppCompatEditText) findViewById(R.id.text_input);
        inputField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (counterText != null) {
                    int bytes = 0;
                    if (TextUtils.isEmpty(s)) {
                        sendButton.setVisibility(View.INVISIBLE);
                    } else {
                        // The counter counts encoded bytes, not characters, because the message
                        // limits apply to the payload; for example "héllo" counts as 6 bytes in
                        // UTF-8.
                        bytes = s.toString().getBytes().length;
                        sendButton.setVisibility(View.VISIBLE);
                    }
                    // The limit follows reliableMessages, which is why the settings dialog resets
                    // the text after changing it.
                    final int maxLength = reliableMessages ? Connections.MAX_RELIABLE_MESSAGE_LEN : Connections.MAX_UNRELIABLE_MESSAGE_LEN;
                    counterText.setText(String.format(getString(R.string.message_counter), bytes, maxLength));
                    if (bytes > maxLength) {
                        counterText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorCounterError));
                        sendButton.setVisibility(View.INVISIBLE);
                        inputField.setError(getString(R.string.message_too_long));
                    } else {
                        counterText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorCounter));
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Setting empty text fires the watcher once, so the counter and the hidden send button
        // start in the empty state.
        inputField.setText("");
        inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    if (sendButton != null && sendButton.getVisibility() == View.VISIBLE) {
                        sendButton.performClick();
                    }
                    // Returning true consumes the send action even when nothing is sent, so the
                    // keyboard is not dismissed.
                    return true;
                }
                return false;
            }
        });
        sendButton.setOnClickListener(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }
    /**
     * Initializes the Facebook SDK when needed, then shares a link to this app's store page with a
     * fixed hashtag and quote; the link argument becomes the description. When the share dialog
     * cannot show link content, the generic share helper is used instead.
     */
    private void shareOnFacebook(String link) {
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(getApplicationContext());
        }
        // A new callback manager is created on every share, and onActivityResult forwards results
        // to it.
        callbackManager = CallbackManager.Factory.create();
        final ShareDialog shareDialog = new ShareDialog(this);
        String url = useAmazonStore ? "http://www.amazon.com/gp/mas/dl/android?p=" : "https://play.google.com/store/apps/details?id=";
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentTitle(getString(R.string.app_name))
                    .setShareHashtag(new ShareHashtag.Builder().setHashtag("#NearbyChat").build())
                    .setContentDescription(link)
                    .setContentUrl(Uri.parse(url + getPackageName()))
                    .setQuote(getString(R.string.facebook_quote))
                    .build();
            shareDialog.show(linkContent);
        } else {
            Share.share(this, "", useAmazonStore);
        }
    }
}
