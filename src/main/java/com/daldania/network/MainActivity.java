/*
 * Builds a role-specific dashboard from server JSON once a session exists, with a header, a bottom
 * tab bar and one content container that the tab loaders clear and refill. A bottom-tab selection
 * sets currentTabId, and loadCurrentTab sends the role and tab pair to a loader. Each loader calls
 * ApiClient and renders in the callback, or falls back to handleApiError. A handler loop polls the
 * realtime feed and, from its replies, updates the bell, the nav badges and the alert banner, and
 * may reload the current tab. Per-role fields cache the last dashboard reply so that filters,
 * search, exports and dispatch dialogs work without a new request. The photo-capture fields carry
 * context from the launch methods to the activity-result callbacks.
 */
package com.daldania.network;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main dashboard controller for all roles.
 *
 * While logged in, the realtime feed is polled every 10 seconds (first poll after 2 seconds)
 * to update the bell badge, the incoming alert banner and the current tab.
 * Polling stops when the activity is destroyed.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Every ApiClient call here takes its token from this object. It also caches user fields such
     * as name, rating, role, districts and avatar, which the header and profile read. It is
     * cleared on logout and when an error message mentions authentication.
     */
    SessionManager session;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Single host for the tab body. Loaders call removeAllViews before adding cards, and the
     * search-driven renderers find their list wrapper inside it by tag.
     */
    LinearLayout contentContainer;
    /**
     * Item ids 1 to 4, or 1 to 3 for vendors, carry the same meaning as currentTabId, so a
     * selection here maps straight onto loadCurrentTab.
     */
    private BottomNavigationView bottomNav;

    // Header views
    private TextView tvHdrTitle, tvHdrRoleBadge, tvHdrUserSub, tvHdrLiveSync, tvHdrGps;
    /**
     * Initials are always refreshed. ivHdrAvatar is made visible only when a local or remote
     * picture exists, and is set to GONE otherwise.
     */
    private TextView tvHdrAvatarInitials, tvHdrBellBadge;
    private ImageView ivHdrAvatar;

    // Incoming live notification banner views
    private LinearLayout cardIncomingAlert;
    /**
     * One banner is reused for every incoming alert. showIncomingAlertBanner overwrites both texts
     * and the button's click listener each time, so only the latest alert can be acted on.
     */
    private TextView tvIncomingTitle, tvIncomingMsg;
    private Button btnIncomingView;

    /**
     * onCreate replaces this default with session.getRole(). The three role switches (header, tabs
     * and routing) send any unrecognised role through their default branch, which is the customer
     * layout.
     */
    private String currentRole = "customer";
    /**
     * Item id of the selected bottom tab. The nav listener and setupBottomNavForRole write it.
     * loadCurrentTab and autoRefreshCurrentDashboardOnEvent read it to decide what to load or
     * skip.
     */
    private int currentTabId = 1;

    // Module local filter parameters
    private String fieldFilterMode = "district";
    /**
     * fieldFilterMode ('district' or 'all') is sent as filter_mode by the field radar.
     * sdFilterMode ('all', 'unassigned' or 'active') only narrows the service-desk queue and is
     * ignored on the escalations tab.
     */
    private String sdFilterMode = "all";
    /**
     * These search strings outlive re-renders. Each search box is rebuilt prefilled with its
     * string, and its watcher writes back to it on every edit before redrawing the card list.
     */
    private String sdSearch = "";
    private String nocSearch = "";
    private String adminTicketSearch = "";
    /**
     * Holds 'all' or one of the role keys built in renderAdminView. Any other value is compared
     * as-is with each user's 'role' field.
     */
    private String adminUserFilter = "all";

    // Location tracking coordinates
    private String gpsLat = "";
    /**
     * Both stay empty until initGps finds a last-known location. They use six decimals in
     * Locale.US so the separator is always a dot, e.g. 26.8467 is sent as '26.846700'.
     */
    private String gpsLng = "";

    // Activity Result Launchers for camera/gallery intents
    private ActivityResultLauncher<Intent> cameraLauncher;
    private ActivityResultLauncher<String> galleryLauncher;
    /**
     * Capture context shared between the launch methods and the result callbacks.
     * launchCameraForPhoto or launchGalleryPicker sets this flag and the status label, then the
     * callback reads them when the result arrives. True sends the bitmap to the avatar upload;
     * false keeps it as a site photo.
     */
    private boolean isCapturingForAvatar = false;
    /**
     * Base64 JPEG of the last captured site photo. It is cleared when a milestone or vendor dialog
     * opens and copied when Save is pressed; an empty value means no photo upload is sent.
     */
    private String pendingPhotoBase64 = "";
    /**
     * Status label inside the open job dialog, updated after a capture. It is null for avatar
     * captures, and the callbacks check for null before writing.
     */
    private TextView activePhotoStatusLabel = null;
    /**
     * The large profile avatar view, set by buildUserProfileUi so that a new avatar shows there at
     * once. It is null until the profile screen has been built at least once.
     */
    private ImageView activeProfileAvatarView = null;

    // Live feed polling handler
    private final android.os.Handler pollHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    private static final int POLL_FIRST_DELAY_MS    = 2000;  // delay before the first poll
    private static final int POLL_NOTIF_BELL_MS     = 10000; // background bell polling heartbeat

    // Tracking variables to detect live incoming Notifications/Tickets events
    private int lastSeenNotifId = -1;
    /**
     * -1 means no feed reply has arrived yet. After each successful poll these hold the highest
     * ids the server reported, and only values above zero are sent back as since_* parameters.
     */
    private int lastSeenTicketId = -1;
    private int lastSeenRemarkId = -1;
    /**
     * Unread count behind the header bell. Incoming events raise it and opening the notifications
     * dialog resets it to zero; updateBellBadge shows anything above 9 as '9+'.
     */
    private int unreadBellCount = 0;
    /**
     * Last successful realtime_feed reply. The notifications dialog reads it for live counts and
     * recent notifications; it is null until the first poll succeeds.
     */
    private org.json.JSONObject lastRealtimeFeed = null;

    /**
     * Reschedules itself right after starting a poll, so the interval counts from when a request
     * is sent, not when its reply arrives. A failed poll does not break the loop.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override public void run() {
            pollForLiveAlerts();
            pollHandler.postDelayed(this, POLL_NOTIF_BELL_MS);
        }
    };

    /**
     * Goes straight to login, before anything is built, if there is no session. Otherwise it
     * registers both result launchers, binds views, sets the header and tabs for the role,
     * requests permissions, loads the first tab and starts polling. The launchers are registered
     * here because AndroidX requires registration before the activity reaches STARTED.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        if (!session.isLoggedIn()) { goToLogin(); return; }

        // Register Activity result handlers for camera capture and gallery picking
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // With ACTION_IMAGE_CAPTURE and no output URI, the camera app returns only a small
            // thumbnail Bitmap under the 'data' extra. That thumbnail is encoded as it is, without
            // the 720 px scaling the gallery path applies.
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                Bundle extras = result.getData().getExtras();
                if (extras != null) {
                    Object thumb = extras.get("data");
                    if (thumb instanceof Bitmap) {
                        Bitmap bmp = (Bitmap) thumb;
                        if (isCapturingForAvatar) {
                            handleNewProfileAvatarBitmap(bmp);
                        } else {
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            // JPEG at quality 82, then Base64 with NO_WRAP so the string has no
                            // line breaks when posted as a form value. The size shown is bytes /
                            // 1024 by integer division, e.g. 50,000 bytes reads '48 KB'.
                            bmp.compress(Bitmap.CompressFormat.JPEG, 82, baos);
                            pendingPhotoBase64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
                            if (activePhotoStatusLabel != null) {
                                activePhotoStatusLabel.setText("✓ Site photo captured (" + (baos.size() / 1024) + " KB) — ready to sync!");
                                activePhotoStatusLabel.setTextColor(Color.parseColor("#047857"));
                            }
                            Toast.makeText(this, "Site photo captured!", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // GetContent hands back a content URI, or null when the user backs out, in which case
        // nothing happens. The stream is opened through the content resolver and closed by
        // try-with-resources.
        galleryLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), uri -> {
            if (uri != null) {
                try (java.io.InputStream is = getContentResolver().openInputStream(uri)) {
                    Bitmap bmp = BitmapFactory.decodeStream(is);
                    // decodeStream returns null for data it cannot decode. In that case the photo
                    // state is left unchanged and no message is shown.
                    if (bmp != null) {
                        if (isCapturingForAvatar) {
                            handleNewProfileAvatarBitmap(bmp);
                        } else {
                            // Scale down heavily to save extremely slow bandwidths
                            Bitmap scaled = UiHelper.makeSquareThumbnail(bmp, 720);
                            // Once the bitmap is scaled, the steps match the camera path: quality
                            // 82, NO_WRAP Base64, and a status line with the integer KB size.
                            java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
                            scaled.compress(Bitmap.CompressFormat.JPEG, 82, baos);
                            pendingPhotoBase64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
                            if (activePhotoStatusLabel != null) {
                                activePhotoStatusLabel.setText("✓ Gallery photo attached (" + (baos.size() / 1024) + " KB) — ready to sync!");
                                activePhotoStatusLabel.setTextColor(Color.parseColor("#047857"));
                            }
                            Toast.makeText(this, "Photo selected from gallery!", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (Exception e) {
                    // Covers a failed openInputStream or a stream error; pendingPhotoBase64 keeps
                    // whatever value it had before.
                    Toast.makeText(this, "Could not load selected image.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The layout is inflated only after the launchers are registered; every findViewById below
        // depends on it.
        setContentView(R.layout.activity_main);

        // Bind UI components
        swipeRefresh     = findViewById(R.id.swipeRefresh);
        contentContainer = findViewById(R.id.contentContainer);
        bottomNav        = findViewById(R.id.bottomNav);

        tvHdrTitle       = findViewById(R.id.tvHdrTitle);
        tvHdrRoleBadge   = findViewById(R.id.tvHdrRoleBadge);
        tvHdrUserSub     = findViewById(R.id.tvHdrUserSub);
        tvHdrLiveSync    = findViewById(R.id.tvHdrLiveSync);
        tvHdrGps         = findViewById(R.id.tvHdrGps);
        tvHdrAvatarInitials = findViewById(R.id.tvHdrAvatarInitials);
        ivHdrAvatar      = findViewById(R.id.ivHdrAvatar);
        tvHdrBellBadge   = findViewById(R.id.tvHdrBellBadge);

        // Incoming alert card views
        cardIncomingAlert = findViewById(R.id.cardIncomingAlert);
        tvIncomingTitle   = findViewById(R.id.tvIncomingTitle);
        tvIncomingMsg     = findViewById(R.id.tvIncomingMsg);
        btnIncomingView   = findViewById(R.id.btnIncomingView);
        // Dismiss only hides the card. The bell count and the tracking ids are unaffected.
        findViewById(R.id.btnIncomingDismiss).setOnClickListener(v -> cardIncomingAlert.setVisibility(View.GONE));

        // The role must be read before setupHeader and setupBottomNavForRole, because both switch
        // on currentRole.
        currentRole = session.getRole();
        setupHeader();
        setupBottomNavForRole();

        // Setup swipe and actions
        swipeRefresh.setColorSchemeColors(
                Color.parseColor("#0284C7"),
                Color.parseColor("#4F46E5")
        );
        // Pull-to-refresh reloads only the current tab. The header refresh button below also runs
        // an immediate poll before reloading.
        swipeRefresh.setOnRefreshListener(this::loadCurrentTab);
        
        // For non-admins the avatar selects the profile tab (3 for vendors, 4 otherwise), which
        // goes through the nav listener and updates currentTabId. Admins get the profile drawn
        // directly, so currentTabId keeps its old value and a later refresh reloads that earlier
        // tab.
        findViewById(R.id.flHdrAvatar).setOnClickListener(v -> {
            int profileTabId = "vendor".equals(currentRole) ? 3 : 4;
            if ("admin".equals(currentRole)) renderFullUserProfile();
            else bottomNav.setSelectedItemId(profileTabId);
        });
        findViewById(R.id.llHdrTitleArea).setOnClickListener(v -> {
            int profileTabId = "vendor".equals(currentRole) ? 3 : 4;
            if ("admin".equals(currentRole)) renderFullUserProfile();
            else bottomNav.setSelectedItemId(profileTabId);
        });
        
        // Show real-time Notifications Inbox Dialog on bell click
        findViewById(R.id.flHdrBell).setOnClickListener(v -> showNotificationsCenterDialog());
        findViewById(R.id.btnHdrBell).setOnClickListener(v -> showNotificationsCenterDialog());
        
        // Runs a poll at once, outside the timer; the scheduled loop keeps its own timing.
        findViewById(R.id.btnHdrRefresh).setOnClickListener(v -> {
            pollForLiveAlerts();
            loadCurrentTab();
        });
        findViewById(R.id.btnHdrCall).setOnClickListener(v -> UiHelper.dialPhone(this, "+915550100100"));
        findViewById(R.id.btnHdrLogout).setOnClickListener(v -> confirmLogout());

        // Trigger Android Permissions request dialogs
        requestRuntimePermissions();

        // Initialize GPS if applicable
        if ("field".equals(currentRole)) {
            // The permission request just issued is asynchronous, so this read may find no grant
            // yet. performSiteCheckin and showFieldMilestoneDialog call initGps again later.
            initGps();
        }

        // The first tab is loaded here because setupBottomNavForRole selects item 1 before it
        // attaches its listener, so that selection loads nothing.
        loadCurrentTab();
        // Only this call starts the loop; pollRunnable reposts itself from then on.
        pollHandler.postDelayed(pollRunnable, POLL_FIRST_DELAY_MS);
    }

    /**
     * removeCallbacks drops the pending repost, which is the only thing that keeps the poll loop
     * alive.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        pollHandler.removeCallbacks(pollRunnable);
    }



    /**
     * Scales the bitmap to a 320 px square thumbnail and encodes it as JPEG at quality 84. It
     * stores the result in the session first, so the header and profile show it at once, then
     * uploads it. On success the server's user object replaces the cached fields; on failure the
     * local copy stays and the header keeps showing the new picture.
     */
    private void handleNewProfileAvatarBitmap(Bitmap bmp) {
        Bitmap scaled = UiHelper.makeSquareThumbnail(bmp, 320);
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 84, baos);
        String b64 = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);
        
        // Save locally right away so UI shows new face instantly
        session.saveAvatarBase64(b64);
        refreshHeaderAvatar();
        if (activeProfileAvatarView != null) {
            // 88 dp is the size of the avatar frame in buildUserProfileUi, so the circular crop
            // fills it.
            activeProfileAvatarView.setImageBitmap(UiHelper.makeCircularBitmap(scaled, UiHelper.dp(this, 88)));
            activeProfileAvatarView.setVisibility(View.VISIBLE);
        }

        Toast.makeText(this, "Uploading profile picture...", Toast.LENGTH_SHORT).show();
        Map<String, String> params = new HashMap<>();
        params.put("photo_base64", b64);
        // The upload is not awaited. The toast above appears before the request completes, and the
        // callbacks only update cached data and messages.
        ApiClient.post("upload_profile_pic", params, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                JSONObject userData = response.optJSONObject("user");
                if (userData != null) session.updateUser(userData);
                refreshHeaderAvatar();
                Toast.makeText(MainActivity.this, "Profile picture updated live!", Toast.LENGTH_SHORT).show();
            }
            @Override public void onError(String message) {
                Toast.makeText(MainActivity.this, "Saved locally (" + message + ")", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Chooses the header picture in order: a decodable local Base64 avatar, then the remote
     * profile URL, else the image is hidden. A stored Base64 string that fails to decode falls
     * through to the URL.
     */
    private void refreshHeaderAvatar() {
        tvHdrAvatarInitials.setText(UiHelper.getInitials(session.getFullName()));
        String b64 = session.getAvatarBase64();
        if (b64 != null && !b64.isEmpty()) {
            Bitmap bmp = UiHelper.decodeBase64Bitmap(b64);
            if (bmp != null) {
                ivHdrAvatar.setImageBitmap(UiHelper.makeCircularBitmap(bmp, UiHelper.dp(this, 42)));
                ivHdrAvatar.setVisibility(View.VISIBLE);
                return;
            }
        }
        // 42 dp is the header avatar size, used both for the circular local bitmap and the remote
        // load.
        String url = session.getProfilePicUrl();
        if (url != null && !url.isEmpty()) {
            UiHelper.loadRemoteImage(url, ivHdrAvatar, true, UiHelper.dp(this, 42), session);
        } else {
            ivHdrAvatar.setVisibility(View.GONE);
        }
    }

    /**
     * Collects only permissions not yet granted: notifications on API 33 and later, and fine plus
     * coarse location for field technicians. Both location permissions are added together, only
     * when fine location is missing. Nothing is requested when the list stays empty.
     */
    private void requestRuntimePermissions() {
        List<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        if ("field".equals(currentRole)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
                needed.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
        }
        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), 105);
        }
    }

    // Live polling engine: calls the `realtime_feed` endpoint to coordinate live notifications and dashboard changes.
    private void pollForLiveAlerts() {
        // Sends only the since_* ids above zero, so the first poll sends none. On success it
        // stores the feed, updates the sync text and the tab 1 badge, then takes at most one of
        // three branches. It announces incoming events, reports a raised ticket or remark id, or
        // on the first reply seeds the bell. The trackers are advanced last, so the branch tests
        // compare against the previous values.
        if (!session.isLoggedIn()) return;
        
        Map<String, String> params = new HashMap<>();
        // Example: after a reply with latest_notif_id 42 and latest_ticket_id 0, the next poll
        // sends since_notif_id=42 and omits since_ticket_id.
        if (lastSeenNotifId > 0) params.put("since_notif_id", String.valueOf(lastSeenNotifId));
        if (lastSeenTicketId > 0) params.put("since_ticket_id", String.valueOf(lastSeenTicketId));
        if (lastSeenRemarkId > 0) params.put("since_remark_id", String.valueOf(lastSeenRemarkId));

        ApiClient.get("realtime_feed", params, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject feed) {
                lastRealtimeFeed = feed;
                String serverTime = feed.optString("server_time", "LIVE");
                // server_time is shown exactly as the server sends it; 'LIVE' is used when the key
                // is absent.
                tvHdrLiveSync.setText("● LIVE " + serverTime);

                // Update Badge counts on bottom navigation (e.g. total open jobs)
                int badgeCount = feed.optInt("badge_count", 0);
                // badge_count always goes to nav item 1, whatever that tab means for the role. A
                // count of 0 or less removes the badge.
                setNavBadge(1, badgeCount);

                // Check for new updates from server!
                int maxNotifId = feed.optInt("latest_notif_id", 0);
                int maxTicketId = feed.optInt("latest_ticket_id", 0);
                int maxRemarkId = feed.optInt("latest_remark_id", 0);

                // Incoming events are announced only once lastSeenNotifId is 0 or more, that is
                // from the second successful reply on. On the first reply it is still -1, so
                // events in that reply are ignored and only the anchor branch can run.
                JSONArray events = feed.optJSONArray("incoming_events");

                // If we already had an active anchor point, and there are new items!
                if (lastSeenNotifId >= 0 && events != null && events.length() > 0) {
                    JSONObject firstEvent = events.optJSONObject(0);
                    if (firstEvent != null) {
                        String title = firstEvent.optString("title", "New Live Update");
                        String msg = firstEvent.optString("message", "Tap to view details.");
                        int ticketId = firstEvent.optInt("ticket_id", 0);

                        // Increment bell inbox unread count
                        unreadBellCount += events.length();
                        // Example: 3 events while the count is 2 gives 5. Only the first event
                        // supplies the banner text, the ticket link and the local notification,
                        // whose id is the event id plus 2000 (event 57 gives 2057; a missing id
                        // gives 2001).
                        updateBellBadge(unreadBellCount);

                        // Show Banner pop-up alert
                        showIncomingAlertBanner(title, msg, ticketId);

                        // Surface Real-time Local pull-down Status Notification
                        UiHelper.showLocalNotification(MainActivity.this, firstEvent.optInt("id", 1) + 2000, title, msg);
                        
                        // Auto-refresh dashboard tabs immediately!
                        autoRefreshCurrentDashboardOnEvent();
                    }
                } else if (lastSeenTicketId > 0 && (maxTicketId > lastSeenTicketId || maxRemarkId > lastSeenRemarkId)) {
                    // Runs when no events arrived but the ticket or remark high mark rose. It
                    // needs lastSeenTicketId above 0, so it stays off until the server has
                    // reported a positive ticket id. Example: ticket 17 to 18 gives 'New Ticket
                    // Dispatched!'; ticket unchanged but remark 40 to 41 gives the comment title.
                    // It adds exactly one to the bell.
                    unreadBellCount++;
                    updateBellBadge(unreadBellCount);

                    String tTitle = maxTicketId > lastSeenTicketId ? "New Ticket Dispatched!" : "New Ticket Timeline Comment!";
                    String tMsg = "Real-time update detected on server (" + serverTime + "). Dashboard refreshed automatically.";
                    showIncomingAlertBanner(tTitle, tMsg, maxTicketId);
                    // All notifications from this branch use the fixed id 2999, unlike the event
                    // branch, whose id depends on the event.
                    UiHelper.showLocalNotification(MainActivity.this, 2999, tTitle, tMsg);
                    autoRefreshCurrentDashboardOnEvent();
                } else if (lastSeenNotifId < 0) {
                    // First load anchor point
                    JSONArray initialNotifs = feed.optJSONArray("recent_notifications");
                    // First reply only: shows the number of recent notifications, capped at 9, so
                    // 14 shows '9', not '9+'. unreadBellCount is not changed, so the first real
                    // event counts up from 0 and the badge then drops back to that count.
                    if (initialNotifs != null && initialNotifs.length() > 0) {
                        // Set initial badge to the count of recent notifications, capped at 9
                        updateBellBadge(Math.min(initialNotifs.length(), 9));
                    }
                }

                // Update last seen trackers
                lastSeenNotifId = Math.max(lastSeenNotifId, maxNotifId);
                // Math.max keeps the trackers from moving backwards when a reply reports lower or
                // absent (0) ids. The first reply lifts them from -1 to the reported values.
                lastSeenTicketId = Math.max(lastSeenTicketId, maxTicketId);
                lastSeenRemarkId = Math.max(lastSeenRemarkId, maxRemarkId);
            }

            // Only the header text changes. lastRealtimeFeed and the trackers keep their previous
            // values, so the next successful poll resumes from them.
            @Override public void onError(String msg) {
                // Silently ignore polling transient connect issues to avoid UI popup spam
                tvHdrLiveSync.setText("● SYNC");
            }
        });
    }

    /**
     * Reloads the current tab after a live event, except where a reload would discard typed input.
     * That means the customer New Job form (tab 2) and the profile tab for non-admins (3 for
     * vendors, 4 otherwise). Admins are reloaded on any tab, which rebuilds their profile form
     * too.
     */
    private void autoRefreshCurrentDashboardOnEvent() {
        // Only refresh if user is in their active dashboard feed tabs (not reading profile forms to save input text)
        if ("customer".equals(currentRole) && currentTabId == 2) return; // Don't refresh if writing content!
        int profTabId = "vendor".equals(currentRole) ? 3 : 4;
        if (currentTabId == profTabId && !"admin".equals(currentRole)) return;
        loadCurrentTab();
    }

    /**
     * 1 to 9 show as digits and anything above 9 reads '9+'. Zero or a negative value hides the
     * badge.
     */
    private void updateBellBadge(int count) {
        if (count > 0) {
            tvHdrBellBadge.setText(count > 9 ? "9+" : String.valueOf(count));
            tvHdrBellBadge.setVisibility(View.VISIBLE);
        } else {
            tvHdrBellBadge.setVisibility(View.GONE);
        }
    }

    /**
     * A positive ticket id makes the button open that ticket's details; 0 makes it reload the
     * current tab. Either click hides the banner first, and the listener set here replaces the
     * previous alert's listener.
     */
    private void showIncomingAlertBanner(String title, String msg, int ticketId) {
        tvIncomingTitle.setText(title);
        tvIncomingMsg.setText(msg);
        
        // The banner does not hide itself when a newer alert comes in; the new texts and target
        // overwrite the old ones in place.
        if (ticketId > 0) {
            btnIncomingView.setVisibility(View.VISIBLE);
            btnIncomingView.setText("Inspect Ticket #" + ticketId + " Now");
            btnIncomingView.setOnClickListener(v -> {
                cardIncomingAlert.setVisibility(View.GONE);
                showTicketDetailsDialog(ticketId);
            });
        } else {
            btnIncomingView.setVisibility(View.VISIBLE);
            btnIncomingView.setText("Refresh Dashboard");
            btnIncomingView.setOnClickListener(v -> {
                cardIncomingAlert.setVisibility(View.GONE);
                loadCurrentTab();
            });
        }
        
        cardIncomingAlert.setVisibility(View.VISIBLE);
    }

    // Shows a dialog feed of the latest live server activity
    private void showNotificationsCenterDialog() {
        // Opening the dialog counts as reading everything, so the bell is cleared before anything
        // is built. The content comes only from lastRealtimeFeed, with no fetch of its own. 'Sync
        // Now' polls and reloads the tab as the dialog closes, so the fresh data shows the next
        // time it is opened.
        unreadBellCount = 0;
        updateBellBadge(0);

        // The ScrollView wraps the vertical list so long feeds scroll inside the dialog.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        int pad = UiHelper.dp(this, 16);
        v.setPadding(pad, UiHelper.dp(this, 10), pad, pad);
        v.setBackgroundColor(Color.parseColor("#F8FAFC"));

        // Rich Live Server Summary Stats Horizontal Banner
        final AlertDialog[] dialogRef = new AlertDialog[1];
        // dialogRef is a one-element array so that card buttons, built before the dialog exists,
        // can dismiss it later. The show() call at the end fills it. The live-count rows appear
        // only when the cached feed has a 'live_counts' object.
        if (lastRealtimeFeed != null) {
            org.json.JSONObject lc = lastRealtimeFeed.optJSONObject("live_counts");
            if (lc != null) {
                TextView statsHdr = UiHelper.makeText(this, "● Live Server Pulse (" + lastRealtimeFeed.optString("server_time", "NOW") + ")", 12, "#047857", true, true);
                v.addView(statsHdr);
                
                // optInt gives 0 for any absent count, so a partial live_counts object still fills
                // both KPI rows.
                v.addView(UiHelper.makeKpiRow(this, new String[]{String.valueOf(lc.optInt("open_tickets")), String.valueOf(lc.optInt("unassigned_tickets"))}, new String[]{"OPEN TICKETS", "UNASSIGNED"}, new String[]{"#0284C7", "#D97706"}));
                v.addView(UiHelper.makeKpiRow(this, new String[]{String.valueOf(lc.optInt("pending_noc")), String.valueOf(lc.optInt("online_engineers"))}, new String[]{"PENDING NOC", "TECHS ONLINE"}, new String[]{"#4F46E5", "#059669"}));
            }
        }

        v.addView(UiHelper.makeSectionTitle(this, "Real-Time Incoming Activity Stream"));

        JSONArray recent = (lastRealtimeFeed != null ? lastRealtimeFeed.optJSONArray("recent_notifications") : null);
        // An absent feed (no successful poll yet) and an empty list both lead to the 'all caught
        // up' card.
        if (recent == null || recent.length() == 0) {
            LinearLayout empty = UiHelper.makeCard(this, null);
            empty.addView(UiHelper.makeText(this, "All caught up! Real-time monitor is polling every 10 seconds.", 12.5f, "#64748B", false, false));
            v.addView(empty);
        } else {
            for (int i = 0; i < recent.length(); i++) {
                JSONObject n = recent.optJSONObject(i);
                if (n == null) continue;
                // A ticket_id of 0 or an absent one means the card gets no Inspect button.
                final int tid = n.optInt("ticket_id", 0);

                LinearLayout card = UiHelper.makeCard(this, "#BAE6FD"); // highlight incoming events
                
                // Type + time row
                LinearLayout topRow = new LinearLayout(this);
                topRow.setOrientation(LinearLayout.HORIZONTAL);
                String type = n.optString("event_type", "LIVE");
                topRow.addView(UiHelper.makeBadge(this, type, "#E0F2FE", "#0369A1"));
                String timeInfo = n.optString("created_at", "");
                topRow.addView(UiHelper.makeText(this, timeInfo, 10.5f, "#64748B", false, true));
                card.addView(topRow);

                // Title + desc
                TextView titleTv = UiHelper.makeText(this, n.optString("title", "Ticket Update"), 13.5f, "#0F172A", true, false);
                titleTv.setPadding(0, UiHelper.dp(this, 4), 0, 2);
                card.addView(titleTv);

                String msgStr = n.optString("message", "");
                card.addView(UiHelper.makeText(this, msgStr, 12, "#334155", false, false));

                // Action button if ticket back-link exists
                if (tid > 0) {
                    // Dismisses this dialog before opening the ticket details, so the two dialogs
                    // are not stacked.
                    Button b = UiHelper.makeButton(this, "Inspect Ticket Timeline", R.drawable.bg_btn_outline, "#0369A1", vw -> {
                        if (dialogRef[0] != null) dialogRef[0].dismiss();
                        showTicketDetailsDialog(tid);
                    });
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    lp.topMargin = UiHelper.dp(this, 6);
                    b.setLayoutParams(lp);
                    card.addView(b);
                }
                v.addView(card);
            }
        }

        sv.addView(v);

        // Sync Now runs the same poll-then-reload pair as the header refresh button.
        dialogRef[0] = new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("🔔 Live Real-Time Center")
                .setView(sv)
                .setPositiveButton("Sync Now", (d, wh) -> {
                    pollForLiveAlerts();
                    loadCurrentTab();
                })
                .setNegativeButton("Close", null)
                .show();
    }

    /**
     * Shows a red numeric badge on the given nav item for positive counts and removes it
     * otherwise. Any exception from the badge calls is swallowed, so a badge update never
     * interrupts the loader that called it.
     */
    final void setNavBadge(int itemId, int count) {
        try {
            if (count > 0) {
                BadgeDrawable badge = bottomNav.getOrCreateBadge(itemId);
                badge.setBackgroundColor(Color.parseColor("#DC2626"));
                badge.setBadgeTextColor(Color.WHITE);
                badge.setNumber(count);
                badge.setVisible(true);
            } else {
                bottomNav.removeBadge(itemId);
            }
        } catch (Exception ignored) {}
    }

    /**
     * The rating uses one decimal in Locale.US, e.g. 4.66 shows as '4.7'. Only field technicians
     * get the GPS indicator made visible.
     */
    private void setupHeader() {
        tvHdrUserSub.setText(session.getFullName() + " · ★ " + String.format(Locale.US, "%.1f", session.getAvgRating()));
        refreshHeaderAvatar();

        // The default branch sits in the middle, but Java still tries the named cases first. Only
        // roles without a case, including 'customer', reach it, and its break stops fall-through
        // into 'service_desk'.
        switch (currentRole) {
            case "field":        tvHdrTitle.setText("Field Tech Radar"); tvHdrRoleBadge.setText("FIELD TECH"); tvHdrGps.setVisibility(View.VISIBLE); break;
            default:             tvHdrTitle.setText("Customer Portal"); tvHdrRoleBadge.setText("CUSTOMER"); break;
            case "service_desk": tvHdrTitle.setText("Service Desk"); tvHdrRoleBadge.setText("DISPATCH"); break;
            case "noc":          tvHdrTitle.setText("NOC Command"); tvHdrRoleBadge.setText("NOC TEAM"); break;
            case "vendor":       tvHdrTitle.setText("Vendor Hub"); tvHdrRoleBadge.setText("VENDOR"); break;
            case "admin":        tvHdrTitle.setText("Admin Master"); tvHdrRoleBadge.setText("ADMIN"); break;
        }
    }

    /**
     * Rebuilds the menu from scratch so that ids 1 to 4 carry the role's meaning for
     * loadCurrentTab; vendors have only three items. The arguments to menu.add are group 0, item
     * id, display order and title.
     */
    private void setupBottomNavForRole() {
        Menu menu = bottomNav.getMenu();
        menu.clear();

        // As in setupHeader, the mid-switch default is reached only by roles with no named case.
        switch (currentRole) {
            case "field":
                menu.add(0, 1, 0, "Radar").setIcon(R.drawable.ic_radar);
                menu.add(0, 2, 1, "My Jobs").setIcon(R.drawable.ic_tickets);
                menu.add(0, 3, 2, "Wallet").setIcon(R.drawable.ic_wallet);
                menu.add(0, 4, 3, "Profile").setIcon(R.drawable.ic_users);
                break;
            case "vendor":
                menu.add(0, 1, 0, "My Jobs").setIcon(R.drawable.ic_tickets);
                menu.add(0, 2, 1, "Payouts").setIcon(R.drawable.ic_wallet);
                menu.add(0, 3, 2, "Profile").setIcon(R.drawable.ic_users);
                break;
            default:
                menu.add(0, 1, 0, "Tickets").setIcon(R.drawable.ic_tickets);
                menu.add(0, 2, 1, "New Job").setIcon(R.drawable.ic_add);
                menu.add(0, 3, 2, "History").setIcon(R.drawable.ic_history);
                menu.add(0, 4, 3, "Profile").setIcon(R.drawable.ic_users);
                break;
            case "service_desk":
                menu.add(0, 1, 0, "Queue").setIcon(R.drawable.ic_tickets);
                menu.add(0, 2, 1, "Escalations").setIcon(R.drawable.ic_radar);
                menu.add(0, 3, 2, "Staff").setIcon(R.drawable.ic_users);
                menu.add(0, 4, 3, "Profile").setIcon(R.drawable.ic_shield);
                break;
            case "noc":
                menu.add(0, 1, 0, "NOC Hub").setIcon(R.drawable.ic_network);
                menu.add(0, 2, 1, "Backups").setIcon(R.drawable.ic_backup);
                menu.add(0, 3, 2, "CLI Tool").setIcon(R.drawable.ic_cli);
                menu.add(0, 4, 3, "Profile").setIcon(R.drawable.ic_users);
                break;
            case "admin":
                menu.add(0, 1, 0, "Overview").setIcon(R.drawable.ic_shield);
                menu.add(0, 2, 1, "Tickets").setIcon(R.drawable.ic_tickets);
                menu.add(0, 3, 2, "Users").setIcon(R.drawable.ic_users);
                menu.add(0, 4, 3, "Profile").setIcon(R.drawable.ic_phone);
                break;
        }

        // Item 1 is selected before the listener is attached, so this selection loads nothing.
        // onCreate loads the first tab itself.
        currentTabId = 1;
        bottomNav.setSelectedItemId(1);
        // Selections made in code through setSelectedItemId also pass through here, including
        // those from acceptFieldJob, the avatar click and ticket creation. Each one updates
        // currentTabId and loads that tab.
        bottomNav.setOnItemSelectedListener(item -> {
            currentTabId = item.getItemId();
            loadCurrentTab();
            return true;
        });
    }

    /**
     * Reads only the last known location, GPS provider first and network second. It starts no
     * location updates, so values can be stale or stay empty. Without fine-location permission, or
     * when neither provider has a last location, the earlier values are kept.
     */
    private void initGps() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm != null) {
                // getLastKnownLocation may return null for a provider that has never produced a
                // location; the network provider is then tried.
                Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (loc != null) {
                    gpsLat = String.format(Locale.US, "%.6f", loc.getLatitude());
                    gpsLng = String.format(Locale.US, "%.6f", loc.getLongitude());
                    // The header shows the first five characters of the latitude, e.g. '26.846700'
                    // gives '26.84' and '-12.345678' gives '-12.3'.
                    tvHdrGps.setText("● GPS " + gpsLat.substring(0, Math.min(5, gpsLat.length())));
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Stores the capture context before launching, so the result callback knows where the photo
     * goes. Without camera permission it only requests it (code 109) and asks the user to tap
     * again; the context is set but no capture starts. A failed launch, such as no camera app to
     * handle the intent, shows a toast.
     */
    private void launchCameraForPhoto(TextView statusLbl, boolean isAvatar) {
        isCapturingForAvatar = isAvatar;
        activePhotoStatusLabel = statusLbl;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            try {
                cameraLauncher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(this, "Camera unavailable — try Gallery.", Toast.LENGTH_SHORT).show();
            }
        } else {
            // The request is asynchronous and this method does not relaunch after a grant, which
            // is why the toast asks for a second tap.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 109);
            Toast.makeText(this, "Please grant Camera permission and tap again.", Toast.LENGTH_SHORT).show();
        }
    }

    private void launchGalleryPicker(TextView statusLbl, boolean isAvatar) {
        isCapturingForAvatar = isAvatar;
        activePhotoStatusLabel = statusLbl;
        try {
            galleryLauncher.launch("image/*");
        } catch (Exception e) {
            Toast.makeText(this, "Gallery picker unavailable.", Toast.LENGTH_SHORT).show();
        }
    }

    // ----------------------------------------------------
    // THEMED DIALOG OVERLAYS!
    // ----------------------------------------------------

    private void confirmLogout() {
        // The logout request receives the token as an argument before session.clear() runs, so
        // clearing does not affect that call. Its result is ignored, and the user goes to login
        // without waiting for it.
        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("Sign Out")
                .setMessage("Are you sure you want to sign out of " + session.getFullName() + "?")
                .setPositiveButton("Sign Out", (dialog, which) -> {
                    ApiClient.get("logout", null, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject response) {}
                        @Override public void onError(String message) {}
                    });
                    session.clear();
                    goToLogin();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * finish() removes this activity, so Back from the login screen cannot return to the
     * dashboard.
     */
    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Shared error path for the tab loaders; it always stops the refresh spinner first. Any
     * message containing 'authentication', in any letter case, ends the session and goes to login.
     * Any other message replaces the tab content with an error card whose Retry reloads the
     * current tab.
     */
    final void handleApiError(String message) {
        swipeRefresh.setRefreshing(false);
        if (message != null && message.toLowerCase().contains("authentication")) {
            session.clear();
            Toast.makeText(this, "Session expired. Please sign in again.", Toast.LENGTH_LONG).show();
            goToLogin();
            return;
        }
        // The content is cleared only on this branch; the session-expired branch leaves the old
        // views in place because the activity is finishing.
        contentContainer.removeAllViews();
        LinearLayout card = UiHelper.makeCard(this, "#FCA5A5");
        TextView tvErr = UiHelper.makeText(this, "Unable to load live data", 14.5f, "#DC2626", true, false);
        card.addView(tvErr);
        TextView tvMsg = UiHelper.makeText(this, message != null ? message : "Check your internet connection.", 12.5f, "#475569", false, false);
        card.addView(tvMsg);
        Button btnRetry = UiHelper.makeButton(this, "Retry Now", R.drawable.bg_btn_primary, "#FFFFFF", v -> loadCurrentTab());
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = UiHelper.dp(this, 10);
        btnRetry.setLayoutParams(rp);
        card.addView(btnRetry);
        contentContainer.addView(card);
    }

    // ----------------------------------------------------
    // DYNAMIC ROUTER
    // ----------------------------------------------------

    private void loadCurrentTab() {
        // Routes the role and currentTabId to a loader. Any tab id outside the listed ones falls
        // through to the profile screen, e.g. vendor tab 3. 'customer' and unknown roles use the
        // default branch, which Java reaches only when no named case matches, whatever its
        // position.
        switch (currentRole) {
            case "field":
                if (currentTabId == 1) loadFieldRadar();
                else if (currentTabId == 2) loadFieldMyJobs();
                else if (currentTabId == 3) loadFieldWallet();
                else renderFullUserProfile();
                break;
            default:
                if (currentTabId == 1) loadCustomer("active");
                else if (currentTabId == 2) renderCustomerNewTicket();
                else if (currentTabId == 3) loadCustomer("history");
                else renderFullUserProfile();
                break;
            case "service_desk":
                if (currentTabId == 1) loadServiceDesk("queue");
                else if (currentTabId == 2) loadServiceDesk("escalations");
                else if (currentTabId == 3) loadServiceDesk("staff");
                else renderFullUserProfile();
                break;
            case "noc":
                if (currentTabId == 1) loadNoc("hub");
                else if (currentTabId == 2) loadNoc("backups");
                else if (currentTabId == 3) loadNoc("cli");
                else renderFullUserProfile();
                break;
            case "vendor":
                if (currentTabId == 1) loadVendor("jobs");
                else if (currentTabId == 2) loadVendor("payouts");
                else renderFullUserProfile();
                break;
            case "admin":
                if (currentTabId == 1) loadAdmin("overview");
                else if (currentTabId == 2) loadAdmin("tickets");
                else if (currentTabId == 3) loadAdmin("users");
                else renderFullUserProfile();
                break;
        }
    }

    // ----------------------------------------------------
    // TICKET REVIEWS & QUALITY RATINGS (1-5 Stars + Tags)
    // ----------------------------------------------------

    final void showTicketReviewDialog(int ticketId, String ticketNo, int currentRating, String currentComment, String currentTags, boolean computeApprove) {
        // Builds the rating dialog with local state only. The star count lives in a one-element
        // array and the tags in a HashSet; the button lambdas capture both and read them when a
        // dialog button is pressed. A currentRating of 0 or less starts at 5 stars. computeApprove
        // adds a third button that submits the same data with approve_close set.
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        int pad = UiHelper.dp(this, 16);
        v.setPadding(pad, pad, pad, pad);
        v.setBackgroundColor(Color.parseColor("#F8FAFC"));

        v.addView(UiHelper.makeText(this, "Rate & Review Deployment Quality", 15f, "#0F172A", true, false));
        v.addView(UiHelper.makeText(this, "Tap stars below to rate ticket " + ticketNo + ":", 12f, "#64748B", false, false));

        // The array holder lets the star-button lambdas change the rating, which a captured local
        // int could not.
        final int[] currentRatingHolder = {currentRating > 0 ? currentRating : 5};
        TextView tvRatingLabel = UiHelper.makeText(this, "5 / 5 ★ — Excellent Service & Execution", 12.5f, "#B45309", true, false);
        tvRatingLabel.setPadding(0, UiHelper.dp(this, 4), 0, UiHelper.dp(this, 8));

        // Render Star Buttons Row
        LinearLayout starRow = UiHelper.makeBtnRow(this);
        Button[] starBtns = new Button[5];
        String[] labels = {"1 / 5 ★ — Critical Issue / Escalation", "2 / 5 ★ — Below SLA / Needs Rework", "3 / 5 ★ — Satisfactory Completion", "4 / 5 ★ — Good On-Site Execution", "5 / 5 ★ — Excellent Service & Execution"};

        // Example: a rating of 3 picks label index 2 ('3 / 5'), fills buttons 1 to 3 amber and
        // outlines 4 and 5. The index is clamped to 0 to 4, so a rating above 5 shows the top
        // label with all five stars filled.
        Runnable renderStars = () -> {
            int rate = currentRatingHolder[0];
            tvRatingLabel.setText(labels[Math.max(0, Math.min(4, rate - 1))]);
            for (int i = 0; i < 5; i++) {
                boolean isActive = i < rate;
                starBtns[i].setText((i + 1) + "★");
                starBtns[i].setBackgroundResource(isActive ? R.drawable.bg_btn_amber : R.drawable.bg_btn_outline);
                starBtns[i].setTextColor(Color.parseColor(isActive ? "#B45309" : "#64748B"));
            }
        };

        for (int i = 0; i < 5; i++) {
            final int starIdx = i + 1;
            // starIdx is captured per button, so each click sets an exact rating from 1 to 5 and
            // redraws all five buttons and the label.
            starBtns[i] = UiHelper.makeButton(this, starIdx + "★", R.drawable.bg_btn_amber, "#B45309", vw -> {
                currentRatingHolder[0] = starIdx;
                renderStars.run();
            });
            UiHelper.addWeighted(starRow, starBtns[i], i > 0);
        }
        renderStars.run();
        v.addView(starRow);
        v.addView(tvRatingLabel);

        // Tag checkboxes selection
        v.addView(UiHelper.makeText(this, "Quality Checklist Tags (Tap to toggle):", 12, "#0369A1", true, false));
        String[] allTags = {"On-Time Arrival", "Clean Cabling", "Config Verified", "Site Photo Clear", "Zero-Touch Tested", "Professional Staff"};
        // The set is edited in place by the tag buttons and passed as-is to submitReviewToApi.
        Set<String> selectedTags = new HashSet<>();
        // Saved tags arrive as one comma-separated string. Each piece is trimmed and empty pieces
        // are skipped, e.g. 'Clean Cabling, ,Config Verified' gives two tags. Saved tags that
        // match none of the six buttons stay in the set and are submitted again. With no saved
        // tags, two defaults are preselected.
        if (currentTags != null && !currentTags.isEmpty()) {
            String[] parts = currentTags.split(",");
            for (String p : parts) if (!p.trim().isEmpty()) selectedTags.add(p.trim());
        } else {
            selectedTags.add("On-Time Arrival");
            selectedTags.add("Config Verified");
        }

        // Tags flow rows
        for (int i = 0; i < 6; i += 2) {
            // Lays out the six tags two per row: i takes 0, 2 and 4, and j covers i and i+1,
            // giving three rows. The Math.min bound keeps the last row within the array.
            LinearLayout tr = UiHelper.makeBtnRow(this);
            for (int j = i; j < Math.min(i + 2, 6); j++) {
                final String tName = allTags[j];
                Button tBtn = UiHelper.makeButton(this, "", R.drawable.bg_btn_outline, "#0369A1", null);
                tBtn.setTextSize(11f);
                
                // Each button gets its own redraw closure over its tag name, so a toggle redraws
                // only that button.
                Runnable updateTagBtn = () -> {
                    boolean active = selectedTags.contains(tName);
                    tBtn.setText((active ? "✓ " : "+ ") + tName);
                    tBtn.setBackgroundResource(active ? R.drawable.bg_btn_green : R.drawable.bg_btn_outline);
                    tBtn.setTextColor(Color.parseColor(active ? "#FFFFFF" : "#0369A1"));
                };
                updateTagBtn.run();

                // Toggling only changes the shared set; nothing is sent until a dialog button is
                // pressed.
                tBtn.setOnClickListener(vw -> {
                    if (selectedTags.contains(tName)) selectedTags.remove(tName);
                    else selectedTags.add(tName);
                    updateTagBtn.run();
                });
                UiHelper.addWeighted(tr, tBtn, j > i);
            }
            v.addView(tr);
        }

        EditText etComment = UiHelper.makeInput(this, "Write your review, audit remarks, or customer feedback...", currentComment, true);
        ((LinearLayout.LayoutParams)etComment.getLayoutParams()).topMargin = UiHelper.dp(this, 10);
        v.addView(etComment);

        sv.addView(v);

        // Both submit buttons read the rating, comment and tags at click time. The dialog closes
        // on any button by default.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("⭐ Review Ticket · " + ticketNo)
                .setView(sv)
                .setPositiveButton("Submit Review", (d, wh) -> {
                    submitReviewToApi(ticketId, currentRatingHolder[0], etComment.getText().toString().trim(), selectedTags, false);
                })
                .setNegativeButton("Cancel", null);

        // Checker/Admin Approval action
        if (computeApprove) {
            // Only callers that pass computeApprove get this button; its submit is identical
            // except approve_close is '1'.
            builder.setNeutralButton("Review & Approve Close", (d, wh) -> {
                submitReviewToApi(ticketId, currentRatingHolder[0], etComment.getText().toString().trim(), selectedTags, true);
            });
        }
        builder.show();
    }

    /**
     * Joins the tags with ', ' in HashSet iteration order, so their order is not fixed.
     * showTicketReviewDialog splits on ',' and trims, so the stored string reads back correctly.
     * approve_close is '1' or '0'. Success reloads the current tab; failure only shows the
     * message.
     */
    private void submitReviewToApi(int ticketId, int rating, String comment, Set<String> tags, boolean approveClose) {
        StringBuilder tStr = new StringBuilder();
        for (String t : tags) {
            if (tStr.length() > 0) tStr.append(", ");
            tStr.append(t);
        }

        Map<String, String> params = new HashMap<>();
        params.put("ticket_id", String.valueOf(ticketId));
        params.put("rating", String.valueOf(rating));
        params.put("review_comment", comment);
        params.put("review_tags", tStr.toString());
        // The comment goes out exactly as trimmed by the caller; an empty comment is still sent.
        params.put("approve_close", approveClose ? "1" : "0");

        swipeRefresh.setRefreshing(true);
        ApiClient.post("submit_ticket_review", params, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, response.optString("message", "Ticket review saved!"), Toast.LENGTH_LONG).show();
                loadCurrentTab(); // reload
            }
            @Override public void onError(String msg) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ----------------------------------------------------
    // USER PROFILE, PHOTO AVATARS, & REVIEWS
    // ----------------------------------------------------

    private void renderFullUserProfile() {
        // Fetches the profile and reviews. When the reply contains a user object, it refreshes the
        // cached user and the header, then builds the screen. If the reply has no 'user', the
        // cached session user is used. On a failed request the cached user is shown with an empty
        // reviews list, and no error card appears.
        swipeRefresh.setRefreshing(true);
        ApiClient.get("get_user_profile", null, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                JSONObject user = response.optJSONObject("user");
                if (user != null) {
                    // The header is rebuilt right after the cache update so name, rating and
                    // avatar match the fetched profile.
                    session.updateUser(user);
                    setupHeader();
                }
                JSONArray reviews = response.optJSONArray("reviews");
                buildUserProfileUi(user != null ? user : session.getUser(), reviews);
            }
            @Override public void onError(String msg) {
                swipeRefresh.setRefreshing(false);
                buildUserProfileUi(session.getUser(), null);
            }
        });
    }

    /**
     * Rebuilds the whole profile tab. It holds a hero card with the avatar and photo buttons, KPI
     * rows, an editable details form, the reviews list and the hotline card. A null user becomes
     * an empty object, so every optX call falls back to its default.
     */
    private void buildUserProfileUi(JSONObject user, JSONArray reviews) {
        contentContainer.removeAllViews();
        if (user == null) user = new JSONObject();

        // Avatar & role Card
        LinearLayout heroCard = UiHelper.makeCard(this, "#BAE6FD");
        heroCard.setGravity(Gravity.CENTER_HORIZONTAL);

        FrameLayout avatarFrame = new FrameLayout(this);
        int szPx = UiHelper.dp(this, 88);
        LinearLayout.LayoutParams afp = new LinearLayout.LayoutParams(szPx, szPx);
        afp.gravity = Gravity.CENTER_HORIZONTAL;
        afp.bottomMargin = UiHelper.dp(this, 8);
        avatarFrame.setLayoutParams(afp);
        avatarFrame.setBackgroundResource(R.drawable.bg_avatar_circle);

        TextView tvTextInitial = new TextView(this);
        tvTextInitial.setText(UiHelper.getInitials(user.optString("full_name", session.getFullName())));
        tvTextInitial.setTextColor(Color.WHITE);
        tvTextInitial.setTextSize(26f);
        tvTextInitial.setGravity(Gravity.CENTER);
        tvTextInitial.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        avatarFrame.addView(tvTextInitial);

        ImageView ivBigAvatar = new ImageView(this);
        ivBigAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ivBigAvatar.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ivBigAvatar.setVisibility(View.GONE);
        avatarFrame.addView(ivBigAvatar);
        // Recorded so that a new avatar from the camera or gallery appears here without a rebuild.
        activeProfileAvatarView = ivBigAvatar;

        // The local Base64 avatar wins over the remote URL. If it exists but fails to decode, the
        // image stays hidden and the URL is not tried, unlike in refreshHeaderAvatar.
        String localB64 = session.getAvatarBase64();
        if (localB64 != null && !localB64.isEmpty()) {
            Bitmap b = UiHelper.decodeBase64Bitmap(localB64);
            if (b != null) {
                ivBigAvatar.setImageBitmap(UiHelper.makeCircularBitmap(b, szPx));
                ivBigAvatar.setVisibility(View.VISIBLE);
            }
        } else if (!user.optString("profile_pic_url", "").isEmpty()) {
            UiHelper.loadRemoteImage(user.optString("profile_pic_url"), ivBigAvatar, true, szPx, session);
        }
        heroCard.addView(avatarFrame);

        TextView tvUName = UiHelper.makeText(this, user.optString("full_name", session.getFullName()), 18f, "#0F172A", true, false);
        tvUName.setGravity(Gravity.CENTER);
        heroCard.addView(tvUName);

        TextView tvRoleSub = UiHelper.makeText(this, user.optString("designation", "Network Specialist") + " · @" + user.optString("username"), 12.5f, "#0284C7", true, false);
        tvRoleSub.setGravity(Gravity.CENTER);
        heroCard.addView(tvRoleSub);

        // Badges inline (Online, Role, Rating)
        LinearLayout badgesRow = new LinearLayout(this);
        badgesRow.setOrientation(LinearLayout.HORIZONTAL);
        badgesRow.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bp.topMargin = UiHelper.dp(this, 6);
        bp.bottomMargin = UiHelper.dp(this, 8);
        badgesRow.setLayoutParams(bp);
        badgesRow.addView(UiHelper.makeBadge(this, "🟢 ONLINE", "#D1FAE5", "#047857"));
        badgesRow.addView(UiHelper.makeBadge(this, currentRole.toUpperCase(Locale.US), "#E0F2FE", "#0369A1"));
        // avg_rating falls back to 4.9 and review_count to 0 when the server omits them; the same
        // fallbacks are used in the KPI rows below.
        badgesRow.addView(UiHelper.makeBadge(this, "★ " + String.format(Locale.US, "%.1f", user.optDouble("avg_rating", 4.9)) + " (" + user.optInt("review_count", 0) + " reviews)", "#FEF3C7", "#B45309"));
        heroCard.addView(badgesRow);

        // Upload slots (Avatar Photo Uploads)
        LinearLayout uploadSlots = UiHelper.makeBtnRow(this);
        // Avatar captures pass a null status label; their result is routed through
        // handleNewProfileAvatarBitmap instead.
        Button btnUpCam = UiHelper.makeButton(this, "📷 Camera Photo", R.drawable.bg_btn_outline, "#0369A1", vw -> launchCameraForPhoto(null, true));
        UiHelper.addWeighted(uploadSlots, btnUpCam, false);
        Button btnUpGal = UiHelper.makeButton(this, "🖼️ Gallery Photo", R.drawable.bg_btn_primary, "#FFFFFF", vw -> launchGalleryPicker(null, true));
        UiHelper.addWeighted(uploadSlots, btnUpGal, true);
        heroCard.addView(uploadSlots);
        contentContainer.addView(heroCard);

        // Quick dynamic Role KPIs inline
        boolean isFieldOrVendor = "field".equals(currentRole) || "vendor".equals(currentRole);
        // isFieldOrVendor selects the second KPI row (pay rate or review count), the districts
        // label and hint, and whether the bank fields are shown.
        contentContainer.addView(UiHelper.makeKpiRow(this,
                new String[]{String.valueOf(user.optInt("total_tickets", 0)), String.valueOf(user.optInt("completed_tickets", 0))},
                new String[]{"MY TICKETS", "COMPLETED"},
                new String[]{"#0284C7", "#059669"}));

        if (isFieldOrVendor) {
            // The cast truncates the rate, e.g. 749.99 shows as '₹749'; 750 is used when
            // pay_per_ticket is absent.
            contentContainer.addView(UiHelper.makeKpiRow(this,
                    new String[]{"★ " + String.format(Locale.US, "%.1f", user.optDouble("avg_rating", 4.9)), "₹" + (int)user.optDouble("pay_per_ticket", 750.0)},
                    new String[]{"MY RATING", "RATE / TICKET"},
                    new String[]{"#D97706", "#4F46E5"}));
        } else {
            contentContainer.addView(UiHelper.makeKpiRow(this,
                    new String[]{"★ " + String.format(Locale.US, "%.1f", user.optDouble("avg_rating", 4.9)), String.valueOf(user.optInt("review_count", 0))},
                    new String[]{"MY RATING", "MY REVIEWS"},
                    new String[]{"#D97706", "#4F46E5"}));
        }

        // Details Editors!
        LinearLayout editsCard = UiHelper.makeCard(this, "#E2E8F0");
        editsCard.addView(UiHelper.makeText(this, "My Profile & User Details", 15.5f, "#0F172A", true, false));
        editsCard.addView(UiHelper.makeText(this, "Manage your personal account details and authorized settings:", 12, "#64748B", false, false));

        editsCard.addView(UiHelper.makeText(this, "Full Name:", 11.5f, "#0369A1", true, false));
        EditText etEditName = UiHelper.makeInput(this, "Full Name", user.optString("full_name", ""), false);
        editsCard.addView(etEditName);

        editsCard.addView(UiHelper.makeText(this, "Designation / Role Title:", 11.5f, "#0369A1", true, false));
        EditText etEditDesig = UiHelper.makeInput(this, "Designation", user.optString("designation", ""), false);
        editsCard.addView(etEditDesig);

        editsCard.addView(UiHelper.makeText(this, "Company / Organization:", 11.5f, "#0369A1", true, false));
        EditText etEditComp = UiHelper.makeInput(this, "Company Name", user.optString("company_name", ""), false);
        editsCard.addView(etEditComp);

        editsCard.addView(UiHelper.makeText(this, "Email Address:", 11.5f, "#0369A1", true, false));
        EditText etEditEmail = UiHelper.makeInput(this, "Email Address", user.optString("email", ""), false);
        editsCard.addView(etEditEmail);

        editsCard.addView(UiHelper.makeText(this, "WhatsApp / Mobile Number:", 11.5f, "#0369A1", true, false));
        EditText etEditPhone = UiHelper.makeInput(this, "Mobile Number", user.optString("phone", ""), false);
        editsCard.addView(etEditPhone);

        // Skill Register field!
        EditText etEditSkill = UiHelper.makeInput(this, "e.g. Cisco CCNA/CCNP, SD-WAN, Fortinet, Zero-Touch", user.optString("skill", ""), false);
        // The skill input is created for every role so the save handler can always read it, but
        // only non-customers see it. For customers it holds the fetched value and is sent back
        // unchanged.
        if (!"customer".equals(currentRole)) {
            editsCard.addView(UiHelper.makeText(this, "Technical Skills & Specialization:", 11.5f, "#0369A1", true, false));
            editsCard.addView(etEditSkill);
        }

        editsCard.addView(UiHelper.makeText(this, "State:", 11.5f, "#0369A1", true, false));
        EditText etEditState = UiHelper.makeInput(this, "State (e.g. Uttar Pradesh, Maharashtra)", user.optString("state", "India"), false);
        editsCard.addView(etEditState);

        editsCard.addView(UiHelper.makeText(this, isFieldOrVendor ? "Primary Location & Service Coverage Districts:" : "City / Primary Location:", 11.5f, "#0369A1", true, false));
        // This field is filled from session.getDistrictsCsv rather than the fetched user object,
        // and is saved as service_districts.
        EditText etEditDist = UiHelper.makeInput(this, isFieldOrVendor ? "Districts (e.g. Lucknow, Kanpur, Varanasi)" : "City / Location", session.getDistrictsCsv(), false);
        
        // Quick add location tags for field engineers!
        if ("field".equals(currentRole)) {
            // Two rows of four city buttons (i is 0 and 4). A tap appends the city unless the text
            // already contains it, ignoring case, e.g. 'Lucknow' plus a Kanpur tap gives 'Lucknow,
            // Kanpur', and a second Kanpur tap does nothing. The test is a substring match, so a
            // name appearing inside another entry also counts as present.
            String[] locs = {"Lucknow", "Kanpur", "Varanasi", "Noida", "Delhi", "Mumbai", "Pune", "Coimbatore"};
            for (int i = 0; i < 8; i += 4) {
                LinearLayout locRow = UiHelper.makeBtnRow(this);
                for (int j = i; j < Math.min(i + 4, 8); j++) {
                    final String cName = locs[j];
                    Button cBtn = UiHelper.makeButton(this, "+" + cName, R.drawable.bg_btn_outline, "#0369A1", vw -> {
                        String current = etEditDist.getText().toString().trim();
                        if (!current.toLowerCase().contains(cName.toLowerCase())) {
                            etEditDist.setText(current.isEmpty() ? cName : current + ", " + cName);
                        }
                    });
                    cBtn.setTextSize(10.5f);
                    UiHelper.addWeighted(locRow, cBtn, j > i);
                }
                editsCard.addView(locRow);
            }
            ((LinearLayout.LayoutParams)etEditDist.getLayoutParams()).topMargin = UiHelper.dp(this, 6);
        }
        editsCard.addView(etEditDist);

        editsCard.addView(UiHelper.makeText(this, "Bio / Profile Summary:", 11.5f, "#0369A1", true, false));
        EditText etEditBio = UiHelper.makeInput(this, "Short profile summary", user.optString("bio", ""), true);
        editsCard.addView(etEditBio);

        // Vendor/Engineer Bank details block (only for payouts roles)!
        EditText etUpi = UiHelper.makeInput(this, "UPI ID (e.g. mobile@upi)", user.optString("upi_id", ""), false);
        EditText etBankName = UiHelper.makeInput(this, "Bank Name (e.g. HDFC Bank)", user.optString("bank_name", ""), false);
        EditText etBankAcc = UiHelper.makeInput(this, "Bank Account Number", user.optString("bank_account_no", ""), false);
        EditText etBankIfsc = UiHelper.makeInput(this, "Bank IFSC Code", user.optString("bank_ifsc", ""), false);

        // The four bank inputs, like the skill input, always exist and are always saved. Roles
        // that do not see them resend the values that were fetched.
        if (isFieldOrVendor) {
            editsCard.addView(UiHelper.makeText(this, "Settlement UPI ID & Bank Details:", 11.5f, "#047857", true, false));
            editsCard.addView(etUpi);
            editsCard.addView(etBankName);
            editsCard.addView(etBankAcc);
            editsCard.addView(etBankIfsc);
        }

        // Sends all thirteen fields trimmed, whether or not they were shown. On success the
        // returned user updates the session and header, then the profile is fetched again so the
        // form shows the server's values. On failure the typed values stay in the form.
        Button btnSave = UiHelper.makeButton(this, "💾 Save Profile & User Details", R.drawable.bg_btn_green, "#FFFFFF", v -> saveProfile(etEditName, etEditDesig, etEditComp, etEditEmail, etEditPhone, etEditSkill, etEditState, etEditDist, etEditBio, etUpi, etBankName, etBankAcc, etBankIfsc));
        LinearLayout.LayoutParams bsp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bsp.topMargin = UiHelper.dp(this, 8);
        btnSave.setLayoutParams(bsp);
        editsCard.addView(btnSave);
        contentContainer.addView(editsCard);

        // Render Reviews Feedback List!
        contentContainer.addView(UiHelper.makeSectionTitle(this, "Recent Ticket Reviews & Quality Ratings"));
        // Both a missing and an empty reviews array show the prompt card, and this is also the
        // case after a failed profile fetch.
        if (reviews == null || reviews.length() == 0) {
            LinearLayout empty = UiHelper.makeCard(this, null);
            empty.addView(UiHelper.makeText(this, "No ticket reviews recorded yet. Tap '⭐ Review' on any ticket to rate deployment quality.", 12, "#64748B", false, false));
            contentContainer.addView(empty);
        } else {
            for (int i = 0; i < reviews.length(); i++) {
                JSONObject r = reviews.optJSONObject(i);
                if(r==null) continue;
                final int tId = r.optInt("ticket_id", 0);
                final String reviewedByName = r.optString("reviewed_by");
                
                LinearLayout reviewCard = UiHelper.makeCard(this, "#FDE68A");
                reviewCard.addView(UiHelper.makeText(this, r.optString("ticket_no") + " · " + r.optString("work_type") + " (" + r.optString("location") + ")", 13.5f, "#0F172A", true, false));
                
                // rating falls back to 5 when absent; the other review fields fall back to empty
                // strings.
                LinearLayout sumBox = UiHelper.makeReviewSummaryBox(this, r.optInt("rating", 5), r.optString("comment"), r.optString("tags"), reviewedByName);
                reviewCard.addView(sumBox);

                // Quick inspect button
                if (tId > 0) {
                    reviewCard.addView(UiHelper.makeButton(this, "Open Ticket", R.drawable.bg_btn_outline, "#0369A1", vw -> showTicketDetailsDialog(tId)));
                }
                contentContainer.addView(reviewCard);
            }
        }

        // The hotline card is always appended last, after the reviews.
        addHotlineCard();
    }

    /**
     * The profile's Save button, inline and as ProfileSaveClickListener.
     */
    private void saveProfile(EditText etEditName, EditText etEditDesig, EditText etEditComp, EditText etEditEmail, EditText etEditPhone, EditText etEditSkill, EditText etEditState, EditText etEditDist, EditText etEditBio, EditText etUpi, EditText etBankName, EditText etBankAcc, EditText etBankIfsc) {
        Map<String, String> up = new HashMap<>();
        up.put("full_name", etEditName.getText().toString().trim());
        up.put("designation", etEditDesig.getText().toString().trim());
        up.put("company_name", etEditComp.getText().toString().trim());
        up.put("email", etEditEmail.getText().toString().trim());
        up.put("phone", etEditPhone.getText().toString().trim());
        up.put("skill", etEditSkill.getText().toString().trim());
        up.put("state", etEditState.getText().toString().trim());
        up.put("service_districts", etEditDist.getText().toString().trim());
        up.put("bio", etEditBio.getText().toString().trim());
        up.put("upi_id", etUpi.getText().toString().trim());
        up.put("bank_name", etBankName.getText().toString().trim());
        up.put("bank_account_no", etBankAcc.getText().toString().trim());
        up.put("bank_ifsc", etBankIfsc.getText().toString().trim());

        swipeRefresh.setRefreshing(true);
        ApiClient.post("update_user_profile", up, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject res) {
                swipeRefresh.setRefreshing(false);
                JSONObject newU = res.optJSONObject("user");
                if (newU != null) { session.updateUser(newU); setupHeader(); }
                Toast.makeText(MainActivity.this, "Profile & user details saved!", Toast.LENGTH_LONG).show();
                renderFullUserProfile();
            }
            @Override public void onError(String msg) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    // ----------------------------------------------------
    // TICKET TIMELINE & LIVE CRUD MODAL (Remarks, Photos)
    // ----------------------------------------------------

    final void showTicketDetailsDialog(int ticketId) {
        // Fetches one ticket with its remarks and builds a modal from them. If the reply has no
        // 'ticket' object, the spinner stops and nothing opens. Posting a comment closes this
        // dialog and calls this method again, so the new remark comes from a fresh fetch.
        swipeRefresh.setRefreshing(true);
        Map<String, String> q = new HashMap<>();
        q.put("ticket_id", String.valueOf(ticketId));

        ApiClient.get("ticket_details", q, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                JSONObject ticket = response.optJSONObject("ticket");
                JSONArray remarks = response.optJSONArray("remarks");
                // The spinner has already been stopped above, so an empty reply ends quietly with
                // no message.
                if (ticket == null) return;

                android.widget.ScrollView sv = new android.widget.ScrollView(MainActivity.this);
                LinearLayout v = new LinearLayout(MainActivity.this);
                v.setOrientation(LinearLayout.VERTICAL);
                int pad = UiHelper.dp(MainActivity.this, 16);
                v.setPadding(pad, UiHelper.dp(MainActivity.this, 10), pad, pad);
                v.setBackgroundColor(Color.parseColor("#F8FAFC"));

                // The holder lets the review and comment buttons, built before the dialog, dismiss
                // it once show() has filled it.
                final AlertDialog[] dialogRef = new AlertDialog[1];
                String tNo = ticket.optString("ticket_no");
                String ws = ticket.optString("workflow_status");
                int revRating = ticket.optInt("review_rating", 0);
                String comment = ticket.optString("review_comment", "");
                String tags = ticket.optString("review_tags", "");
                String revBy = ticket.optString("reviewed_by", "");

                // Status flags
                LinearLayout statusRow = new LinearLayout(MainActivity.this);
                statusRow.setOrientation(LinearLayout.HORIZONTAL);
                statusRow.addView(UiHelper.makePriorityBadge(MainActivity.this, ticket.optString("priority")));
                statusRow.addView(UiHelper.makeBadge(MainActivity.this, ws, "#E0F2FE", "#0369A1"));
                statusRow.addView(UiHelper.makeStarBadge(MainActivity.this, revRating));
                v.addView(statusRow);

                // Progress Bar
                v.addView(UiHelper.makeProgressBar(MainActivity.this, ws));

                // Review stars draw summary
                if (revRating > 0) {
                    v.addView(UiHelper.makeReviewSummaryBox(MainActivity.this, revRating, comment, tags, revBy));
                }

                // Details
                LinearLayout det = UiHelper.makeCard(MainActivity.this, "#E2E8F0");
                det.addView(UiHelper.makeText(MainActivity.this, ticket.optString("work_type"), 14.5f, "#0F172A", true, false));
                det.addView(UiHelper.makeText(MainActivity.this, "Customer: " + ticket.optString("customer"), 12.5f, "#334155", false, false));
                det.addView(UiHelper.makeText(MainActivity.this, "Assigned: " + ticket.optString("assignee") + " · NOC: " + ticket.optString("noc_status"), 12.5f, "#047857", true, false));
                det.addView(UiHelper.makeText(MainActivity.this, "Site: " + ticket.optString("address"), 12.0f, "#475569", false, false));
                // Site contact and check-in lines are added only when their fields are non-empty.
                if (!ticket.optString("lcon_name").isEmpty()) {
                    det.addView(UiHelper.makeText(MainActivity.this, "LCON: " + ticket.optString("lcon_name") + " (" + ticket.optString("lcon_mobile") + ")", 12, "#475569", false, false));
                }
                if (!ticket.optString("checkin_at").isEmpty()) {
                    det.addView(UiHelper.makeText(MainActivity.this, "📍 Checked In: " + ticket.optString("checkin_at") + " [" + ticket.optString("checkin_gps") + "]", 11.5f, "#047857", true, true));
                }
                det.addView(UiHelper.makeText(MainActivity.this, "Router: " + ticket.optString("device_model") + " · SN: " + ticket.optString("device_serial"), 12, "#0369A1", true, true));

                // Site photo Image
                String photoUrl = ticket.optString("site_photo_url", "");
                // The photo view starts hidden and is handed to loadRemoteImage to fill. A tap
                // passes the URL to whichever app handles ACTION_VIEW.
                if (!photoUrl.isEmpty()) {
                    det.addView(UiHelper.makeText(MainActivity.this, "📷 On-Site Photo Proof:", 11.5f, "#047857", true, false));
                    ImageView ivPhoto = new ImageView(MainActivity.this);
                    ivPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiHelper.dp(MainActivity.this, 160));
                    pp.topMargin = UiHelper.dp(MainActivity.this, 6);
                    pp.bottomMargin = UiHelper.dp(MainActivity.this, 6);
                    ivPhoto.setLayoutParams(pp);
                    ivPhoto.setVisibility(View.GONE);
                    ivPhoto.setOnClickListener(vw -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(photoUrl))));
                    det.addView(ivPhoto);
                    UiHelper.loadRemoteImage(photoUrl, ivPhoto, false, 0, null);
                }

                // Action bar (Review Rating action included!)
                LinearLayout aReview = UiHelper.makeBtnRow(MainActivity.this);
                Button btnRev = UiHelper.makeButton(MainActivity.this, "⭐ Review Ticket", R.drawable.bg_btn_amber, "#B45309", vw -> {
                    if (dialogRef[0] != null) dialogRef[0].dismiss();
                    // Approve-and-close is offered only to customers and admins, and only while
                    // customer_approval is not 'Approved', ignoring case.
                    boolean isCheckerApprove = "customer".equals(currentRole) || "admin".equals(currentRole);
                    isCheckerApprove = isCheckerApprove && !"Approved".equalsIgnoreCase(ticket.optString("customer_approval"));
                    showTicketReviewDialog(ticketId, tNo, revRating, comment, tags, isCheckerApprove);
                });
                UiHelper.addWeighted(aReview, btnRev, false);

                Button btnShare = UiHelper.makeButton(MainActivity.this, "Share Brief", R.drawable.bg_btn_outline, "#0369A1", vw -> {
                    // The shared text uses the ticket values captured when the dialog was built; a
                    // rating of 0 reads 'Pending Review'.
                    String briefStr = "Acme Ticket Summary\n" +
                            "Ticket: " + tNo + "\n" +
                            "Customer: " + ticket.optString("customer") + "\n" +
                            "Work: " + ticket.optString("work_type") + "\n" +
                            "Status: " + ws + " (NOC: " + ticket.optString("noc_status") + ")\n" +
                            "Rating: " + (revRating > 0 ? revRating + "/5 ★" : "Pending Review") + "\n" +
                            "Assigned: " + ticket.optString("assignee") + "\n" +
                            "Site: " + ticket.optString("address") + "\n" +
                            "Serial: " + ticket.optString("device_serial");
                    UiHelper.shareText(MainActivity.this, "Ticket " + tNo, briefStr);
                });
                UiHelper.addWeighted(aReview, btnShare, true);

                // The backup button appears only when has_backup is true and shows the stored
                // device_backup text.
                if (ticket.optBoolean("has_backup")) {
                    Button btnBackup = UiHelper.makeButton(MainActivity.this, "Config .txt", R.drawable.bg_btn_green, "#FFFFFF", vw -> {
                        UiHelper.showConfigBackupDialog(MainActivity.this, tNo, ticket.optString("device_backup"));
                    });
                    UiHelper.addWeighted(aReview, btnBackup, true);
                }
                det.addView(aReview);
                v.addView(det);

                // Realtime Timeline & Remarks Timeline!
                v.addView(UiHelper.makeSectionTitle(MainActivity.this, "Real-Time Activity Timeline & Comments"));
                
                EditText etCmt = UiHelper.makeInput(MainActivity.this, "Write a comment or status update...", "", false);
                v.addView(etCmt);
                // Empty text after trimming is ignored. On success the dialog closes and the
                // details are fetched again; on failure the dialog and the typed text stay.
                Button btnPost = UiHelper.makeButton(MainActivity.this, "Post Live Comment", R.drawable.bg_btn_primary, "#FFFFFF", vw -> {
                    String t = etCmt.getText().toString().trim();
                    if(t.isEmpty()) return;
                    Map<String, String> pr = new HashMap<>();
                    pr.put("ticket_id", String.valueOf(ticketId));
                    pr.put("remark_text", t);
                    ApiClient.post("add_remark", pr, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(MainActivity.this, "Comment posted!", Toast.LENGTH_SHORT).show();
                            if(dialogRef[0]!=null) dialogRef[0].dismiss();
                            showTicketDetailsDialog(ticketId); // refresh modal list instantly
                        }
                        @Override public void onError(String msg) { Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show(); }
                    });
                });
                LinearLayout.LayoutParams cmp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                cmp.bottomMargin = UiHelper.dp(MainActivity.this, 10);
                btnPost.setLayoutParams(cmp);
                v.addView(btnPost);

                if (remarks == null || remarks.length() == 0) {
                    v.addView(UiHelper.makeText(MainActivity.this, "No timeline comments yet.", 12, "#64748B", false, false));
                } else {
                    for (int i = 0; i < remarks.length(); i++) {
                        JSONObject rm = remarks.optJSONObject(i);
                        if(rm==null) continue;
                        LinearLayout rc = UiHelper.makeCard(MainActivity.this, "#E2E8F0");
                        rc.addView(UiHelper.makeText(MainActivity.this, rm.optString("author") + " (" + rm.optString("role") + ") · " + rm.optString("created_at"), 10.5f, "#0284C7", true, false));
                        rc.addView(UiHelper.makeText(MainActivity.this, rm.optString("text"), 12, "#334155", false, false));
                        v.addView(rc);
                    }
                }

                sv.addView(v);
                dialogRef[0] = new AlertDialog.Builder(MainActivity.this, R.style.DaldaniaDialogTheme)
                        .setTitle("Ticket Details · " + tNo)
                        .setView(sv)
                        .setNegativeButton("Close", null)
                        .show();
            }
            @Override public void onError(String msg) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // ----------------------------------------------------
    // FIELD ENGINEER MODULE (Radar, My Jobs, Wallet)
    // ----------------------------------------------------

    private void loadFieldRadar() {
        // Fetches open jobs, sending filter_mode from fieldFilterMode; the two toggles change the
        // mode and call this method again. all_count sets the tab 1 badge, falling back to 'count'
        // and then 0. With no jobs, an empty card follows the toggles so the user can still widen
        // the scope.
        swipeRefresh.setRefreshing(true);
        Map<String, String> q = new HashMap<>();
        q.put("filter_mode", fieldFilterMode);
        ApiClient.get("get_jobs", q, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                contentContainer.removeAllViews();

                JSONArray areas = response.optJSONArray("my_districts");
                // Joins the coverage districts, e.g. ['Lucknow', 'Kanpur'] gives 'Lucknow,
                // Kanpur'; an empty or absent list shows 'All India'.
                StringBuilder sb = new StringBuilder();
                if (areas != null) {
                    for (int i = 0; i < areas.length(); i++) {
                        if (i > 0) sb.append(", ");
                        sb.append(areas.optString(i));
                    }
                }
                int areaCnt = response.optInt("area_count", 0);
                int allCnt = response.optInt("all_count", response.optInt("count", 0));
                setNavBadge(1, allCnt);

                contentContainer.addView(UiHelper.makeHeroBanner(MainActivity.this, session.getFullName(),
                        "Coverage: " + (sb.length() > 0 ? sb : "All India") + " · ★ " + String.format(Locale.US, "%.1f", session.getAvgRating()) + " Engineer Rating",
                        "FIELD RADAR · REAL-TIME SYNC"));

                // Toggle btn radar radius
                LinearLayout fToggleRow = UiHelper.makeBtnRow(MainActivity.this);
                // The active toggle gets the filled style. Each count shown comes from this same
                // reply, so both buttons show totals whichever mode is active.
                Button bAreaTicketsButton = UiHelper.makeButton(MainActivity.this, "My Area (" + areaCnt + ")", "district".equals(fieldFilterMode) ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline, "district".equals(fieldFilterMode) ? "#FFFFFF" : "#0369A1", vw -> { fieldFilterMode = "district"; loadFieldRadar(); });
                Button bAllIndia = UiHelper.makeButton(MainActivity.this, "All Pan-India (" + allCnt + ")", "all".equals(fieldFilterMode) ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline, "all".equals(fieldFilterMode) ? "#FFFFFF" : "#0369A1", vw -> { fieldFilterMode = "all"; loadFieldRadar(); });
                UiHelper.addWeighted(fToggleRow, bAreaTicketsButton, false);
                UiHelper.addWeighted(fToggleRow, bAllIndia, true);
                ((LinearLayout.LayoutParams)fToggleRow.getLayoutParams()).bottomMargin = UiHelper.dp(MainActivity.this, 10);
                contentContainer.addView(fToggleRow);

                JSONArray jobs = response.optJSONArray("jobs");
                if (jobs == null || jobs.length() == 0) {
                    LinearLayout empty = UiHelper.makeCard(MainActivity.this, null);
                    empty.addView(UiHelper.makeText(MainActivity.this, "No Open Jobs in Your Selected Area", 14.5f, "#0F172A", true, false));
                    empty.addView(UiHelper.makeText(MainActivity.this, "Tap 'All Pan-India' above to see nationwide jobs or update your coverage cities in your Profile tab.", 12.5f, "#64748B", false, false));
                    contentContainer.addView(empty);
                    return;
                }

                for (int i = 0; i < jobs.length(); i++) {
                    JSONObject j = jobs.optJSONObject(i);
                    if(j==null) continue;
                    final int tId = j.optInt("id");
                    final String tNo = j.optString("ticket_number");
                    // payout defaults to 750 and is truncated to whole rupees on both the badge
                    // and the Accept button.
                    final double pay = j.optDouble("payout", 750.0);
                    final String prio = j.optString("priority", "Normal");

                    // Urgent jobs get a red card border and all other priorities a blue one; the
                    // comparison ignores case.
                    LinearLayout jobCard = UiHelper.makeCard(MainActivity.this, "Urgent".equalsIgnoreCase(prio) ? "#FCA5A5" : "#BAE6FD");
                    LinearLayout jTop = new LinearLayout(MainActivity.this);
                    jTop.setOrientation(LinearLayout.HORIZONTAL);
                    jTop.addView(UiHelper.makePriorityBadge(MainActivity.this, prio));
                    if (j.optBoolean("is_in_my_area", false)) jTop.addView(UiHelper.makeBadge(MainActivity.this, "IN MY AREA", "#D1FAE5", "#047857"));
                    jTop.addView(UiHelper.makeBadge(MainActivity.this, "₹" + (int)pay, "#ECFDF5", "#059669"));
                    jobCard.addView(jTop);

                    TextView tJobTitle = UiHelper.makeText(MainActivity.this, j.optString("title"), 15.5f, "#0F172A", true, false);
                    tJobTitle.setPadding(0, UiHelper.dp(MainActivity.this, 7), 0, 2);
                    jobCard.addView(tJobTitle);
                    jobCard.addView(UiHelper.makeText(MainActivity.this, tNo + " · " + j.optString("customer_name"), 12, "#64748B", false, true));

                    LinearLayout jDetBox = UiHelper.makeInnerBox(MainActivity.this);
                    jDetBox.addView(UiHelper.makeText(MainActivity.this, "Location: " + j.optString("address") + " (" + j.optString("district") + ", " + j.optString("state") + ")", 12.5f, "#334155", false, false));
                    jDetBox.addView(UiHelper.makeText(MainActivity.this, "Serial: " + j.optString("device_serial"), 12, "#0284C7", true, true));
                    jobCard.addView(jDetBox);

                    LinearLayout jActRow = UiHelper.makeBtnRow(MainActivity.this);
                    Button bDet = UiHelper.makeButton(MainActivity.this, "Details", R.drawable.bg_btn_outline, "#0369A1", vw -> showTicketDetailsDialog(tId));
                    UiHelper.addWeighted(jActRow, bDet, false);
                    Button bAccept = UiHelper.makeButton(MainActivity.this, "⚡ Accept (₹" + (int)pay + ")", R.drawable.bg_btn_green, "#FFFFFF", vw -> acceptFieldJob(tId, tNo));
                    UiHelper.addWeighted(jActRow, bAccept, true);
                    jobCard.addView(jActRow);
                    contentContainer.addView(jobCard);
                }
            }
            @Override public void onError(String m) { handleApiError(m); }
        });
    }

    /**
     * On success it switches to tab 2, which loads My Jobs through the nav listener. On failure it
     * shows the server message and reloads the radar so the list matches the server's current
     * state.
     */
    private void acceptFieldJob(int tId, String tNo) {
        swipeRefresh.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("ticket_id", String.valueOf(tId));
        ApiClient.post("accept_job", params, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, "Job " + tNo + " assigned! Service Desk notified.", Toast.LENGTH_LONG).show();
                // This selection replaces a direct call to loadFieldMyJobs, because the listener
                // also updates currentTabId.
                bottomNav.setSelectedItemId(2);
            }
            @Override public void onError(String m) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show();
                loadFieldRadar();
            }
        });
    }

    /**
     * Re-reads the last known location first; when none exists the coordinates are sent as empty
     * strings. Success reloads My Jobs, where the ticket's check-in time turns its button into
     * 'Update'.
     */
    final void performSiteCheckin(int ticketId, String ticketNo) {
        initGps(); // Refresh latest coordinates
        swipeRefresh.setRefreshing(true);
        Map<String, String> params = new HashMap<>();
        params.put("ticket_id", String.valueOf(ticketId));
        params.put("latitude", gpsLat);
        params.put("longitude", gpsLng);

        ApiClient.post("site_checkin", params, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, r.optString("message", "Checked in on-site!"), Toast.LENGTH_LONG).show();
                loadFieldMyJobs();
            }
            @Override public void onError(String m) {
                swipeRefresh.setRefreshing(false);
                Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * AssignedJobsCallback sets the tab 2 badge and renders the assigned and completed jobs.
     */
    private void loadFieldMyJobs() {
        swipeRefresh.setRefreshing(true);
        ApiClient.get("get_my_tickets", null, session.getToken(), new AssignedJobsCallback(this));
    }

    /**
     * Clears pendingPhotoBase64 and refreshes GPS before building, so a photo from an earlier
     * dialog is never reused. On Save it posts update_milestone first; only after that succeeds
     * are the photo and the config uploaded, each as a separate request.
     */
    final void showFieldMilestoneDialog(int tId, String tNo, String curWip, String existSerial) {
        initGps();
        pendingPhotoBase64 = "";
        
        android.widget.ScrollView sv = new android.widget.ScrollView(this);
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        int pad = UiHelper.dp(this, 16);
        v.setPadding(pad, pad, pad, pad);

        // Stages Spinner
        Spinner spW = new Spinner(this);
        String[] w = {"En Route", "Reached Site", "Staging Router", "Backup Captured", "Completed"};
        spW.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, w));
        // The current stage preselects the spinner by a match that ignores case. An unknown stage
        // leaves index 0, 'En Route', selected.
        for (int i=0; i<5; i++) if (w[i].equalsIgnoreCase(curWip)) spW.setSelection(i);
        v.addView(UiHelper.makeText(this, "Milestone Stage:", 12, "#0369A1", true, false));
        v.addView(spW);

        // Serial input and config file input
        EditText etSer = UiHelper.makeInput(this, "Router Serial No (e.g. FGL123456)", existSerial, false);
        EditText etCfg = UiHelper.makeInput(this, "Paste Running-Config (.txt) [Optional]", "", true);
        EditText etNt = UiHelper.makeInput(this, "Field Execution Note", "", false);
        v.addView(etSer);
        v.addView(etCfg);
        v.addView(etNt);

        // Upload Photo Controls
        TextView tvSl = UiHelper.makeText(this, "No site photo attached yet", 11.5f, "#64748B", false, false);
        LinearLayout aPhy = UiHelper.makeBtnRow(this);
        Button bCamPhy = UiHelper.makeButton(this, "📷 Camera Proof", R.drawable.bg_btn_outline, "#0369A1", vw -> launchCameraForPhoto(tvSl, false));
        UiHelper.addWeighted(aPhy, bCamPhy, false);
        Button bGalPhy = UiHelper.makeButton(this, "🖼️ Gallery Photo", R.drawable.bg_btn_outline, "#4F46E5", vw -> launchGalleryPicker(tvSl, false));
        UiHelper.addWeighted(aPhy, bGalPhy, true);
        v.addView(aPhy);
        v.addView(tvSl);

        // The GPS line reflects the values at open time. Save reads gpsLat and gpsLng again when
        // it is pressed.
        if (!gpsLat.isEmpty()) {
            v.addView(UiHelper.makeText(this, "● GPS Ready: " + gpsLat + ", " + gpsLng, 11, "#047857", true, true));
        }

        sv.addView(v);
        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("Update: " + tNo)
                .setView(sv)
                .setPositiveButton("Save & Sync", (d, wh) -> {
                    // The spinner position indexes straight into w, so the status sent is always
                    // one of the five stage names.
                    String newStatus = w[spW.getSelectedItemPosition()];
                    // Step 1. update milestone
                    Map<String, String> up = new HashMap<>();
                    up.put("ticket_id", String.valueOf(tId));
                    up.put("new_status", newStatus);
                    up.put("scanned_serial", etSer.getText().toString().trim());
                    up.put("notes", etNt.getText().toString().trim());
                    up.put("latitude", gpsLat);
                    up.put("longitude", gpsLng);
                    
                    String cfgText = etCfg.getText().toString().trim();
                    // Copied at click time, so the callbacks upload the photo attached when Save
                    // was pressed, even if the field changes before the reply arrives.
                    String photoToUpload = pendingPhotoBase64;

                    // If update_milestone fails, the message is shown and neither the photo nor
                    // the config is uploaded.
                    ApiClient.post("update_milestone", up, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            // Upload photo and config if provided
                            if (!photoToUpload.isEmpty()) {
                                Map<String, String> pp = new HashMap<>();
                                pp.put("ticket_id", String.valueOf(tId));
                                pp.put("photo_base64", photoToUpload);
                                ApiClient.post("upload_site_photo", pp, session.getToken(), new ApiClient.Callback() {
                                    @Override public void onSuccess(JSONObject res) {}
                                    @Override public void onError(String msg) { Toast.makeText(MainActivity.this, "Photo upload failed: " + msg, Toast.LENGTH_LONG).show(); }
                                });
                            }
                            // The photo upload above is not awaited; only its failure is reported.
                            // With config text, the reload waits for upload_backup and runs on its
                            // failure too; without config, the tab reloads at once.
                            if (!cfgText.isEmpty()) {
                                Map<String, String> cc = new HashMap<>();
                                cc.put("ticket_id", String.valueOf(tId));
                                cc.put("backup_content", cfgText);
                                ApiClient.post("upload_backup", cc, session.getToken(), new ApiClient.Callback() {
                                    @Override public void onSuccess(JSONObject res) {
                                        Toast.makeText(MainActivity.this, "Milestone & Config synced!", Toast.LENGTH_SHORT).show();
                                        loadFieldMyJobs();
                                    }
                                    @Override public void onError(String msg) { Toast.makeText(MainActivity.this, "Config backup failed: " + msg, Toast.LENGTH_LONG).show(); loadFieldMyJobs(); }
                                });
                            } else {
                                Toast.makeText(MainActivity.this, "Milestone updated to " + newStatus + "!", Toast.LENGTH_SHORT).show();
                                loadFieldMyJobs();
                            }
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void loadFieldWallet() {
        swipeRefresh.setRefreshing(true);
        ApiClient.get("get_finances", null, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                // The wallet reply is cached for exportFieldPayoutStatement, which builds its text
                // from this data.
                lastWalletData = response;
                contentContainer.removeAllViews();

                JSONObject sum = response.optJSONObject("summary");
                if(sum==null) sum = new JSONObject();

                // optDouble without a default gives NaN for an absent key, and casting NaN to int
                // gives 0, so a missing paid_amount shows '₹0'.
                LinearLayout wKpi = UiHelper.makeKpiRow(MainActivity.this,
                        new String[]{"₹" + (int)sum.optDouble("paid_amount"), "₹" + (int)sum.optDouble("pending_payout")},
                        new String[]{"PAID OUT", "PENDING PAYOUT"},
                        new String[]{"#059669", "#D97706"});
                contentContainer.addView(wKpi);

                LinearLayout wKpi2 = UiHelper.makeKpiRow(MainActivity.this,
                        new String[]{"₹" + (int)sum.optDouble("total_earned"), "₹" + (int)sum.optDouble("pay_per_ticket", 750.0)},
                        new String[]{"LIFETIME EARNED", "RATE / JOB"},
                        new String[]{"#0284C7", "#4F46E5"});
                contentContainer.addView(wKpi2);

                LinearLayout iBox = UiHelper.makeCard(MainActivity.this, null);
                iBox.addView(UiHelper.makeText(MainActivity.this, "Settlement Account", 14f, "#0F172A", true, false));
                // 'Not configured' appears only when upi_id is absent from the summary.
                iBox.addView(UiHelper.makeText(MainActivity.this, "UPI ID: " + sum.optString("upi_id", "Not configured"), 12.5f, "#0284C7", true, true));
                
                Button exFin = UiHelper.makeButton(MainActivity.this, "Share Payout Statement", R.drawable.bg_btn_outline, "#0369A1", vw -> exportFieldPayoutStatement());
                LinearLayout.LayoutParams xp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                xp.topMargin = UiHelper.dp(MainActivity.this, 8);
                exFin.setLayoutParams(xp);
                iBox.addView(exFin);
                contentContainer.addView(iBox);

                // Payout Transaction Ledger
                contentContainer.addView(UiHelper.makeSectionTitle(MainActivity.this, "Ticket Payout History"));
                JSONArray led = response.optJSONArray("ledger");
                if (led == null || led.length() == 0) {
                    LinearLayout emp = UiHelper.makeCard(MainActivity.this, null);
                    emp.addView(UiHelper.makeText(MainActivity.this, "No completed payouts yet.", 12.5f, "#64748B", false, false));
                    contentContainer.addView(emp);
                } else {
                    for (int i=0; i<led.length(); i++) {
                        JSONObject lj = led.optJSONObject(i);
                        if(lj==null) continue;
                        LinearLayout tj = UiHelper.makeCard(MainActivity.this, null);
                        tj.addView(UiHelper.makeText(MainActivity.this, lj.optString("ticket_number") + " · " + lj.optString("district") + " — +₹" + (int)lj.optDouble("amount"), 13.5f, "#0F172A", true, true));
                        
                        // 'Paid', ignoring case, shows in green; any other payment status shows in
                        // amber.
                        boolean isP = "Paid".equalsIgnoreCase(lj.optString("payment_status"));
                        tj.addView(UiHelper.makeText(MainActivity.this, "Status: " + lj.optString("payment_status") + " · UTR: " + lj.optString("utr"), 12, isP ? "#047857" : "#B45309", true, true));
                        contentContainer.addView(tj);
                    }
                }
            }
            @Override public void onError(String m) { handleApiError(m); }
        });
    }

    /**
     * Builds a text statement from the last wallet reply rather than a fresh fetch, and does
     * nothing before the wallet has loaded. Amounts are truncated to whole rupees as on screen.
     * The summary block is skipped when the reply has none.
     */
    private void exportFieldPayoutStatement() {
        if (lastWalletData == null) return;
        StringBuilder sb = new StringBuilder();
        sb.append("Acme Network — Field Engineer Payout Statement\n");
        sb.append("Engineer: ").append(session.getFullName()).append(" (@").append(session.getUsername()).append(")\n");
        JSONObject sum = lastWalletData.optJSONObject("summary");
        if (sum != null) {
            sb.append("Total Earned: ₹").append((int)sum.optDouble("total_earned")).append("\n");
            sb.append("Paid Out: ₹").append((int)sum.optDouble("paid_amount")).append("\n");
            sb.append("Pending: ₹").append((int)sum.optDouble("pending_payout")).append("\n");
            sb.append("UPI ID: ").append(sum.optString("upi_id", "N/A")).append("\n\n");
        }
        JSONArray led = lastWalletData.optJSONArray("ledger");
        if (led != null) {
            for (int i=0; i<led.length(); i++) {
                JSONObject lj = led.optJSONObject(i);
                if(lj==null) continue;
                sb.append("• ").append(lj.optString("ticket_number")).append(" (").append(lj.optString("district")).append(") — ₹").append((int)lj.optDouble("amount")).append(" [").append(lj.optString("payment_status")).append(" | UTR: ").append(lj.optString("utr")).append("]\n");
            }
        }
        UiHelper.shareText(this, "Acme Payout Statement", sb.toString());
    }

    /**
     * Written by loadFieldWallet and read by exportFieldPayoutStatement.
     */
    private JSONObject lastWalletData;

    // ----------------------------------------------------
    // CUSTOMER MODULE
    // ----------------------------------------------------

    private void loadCustomer(String filter) {
        // One customer_dashboard reply serves both ticket tabs. The reply is cached for the CSV
        // export, and the active stat sets the tab 1 badge.
        swipeRefresh.setRefreshing(true);
        ApiClient.get("customer_dashboard", null, session.getToken(), new CustomerTicketsCallback(this, filter));
    }

    /**
     * Written by loadCustomer and read by exportCustomerCsv.
     */
    JSONObject lastCustData;

    /**
     * Writes active tickets, then completed ones, from the cached reply, and does nothing before
     * the first load. review_rating defaults to 0 in the last column.
     */
    final void exportCustomerCsv() {
        if (lastCustData == null) return;
        StringBuilder csv = new StringBuilder();
        csv.append("TicketNo,WorkType,Priority,Status,Location,AssignedTo,Serial,Approval,Rating\n");
        String[] arrays = {"active_tickets", "completed_tickets"};
        for (String arr : arrays) {
            JSONArray list = lastCustData.optJSONArray(arr);
            if(list==null) continue;
            for (int i=0; i<list.length(); i++) {
                JSONObject tj = list.optJSONObject(i);
                if(tj==null) continue;
                // Work type, location and assignee are wrapped in double quotes so commas inside
                // them stay in one column; the other fields are written unquoted.
                csv.append(tj.optString("ticket_no")).append(",\"")
                   .append(tj.optString("work_type")).append("\",")
                   .append(tj.optString("priority")).append(",")
                   .append(tj.optString("workflow_status")).append(",\"")
                   .append(tj.optString("location")).append("\",\"")
                   .append(tj.optString("assignee")).append("\",")
                   .append(tj.optString("device_serial")).append(",")
                   .append(tj.optString("customer_approval")).append(",")
                   .append(tj.optInt("review_rating", 0)).append("\n");
            }
        }
        UiHelper.shareText(this, "Acme Customer Tickets CSV", csv.toString());
    }

    /**
     * The tapped index maps straight into prios. Success reloads the active list, the only list
     * that offers this dialog.
     */
    final void showCustomerPriorityDialog(int tId) {
        String[] prios = {"Low", "Normal", "High", "Urgent"};
        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("Change Ticket Priority")
                .setItems(prios, (d, i) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("ticket_id", String.valueOf(tId));
                    p.put("priority", prios[i]);
                    ApiClient.post("customer_update_priority", p, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(MainActivity.this, "Priority -> " + prios[i], Toast.LENGTH_SHORT).show();
                            loadCustomer("active");
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show(); }
                    });
                }).show();
    }

    final void showReferBackDialog(int tId) {
        EditText etReply = UiHelper.makeInput(this, "Enter clarification / site access details", "", true);
        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("Reply to Refer Back")
                .setView(etReply)
                .setPositiveButton("Submit Reply", (d, w) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("ticket_id", String.valueOf(tId));
                    // The trimmed reply is posted without a length check. Success reloads the
                    // active list.
                    p.put("reply", etReply.getText().toString().trim());
                    ApiClient.post("customer_reply_referback", p, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(MainActivity.this, "Reply submitted!", Toast.LENGTH_SHORT).show();
                            loadCustomer("active");
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show(); }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds the form locally with no fetch, so it stops any spinner left from an earlier load.
     * Success switches to tab 1, which loads the active list through the nav listener.
     */
    private void renderCustomerNewTicket() {
        swipeRefresh.setRefreshing(false);
        contentContainer.removeAllViews();

        LinearLayout card = UiHelper.makeCard(this, "#BAE6FD");
        card.addView(UiHelper.makeText(this, "Raise New Field Support Ticket", 16f, "#0F172A", true, false));
        card.addView(UiHelper.makeText(this, "Automatically notifies field engineers in the selected district via Live App Alert & WhatsApp.", 12, "#64748B", false, false));

        Spinner spW = new Spinner(this);
        String[] wTypes = {"Router Installation", "New Router Provisioning", "Link Down / Troubleshooting", "Hardware Replacement", "Firewall / Switch Staging"};
        spW.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, wTypes));
        card.addView(UiHelper.makeText(this, "Work Type:", 12, "#0369A1", true, false));
        card.addView(spW);

        Spinner spP = new Spinner(this);
        // Spinner positions index straight into wTypes and prios, so 'Normal', the first entry, is
        // the preselected priority.
        String[] prios = {"Normal", "High", "Urgent", "Low"};
        spP.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, prios));
        card.addView(UiHelper.makeText(this, "Priority:", 12, "#0369A1", true, false));
        card.addView(spP);

        EditText etSt = UiHelper.makeInput(this, "State *", "Uttar Pradesh", false);
        EditText etDi = UiHelper.makeInput(this, "District / City * (e.g. Lucknow)", "", false);
        EditText etAd = UiHelper.makeInput(this, "Branch / Site Address", "", false);
        EditText etLo = UiHelper.makeInput(this, "Site Contact Name (LCON)", "", false);
        EditText etLm = UiHelper.makeInput(this, "Site Contact Mobile", "", false);
        EditText etSr = UiHelper.makeInput(this, "Device Serial No. (Optional)", "", false);
        EditText etDm = UiHelper.makeInput(this, "Device Model (e.g. Cisco ISR4321)", "Cisco ISR", false);
        EditText etCf = UiHelper.makeInput(this, "Initial Configuration / Notes", "", true);

        card.addView(etSt);
        card.addView(etDi);
        card.addView(etAd);
        card.addView(etLo);
        card.addView(etLm);
        card.addView(etSr);
        card.addView(etDm);
        card.addView(etCf);

        Button btnS = UiHelper.makeButton(this, "Submit Ticket & Broadcast Real-Time Alert", R.drawable.bg_btn_primary, "#FFFFFF", v -> {
            String d = etDi.getText().toString().trim();
            // District is the only required field; the state field starts prefilled and the other
            // fields may be empty.
            if (d.isEmpty()) { Toast.makeText(this, "District / City is required.", Toast.LENGTH_SHORT).show(); return; }
            
            Map<String, String> p = new HashMap<>();
            p.put("work_type", wTypes[spW.getSelectedItemPosition()]);
            p.put("priority", prios[spP.getSelectedItemPosition()]);
            p.put("state", etSt.getText().toString().trim());
            p.put("district_name", etDi.getText().toString().trim());
            p.put("locality_name", etAd.getText().toString().trim());
            p.put("lcon_name", etLo.getText().toString().trim());
            p.put("lcon_mobile", etLm.getText().toString().trim());
            p.put("device_serial", etSr.getText().toString().trim());
            p.put("device_model", etDm.getText().toString().trim());
            p.put("initial_config", etCf.getText().toString().trim());

            swipeRefresh.setRefreshing(true);
            ApiClient.post("customer_create_ticket", p, session.getToken(), new ApiClient.Callback() {
                @Override public void onSuccess(JSONObject r) {
                    swipeRefresh.setRefreshing(false);
                    Toast.makeText(MainActivity.this, r.optString("message", "Ticket created!"), Toast.LENGTH_LONG).show();
                    bottomNav.setSelectedItemId(1);
                }
                @Override public void onError(String m) { swipeRefresh.setRefreshing(false); Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); }
            });
        });
        card.addView(btnS);
        contentContainer.addView(card);
    }

    // ----------------------------------------------------
    // SERVICE DESK MODULE
    // ----------------------------------------------------

    private void loadServiceDesk(String mode) {
        // Fetches the whole service-desk dataset once per tab load and caches it. Filter toggles
        // and search then redraw from the cache without another request.
        swipeRefresh.setRefreshing(true);
        ApiClient.get("servicedesk_dashboard", null, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                lastSdData = response;
                renderServiceDeskView(mode);
            }
            @Override public void onError(String m) { handleApiError(m); }
        });
    }

    /**
     * Shared by the view renderer, the card renderer and the assign dialog.
     */
    private JSONObject lastSdData;

    /**
     * Staff mode lists engineers and vendors and returns before the badges and KPIs. Other modes
     * set badges 1 (unassigned) and 2 (escalations) and show the KPIs; queue mode also adds search
     * and the filter toggles. The ticket cards go into a tagged wrapper so a search redraws only
     * that part.
     */
    private void renderServiceDeskView(String mode) {
        if (lastSdData == null) return;
        contentContainer.removeAllViews();

        JSONObject stats = lastSdData.optJSONObject("stats");
        if(stats==null) stats = new JSONObject();

        // The staff lists show each person's Call and WhatsApp buttons only when a phone number is
        // present.
        if ("staff".equals(mode)) {
            JSONArray engs = lastSdData.optJSONArray("engineers");
            JSONArray vnds = lastSdData.optJSONArray("vendors");

            contentContainer.addView(UiHelper.makeSectionTitle(MainActivity.this, "Field Engineers (" + (engs != null ? engs.length() : 0) + ")"));
            if (engs != null) {
                for (int i=0; i<engs.length(); i++) {
                    JSONObject ej = engs.optJSONObject(i);
                    if(ej==null) continue;
                    LinearLayout ec = UiHelper.makeCard(MainActivity.this, ej.optBoolean("is_online") ? "#A7F3D0" : null);
                    ec.addView(UiHelper.makeText(MainActivity.this, (ej.optBoolean("is_online") ? "🟢 " : "⚪ ") + ej.optString("name"), 14.5f, "#0F172A", true, false));
                    ec.addView(UiHelper.makeText(MainActivity.this, "@" + ej.optString("username") + " · " + ej.optString("district") + " · " + ej.optString("skill", "Cisco"), 12, "#64748B", false, false));
                    
                    String eph = ej.optString("phone", "");
                    if (!eph.isEmpty()) {
                        LinearLayout cr = UiHelper.makeBtnRow(MainActivity.this);
                        UiHelper.addWeighted(cr, UiHelper.makeButton(MainActivity.this, "Call", R.drawable.bg_btn_outline, "#0369A1", vw -> UiHelper.dialPhone(MainActivity.this, eph)), false);
                        UiHelper.addWeighted(cr, UiHelper.makeButton(MainActivity.this, "WhatsApp", R.drawable.bg_btn_green, "#FFFFFF", vw -> UiHelper.openWhatsApp(MainActivity.this, eph)), true);
                        ec.addView(cr);
                    }
                    contentContainer.addView(ec);
                }
            }

            contentContainer.addView(UiHelper.makeSectionTitle(MainActivity.this, "Regional Vendors (" + (vnds != null ? vnds.length() : 0) + ")"));
            if (vnds != null) {
                for (int i=0; i<vnds.length(); i++) {
                    JSONObject vj = vnds.optJSONObject(i);
                    if(vj==null) continue;
                    LinearLayout vc = UiHelper.makeCard(MainActivity.this, "#FDE68A");
                    vc.addView(UiHelper.makeText(MainActivity.this, vj.optString("name"), 14.5f, "#0F172A", true, false));
                    vc.addView(UiHelper.makeText(MainActivity.this, vj.optString("region") + " · Rate ₹" + (int)vj.optDouble("rate", 2500.0), 12, "#B45309", true, true));
                    
                    String vph = vj.optString("phone", "");
                    if (!vph.isEmpty()) {
                        Button bCallV = UiHelper.makeButton(MainActivity.this, "Call Vendor", R.drawable.bg_btn_amber, "#B45309", vw -> UiHelper.dialPhone(MainActivity.this, vph));
                        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cp.topMargin = UiHelper.dp(MainActivity.this, 6);
                        bCallV.setLayoutParams(cp);
                        vc.addView(bCallV);
                    }
                    contentContainer.addView(vc);
                }
            }
            return;
        }

        // Staff mode returns earlier, so the badges keep their last values while the staff tab is
        // shown.
        setNavBadge(1, stats.optInt("unassigned"));
        setNavBadge(2, stats.optInt("escalations"));

        if ("queue".equals(mode)) {
            contentContainer.addView(UiHelper.makeHeroBanner(MainActivity.this, session.getFullName(),
                    stats.optInt("total_queue") + " total tickets · " + stats.optInt("unassigned") + " awaiting dispatch",
                    "SERVICE DESK · LIVE DISPATCH"));
        }

        LinearLayout sdKpig = UiHelper.makeKpiRow(MainActivity.this,
                new String[]{String.valueOf(stats.optInt("total_queue")), String.valueOf(stats.optInt("unassigned"))},
                new String[]{"TOTAL QUEUE", "UNASSIGNED"},
                new String[]{"#0284C7", "#D97706"});
        contentContainer.addView(sdKpig);

        // Staff online reads 'online/total', e.g. 3 of 8 engineers shows '3/8'.
        LinearLayout sdKpig2 = UiHelper.makeKpiRow(MainActivity.this,
                new String[]{String.valueOf(stats.optInt("escalations")), stats.optInt("online_engineers") + "/" + stats.optInt("total_engineers")},
                new String[]{"ESCALATIONS", "STAFF ONLINE"},
                new String[]{"#DC2626", "#059669"});
        contentContainer.addView(sdKpig2);

        if ("queue".equals(mode)) {
            EditText etSearch = UiHelper.makeInput(this, "Search ticket, customer, city, engineer...", sdSearch, false);
            etSearch.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                // Redraws only the card wrapper and leaves this EditText in place, so focus and
                // cursor survive each keystroke.
                @Override public void afterTextChanged(android.text.Editable s) {
                    sdSearch = s.toString();
                    renderServiceDeskTicketCards(mode);
                }
            });
            contentContainer.addView(etSearch);

            LinearLayout sToggleRows = UiHelper.makeBtnRow(MainActivity.this);
            // A toggle re-runs the whole view from the cache, which also rebuilds the search box
            // prefilled from sdSearch.
            Button bAll = UiHelper.makeButton(MainActivity.this, "All", "all".equals(sdFilterMode) ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline, "all".equals(sdFilterMode) ? "#FFFFFF" : "#0369A1", vw -> { sdFilterMode = "all"; renderServiceDeskView("queue"); });
            Button bUnas = UiHelper.makeButton(MainActivity.this, "Unassigned", "unassigned".equals(sdFilterMode) ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline, "unassigned".equals(sdFilterMode) ? "#FFFFFF" : "#0369A1", vw -> { sdFilterMode = "unassigned"; renderServiceDeskView("queue"); });
            Button bActs = UiHelper.makeButton(MainActivity.this, "Active", "active".equals(sdFilterMode) ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline, "active".equals(sdFilterMode) ? "#FFFFFF" : "#0369A1", vw -> { sdFilterMode = "active"; renderServiceDeskView("queue"); });
            UiHelper.addWeighted(sToggleRows, bAll, false);
            UiHelper.addWeighted(sToggleRows, bUnas, true);
            UiHelper.addWeighted(sToggleRows, bActs, true);
            ((LinearLayout.LayoutParams)sToggleRows.getLayoutParams()).bottomMargin = UiHelper.dp(MainActivity.this, 10);
            contentContainer.addView(sToggleRows);
        }

        // Wrap list container so search filtering can update instances without full teardown disruption
        LinearLayout tkWrap = new LinearLayout(this);
        // renderServiceDeskTicketCards finds the wrapper by this tag inside contentContainer. If
        // the tag is absent, as on the staff tab, it draws nothing.
        tkWrap.setTag("sdListWrap");
        tkWrap.setOrientation(LinearLayout.VERTICAL);
        contentContainer.addView(tkWrap);

        renderServiceDeskTicketCards(mode);
    }

    /**
     * Clears and refills the wrapper from the cached tickets. Search is a case-insensitive
     * substring test on ticket number, customer, location and assignee name joined with spaces.
     */
    private void renderServiceDeskTicketCards(String mode) {
        LinearLayout wrap = contentContainer.findViewWithTag("sdListWrap");
        if (wrap == null || lastSdData == null) return;
        wrap.removeAllViews();

        JSONArray list = lastSdData.optJSONArray("tickets");
        if (list == null) return;
        String s = sdSearch.toLowerCase(Locale.US);

        for (int i=0; i<list.length(); i++) {
            JSONObject tj = list.optJSONObject(i);
            if(tj==null) continue;
            final int tId = tj.optInt("id");
            final String tNo = tj.optString("ticket_no");
            final String wStat = tj.optString("workflow_status");
            final int rat = tj.optInt("review_rating", 0);

            boolean render = true;
            // Escalations keep tickets whose NOC status is 'Pending' or whose workflow is 'Refer
            // Back' or 'Unassigned'; sdFilterMode plays no part here.
            if ("escalations".equals(mode)) {
                render = "Pending".equalsIgnoreCase(tj.optString("noc_status")) || "Refer Back".equalsIgnoreCase(wStat) || "Unassigned".equalsIgnoreCase(wStat);
            } else {
                // 'unassigned' needs assignee_type 'Unassigned' and a status other than Completed
                // or Closed. 'active' excludes only those two statuses, and 'all' keeps every
                // ticket.
                if ("unassigned".equals(sdFilterMode)) render = "Unassigned".equalsIgnoreCase(tj.optString("assignee_type")) && !"Completed".equalsIgnoreCase(wStat) && !"Closed".equalsIgnoreCase(wStat);
                else if ("active".equals(sdFilterMode)) render = !"Completed".equalsIgnoreCase(wStat) && !"Closed".equalsIgnoreCase(wStat);
            }
            if (!render) continue;

            if (!s.isEmpty()) {
                // Example: the search 'pune' matches a ticket whose location is 'Pune West',
                // whatever its number or customer.
                String ma = (tNo + " " + tj.optString("customer") + " " + tj.optString("location") + " " + tj.optString("assignee_name")).toLowerCase(Locale.US);
                if (!ma.contains(s)) continue;
            }

            LinearLayout tc = UiHelper.makeCard(MainActivity.this, "Urgent".equalsIgnoreCase(tj.optString("priority")) ? "#FCA5A5" : "#E2E8F0");
            LinearLayout tr = new LinearLayout(MainActivity.this);
            tr.setOrientation(LinearLayout.HORIZONTAL);
            tr.addView(UiHelper.makePriorityBadge(MainActivity.this, tj.optString("priority")));
            tr.addView(UiHelper.makeBadge(MainActivity.this, wStat, "#E0F2FE", "#0369A1"));
            tr.addView(UiHelper.makeStarBadge(MainActivity.this, rat));
            tc.addView(tr);

            TextView tt = UiHelper.makeText(MainActivity.this, tNo + " · " + tj.optString("customer"), 14.5f, "#0F172A", true, false);
            tt.setPadding(0, UiHelper.dp(MainActivity.this, 6), 0, 2);
            tc.addView(tt);
            tc.addView(UiHelper.makeText(MainActivity.this, tj.optString("work_type") + " · " + tj.optString("location"), 12, "#64748B", false, false));
            tc.addView(UiHelper.makeProgressBar(MainActivity.this, wStat));

            LinearLayout aright = UiHelper.makeInnerBox(MainActivity.this);
            String aIndic = tj.optString("assignee_name");
            // An 'Unassigned' assignee_type prints the assignee line in amber; any other type
            // prints it in green.
            boolean isV = "Unassigned".equalsIgnoreCase(tj.optString("assignee_type"));
            aright.addView(UiHelper.makeText(MainActivity.this, "Assigned: " + aIndic, 12.5f, isV ? "#B45309" : "#047857", true, false));
            tc.addView(aright);

            LinearLayout trB = UiHelper.makeBtnRow(MainActivity.this);
            UiHelper.addWeighted(trB, UiHelper.makeButton(MainActivity.this, "Timeline", R.drawable.bg_btn_outline, "#4F46E5", vw -> showTicketDetailsDialog(tId)), false);
            UiHelper.addWeighted(trB, UiHelper.makeButton(MainActivity.this, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", vw -> onServiceDeskReviewClicked(tId, tNo, rat, tj)), true);
            UiHelper.addWeighted(trB, UiHelper.makeButton(MainActivity.this, "Assign", R.drawable.bg_btn_primary, "#FFFFFF", vw -> showServiceDeskAssignDialog(tId, tNo)), true);

            // The Call button is added only when the ticket has an assignee phone.
            String aPhone = tj.optString("assignee_phone", "");
            if (!aPhone.isEmpty()) {
                UiHelper.addWeighted(trB, UiHelper.makeButton(MainActivity.this, "Call", R.drawable.bg_btn_green, "#FFFFFF", vw -> UiHelper.dialPhone(MainActivity.this, aPhone)), true);
            }
            tc.addView(trB);
            wrap.addView(tc);
        }
    }

    /**
     * Tags are passed as empty, so the review dialog preselects its two default tags even if the
     * ticket already has saved ones. There is no approve option from the service desk.
     */
    private void onServiceDeskReviewClicked(int tId, String tNo, int rat, JSONObject j) {
        showTicketReviewDialog(tId, tNo, rat, j.optString("review_comment"), "", false);
    }

    /**
     * Builds two parallel lists, display text and value, with engineers first and then vendors, so
     * the tapped index picks both. Does nothing before the first service-desk load.
     */
    private void showServiceDeskAssignDialog(int tId, String tNo) {
        if (lastSdData == null) return;
        List<String> list = new ArrayList<>();
        List<String> val = new ArrayList<>();

        JSONArray engs = lastSdData.optJSONArray("engineers");
        if (engs != null) {
            for (int i=0; i<engs.length(); i++) {
                JSONObject ej = engs.optJSONObject(i);
                if(ej==null) continue;
                list.add("[Engineer] " + ej.optString("name") + " (" + ej.optString("district") + ")");
                // Values take the form 'eng_<id>' or 'vendor_<id>', e.g. engineer id 12 gives
                // 'eng_12'.
                val.add("eng_" + ej.optInt("id"));
            }
        }
        JSONArray vnds = lastSdData.optJSONArray("vendors");
        if (vnds != null) {
            for (int i=0; i<vnds.length(); i++) {
                JSONObject vj = vnds.optJSONObject(i);
                if(vj==null) continue;
                // The vendor rate defaults to 2500 and is truncated to whole rupees in the label.
                list.add("[Vendor] " + vj.optString("name") + " (₹" + (int)vj.optDouble("rate", 2500) + ")");
                val.add("vendor_" + vj.optInt("id"));
            }
        }

        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("Dispatch Ticket: " + tNo)
                .setItems(list.toArray(new String[0]), (d, i) -> {
                    Map<String, String> up = new HashMap<>();
                    up.put("ticket_id", String.valueOf(tId));
                    up.put("assignee", val.get(i));
                    ApiClient.post("servicedesk_assign", up, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(MainActivity.this, r.optString("message", "Dispatched!"), Toast.LENGTH_SHORT).show();
                            // Success reloads the data and renders the selected tab.
                            loadCurrentTab();
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    // ----------------------------------------------------
    // NOC TEAM MODULE (Verification, Backups Vault, CLI Terminal)
    // ----------------------------------------------------

    private void loadNoc(String mode) {
        // Fetches the NOC dataset once per tab load and caches it. Search then redraws from the
        // cache.
        swipeRefresh.setRefreshing(true);
        ApiClient.get("noc_dashboard", null, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                lastNocData = response;
                renderNocView(mode);
            }
            @Override public void onError(String m) { handleApiError(m); }
        });
    }

    /**
     * Shared by the NOC view and card renderers.
     */
    private JSONObject lastNocData;

    /**
     * CLI mode builds a command form and the online-agent list, then returns without touching the
     * badge. Hub and backups modes set badge 1 to pending_noc, show the KPIs and search, and draw
     * the tickets into a tagged wrapper.
     */
    private void renderNocView(String mode) {
        if (lastNocData == null) return;
        contentContainer.removeAllViews();

        if ("cli".equals(mode)) {
            LinearLayout cc = UiHelper.makeCard(MainActivity.this, "#BAE6FD");
            cc.addView(UiHelper.makeText(MainActivity.this, "Remote Router CLI Dispatch", 15.5f, "#0F172A", true, false));

            EditText etSr = UiHelper.makeInput(MainActivity.this, "Router Serial Number (e.g. FGL1234567890)", "", false);
            EditText etCm = UiHelper.makeInput(MainActivity.this, "CLI Command", "show ip interface brief", false);
            cc.addView(etSr);
            cc.addView(etCm);

            // The preset buttons only fill the command field; nothing is sent until the queue
            // button is pressed.
            String[] cmds = {"show run", "show ip int br", "show ip route", "show version"};
            LinearLayout br = UiHelper.makeBtnRow(MainActivity.this);
            for (int i=0; i<4; i++) {
                final String c = cmds[i];
                Button bb = UiHelper.makeButton(MainActivity.this, c, R.drawable.bg_btn_outline, "#0369A1", vw -> etCm.setText(c));
                bb.setTextSize(10.5f);
                UiHelper.addWeighted(br, bb, i>0);
            }
            cc.addView(br);

            // Serial and command are sent trimmed, with no local checks. The reply's message, or
            // 'Command queued!', is shown.
            Button btnEx = UiHelper.makeButton(MainActivity.this, "Queue CLI Command to Router", R.drawable.bg_btn_primary, "#FFFFFF", vw -> {
                Map<String, String> p = new HashMap<>();
                p.put("serial_number", etSr.getText().toString().trim());
                p.put("command", etCm.getText().toString().trim());
                ApiClient.post("noc_exec_command", p, session.getToken(), new ApiClient.Callback() {
                    @Override public void onSuccess(JSONObject r) {
                        Toast.makeText(MainActivity.this, r.optString("message", "Command queued!"), Toast.LENGTH_LONG).show();
                    }
                    @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); }
                });
            });
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ep.topMargin = UiHelper.dp(MainActivity.this, 10);
            btnEx.setLayoutParams(ep);
            cc.addView(btnEx);
            contentContainer.addView(cc);

            // Remote Agents Online
            JSONArray ag = lastNocData.optJSONArray("online_agents");
            contentContainer.addView(UiHelper.makeSectionTitle(MainActivity.this, "Online Provisioner Agents (" + (ag != null ? ag.length() : 0) + ")"));
            if (ag == null || ag.length() == 0) {
                LinearLayout em = UiHelper.makeCard(MainActivity.this, null);
                em.addView(UiHelper.makeText(MainActivity.this, "No field console agents currently polling.", 12.5f, "#64748B", false, false));
                contentContainer.addView(em);
            } else {
                for (int i=0; i<ag.length(); i++) {
                    JSONObject aj = ag.optJSONObject(i);
                    if(aj==null) continue;
                    LinearLayout aCard = UiHelper.makeCard(MainActivity.this, "#A7F3D0");
                    final String sNum = aj.optString("serial_number");
                    aCard.addView(UiHelper.makeText(MainActivity.this, "🟢 " + sNum + " · Mob: " + aj.optString("mobile_no"), 13f, "#047857", true, true));
                    // Copies the agent's serial into the serial field of the form above.
                    Button bFill = UiHelper.makeButton(MainActivity.this, "Target Serial", R.drawable.bg_btn_outline, "#0369A1", vw -> etSr.setText(sNum));
                    aCard.addView(bFill);
                    contentContainer.addView(aCard);
                }
            }
            return;
        }

        JSONObject ns = lastNocData.optJSONObject("stats");
        if(ns==null) ns = new JSONObject();
        // optInt gives 0 when pending_noc is absent, which removes the badge.
        setNavBadge(1, ns.optInt("pending_noc"));

        if ("hub".equals(mode)) {
            contentContainer.addView(UiHelper.makeHeroBanner(MainActivity.this, session.getFullName(),
                    ns.optInt("pending_noc") + " pending NOC verification · " + ns.optInt("backups_ready") + " configs archived",
                    "24/7 CARRIER NOC · LIVE SYNC"));
        }

        LinearLayout nKpi = UiHelper.makeKpiRow(MainActivity.this,
                new String[]{String.valueOf(ns.optInt("total")), String.valueOf(ns.optInt("pending_noc"))},
                new String[]{"TOTAL TICKETS", "PENDING NOC"},
                new String[]{"#0284C7", "#D97706"});
        contentContainer.addView(nKpi);

        LinearLayout nKpi2 = UiHelper.makeKpiRow(MainActivity.this,
                new String[]{String.valueOf(ns.optInt("backups_ready")), String.valueOf(ns.optInt("completed"))},
                new String[]{"CONFIG BACKUPS", "COMPLETED"},
                new String[]{"#059669", "#4F46E5"});
        contentContainer.addView(nKpi2);

        EditText etSea = UiHelper.makeInput(this, "Search ticket, serial number, customer...", nocSearch, false);
        etSea.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
            @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
            // Like the service-desk search, this redraws only the tagged wrapper so the search box
            // keeps focus.
            @Override public void afterTextChanged(android.text.Editable s) {
                nocSearch = s.toString();
                renderNocCards(mode);
            }
        });
        contentContainer.addView(etSea);

        LinearLayout nkWrap = new LinearLayout(this);
        nkWrap.setTag("nocWrap");
        nkWrap.setOrientation(LinearLayout.VERTICAL);
        contentContainer.addView(nkWrap);

        renderNocCards(mode);
    }

    /**
     * Clears and refills the wrapper from the cached tickets. Search is a case-insensitive
     * substring test on ticket number, customer, serial and location.
     */
    private void renderNocCards(String mode) {
        LinearLayout wrap = contentContainer.findViewWithTag("nocWrap");
        if (wrap == null || lastNocData == null) return;
        wrap.removeAllViews();

        JSONArray list = lastNocData.optJSONArray("tickets");
        if (list == null) return;
        String s = nocSearch.toLowerCase(Locale.US);

        for (int i=0; i<list.length(); i++) {
            JSONObject tj = list.optJSONObject(i);
            if(tj==null) continue;
            boolean hasBk = tj.optBoolean("has_backup");
            // Backups mode skips tickets without a stored backup, and the search then narrows what
            // is left.
            if ("backups".equals(mode) && !hasBk) continue;

            final int tId = tj.optInt("id");
            final String tNo = tj.optString("ticket_no");
            final int rat = tj.optInt("review_rating", 0);

            if (!s.isEmpty()) {
                String inf = (tNo + " " + tj.optString("customer") + " " + tj.optString("device_serial") + " " + tj.optString("location")).toLowerCase(Locale.US);
                if (!inf.contains(s)) continue;
            }

            LinearLayout nc = UiHelper.makeCard(MainActivity.this, hasBk ? "#A7F3D0" : "#E2E8F0");
            LinearLayout nr = new LinearLayout(MainActivity.this);
            nr.setOrientation(LinearLayout.HORIZONTAL);
            nr.addView(UiHelper.makePriorityBadge(MainActivity.this, tj.optString("priority")));
            nr.addView(UiHelper.makeBadge(MainActivity.this, "NOC: " + tj.optString("noc_status"), "#E0F2FE", "#0369A1"));
            nr.addView(UiHelper.makeStarBadge(MainActivity.this, rat));
            nc.addView(nr);

            TextView tt = UiHelper.makeText(MainActivity.this, tNo + " · " + tj.optString("customer"), 14.5f, "#0F172A", true, false);
            tt.setPadding(0, UiHelper.dp(MainActivity.this, 6), 0, 2);
            nc.addView(tt);

            LinearLayout ni = UiHelper.makeInnerBox(MainActivity.this);
            ni.addView(UiHelper.makeText(MainActivity.this, "Serial: " + tj.optString("device_serial") + " · Eng: " + tj.optString("engineer"), 12, "#0284C7", true, true));
            ni.addView(UiHelper.makeText(MainActivity.this, tj.optString("work_type") + " · " + tj.optString("location"), 11.5f, "#475569", false, false));
            nc.addView(ni);

            LinearLayout ng = UiHelper.makeBtnRow(MainActivity.this);
            UiHelper.addWeighted(ng, UiHelper.makeButton(MainActivity.this, "Timeline", R.drawable.bg_btn_outline, "#4F46E5", vw -> showTicketDetailsDialog(tId)), false);
            if (hasBk) {
                // The Backup button shows the stored config text from this ticket's cached JSON,
                // not a fresh fetch.
                UiHelper.addWeighted(ng, UiHelper.makeButton(MainActivity.this, "Backup", R.drawable.bg_btn_outline, "#047857", vw -> UiHelper.showConfigBackupDialog(MainActivity.this, tNo, tj.optString("device_backup"))), true);
            }
            UiHelper.addWeighted(ng, UiHelper.makeButton(MainActivity.this, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", vw -> onNocReviewClicked(tId, tNo, rat, tj)), true);
            UiHelper.addWeighted(ng, UiHelper.makeButton(MainActivity.this, "Verify", R.drawable.bg_btn_primary, "#FFFFFF", vw -> showNocVerifyDialog(tId, tNo)), true);
            nc.addView(ng);
            wrap.addView(nc);
        }
    }

    /**
     * As with the service desk, tags are passed empty, so the defaults are preselected, and no
     * approve option is offered.
     */
    private void onNocReviewClicked(int tId, String tNo, int rat, JSONObject j) {
        showTicketReviewDialog(tId, tNo, rat, j.optString("review_comment"), "", false);
    }

    /**
     * Both spinners map their positions into arrays. wV runs parallel to the label array wL, so
     * the labels can be wordy while the values sent stay short. Success reloads the NOC data in
     * the open NOC tab.
     */
    private void showNocVerifyDialog(int tId, String tNo) {
        LinearLayout lBase = new LinearLayout(this);
        lBase.setOrientation(LinearLayout.VERTICAL);
        int pad = UiHelper.dp(this, 16);
        lBase.setPadding(pad, pad, pad, pad);

        Spinner sN = new Spinner(this);
        String[] nV = {"Approved", "Assigned / WIP", "Refer Back", "Payment Due / Completed"};
        sN.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, nV));
        lBase.addView(UiHelper.makeText(this, "NOC Status:", 12, "#0369A1", true, false));
        lBase.addView(sN);

        Spinner sW = new Spinner(this);
        // The first workflow option sends an empty workflow_status; its label tells the user that
        // the current workflow is kept.
        String[] wV = {"", "WIP", "Refer Back", "Completed"};
        String[] wL = {"-- Keep Current Workflow --", "WIP", "Refer Back to Customer", "Completed (Notify Customer)"};
        sW.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, wL));
        lBase.addView(UiHelper.makeText(this, "Workflow Status:", 12, "#0369A1", true, false));
        lBase.addView(sW);

        EditText etRem = UiHelper.makeInput(this, "NOC Engineering Remarks", "", true);
        lBase.addView(etRem);

        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("NOC Verify: " + tNo)
                .setView(lBase)
                .setPositiveButton("Save", (d, wh) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("ticket_id", String.valueOf(tId));
                    p.put("noc_status", nV[sN.getSelectedItemPosition()]);
                    // The workflow spinner shows wL, but the selected position indexes into wV, so
                    // 'Completed (Notify Customer)' is sent as 'Completed'.
                    p.put("workflow_status", wV[sW.getSelectedItemPosition()]);
                    p.put("comment", etRem.getText().toString().trim());
                    ApiClient.post("noc_update_ticket", p, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(MainActivity.this, "NOC updated!", Toast.LENGTH_SHORT).show();
                            loadCurrentTab();
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    // ----------------------------------------------------
    // VENDOR MODULE
    // ----------------------------------------------------

    private void loadVendor(String filter) {
        // One vendor_dashboard reply serves both vendor tabs. The KPIs show on both, and the
        // filter picks either the jobs or the settlement ledger.
        swipeRefresh.setRefreshing(true);
        ApiClient.get("vendor_dashboard", null, session.getToken(), new VendorStatsCallback(this, filter));
    }

    /**
     * Clears pendingPhotoBase64 so that only a photo taken in this dialog is sent. The status
     * spinner is not preselected, so it starts at 'Assigned'.
     */
    final void showVendorUpdateDialog(int tId, String tNo, String existIn) {
        pendingPhotoBase64 = "";
        LinearLayout lBase = new LinearLayout(this);
        lBase.setOrientation(LinearLayout.VERTICAL);
        int pad = UiHelper.dp(this, 16);
        lBase.setPadding(pad, pad, pad, pad);

        Spinner sV = new Spinner(this);
        String[] vV = {"Assigned", "Technician Dispatched", "Reached Site", "In Progress", "Completed"};
        sV.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, vV));
        lBase.addView(sV);

        EditText etInv = UiHelper.makeInput(this, "Invoice Number (e.g. INV-2026-01)", existIn, false);
        EditText etRem = UiHelper.makeInput(this, "Site Completion Remarks", "", true);
        lBase.addView(etInv);
        lBase.addView(etRem);

        TextView tvSl = UiHelper.makeText(this, "No site photo attached", 11.5f, "#64748B", false, false);
        LinearLayout aPhy = UiHelper.makeBtnRow(this);
        Button bCamV = UiHelper.makeButton(this, "📷 Camera Photo", R.drawable.bg_btn_outline, "#0369A1", vw -> launchCameraForPhoto(tvSl, false));
        UiHelper.addWeighted(aPhy, bCamV, false);
        Button bGalV = UiHelper.makeButton(this, "🖼️ Gallery Photo", R.drawable.bg_btn_outline, "#4F46E5", vw -> launchGalleryPicker(tvSl, false));
        UiHelper.addWeighted(aPhy, bGalV, true);
        lBase.addView(aPhy);
        lBase.addView(tvSl);

        new AlertDialog.Builder(this, R.style.DaldaniaDialogTheme)
                .setTitle("Vendor Job: " + tNo)
                .setView(lBase)
                .setPositiveButton("Save", (d, wh) -> {
                    Map<String, String> p = new HashMap<>();
                    p.put("ticket_id", String.valueOf(tId));
                    p.put("vendor_work_status", vV[sV.getSelectedItemPosition()]);
                    p.put("invoice_no", etInv.getText().toString().trim());
                    p.put("vendor_remarks", etRem.getText().toString().trim());
                    // Copied at click time, as in the milestone dialog, so the upload matches what
                    // was attached when Save was pressed.
                    String photoToUpload = pendingPhotoBase64;

                    ApiClient.post("vendor_update_job", p, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            // The photo upload is not awaited and only its failure is reported;
                            // the success toast and the reload follow at once.
                            if (!photoToUpload.isEmpty()) {
                                Map<String, String> pp = new HashMap<>();
                                pp.put("ticket_id", String.valueOf(tId));
                                pp.put("photo_base64", photoToUpload);
                                ApiClient.post("upload_site_photo", pp, session.getToken(), new ApiClient.Callback() {
                                    @Override public void onSuccess(JSONObject res) {}
                                    @Override public void onError(String msg) { Toast.makeText(MainActivity.this, "Photo upload failed: " + msg, Toast.LENGTH_LONG).show(); }
                                });
                            }
                            Toast.makeText(MainActivity.this, "Vendor job updated!", Toast.LENGTH_SHORT).show();
                            loadVendor("jobs");
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_LONG).show(); }
                    });
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Written by loadVendor; no method shown here reads it.
     */
    JSONObject lastVendorData;

    // ----------------------------------------------------
    // ADMIN MASTER MODULE (Overview, Tickets, Users, CSV export)
    // ----------------------------------------------------

    private void loadAdmin(String mode) {
        // Fetches the admin dataset once per tab load and caches it. The user filters and ticket
        // search redraw from the cache.
        swipeRefresh.setRefreshing(true);
        ApiClient.get("admin_dashboard", null, session.getToken(), new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                swipeRefresh.setRefreshing(false);
                lastAdminData = response;
                renderAdminView(mode);
            }
            @Override public void onError(String m) { handleApiError(m); }
        });
    }

    /**
     * Shared by the admin renderers and the CSV export.
     */
    private JSONObject lastAdminData;

    /**
     * Sets badge 2 to the open-ticket count in every mode. Overview shows the KPIs, the export
     * button and the hotline card. Tickets mode adds search and a tagged wrapper for the cards,
     * and users mode draws the role filter buttons and the matching users.
     */
    private void renderAdminView(String mode) {
        if (lastAdminData == null) return;
        contentContainer.removeAllViews();

        JSONObject sd = lastAdminData.optJSONObject("stats");
        if(sd==null) sd = new JSONObject();
        setNavBadge(2, sd.optInt("open_tickets"));

        if ("overview".equals(mode)) {
            contentContainer.addView(UiHelper.makeHeroBanner(MainActivity.this, session.getFullName(),
                    sd.optInt("total_tickets") + " tickets · " + sd.optInt("customers") + " clients · " + sd.optInt("engineers") + " field techs",
                    "ADMIN MASTER · REAL-TIME SYNC"));

            contentContainer.addView(UiHelper.makeKpiRow(MainActivity.this,
                    new String[]{String.valueOf(sd.optInt("total_tickets")), String.valueOf(sd.optInt("open_tickets"))},
                    new String[]{"TOTAL TICKETS", "OPEN / ACTIVE"},
                    new String[]{"#0284C7", "#D97706"}));

            // total_payouts is cast after optDouble, so an absent value shows '₹0'.
            contentContainer.addView(UiHelper.makeKpiRow(MainActivity.this,
                    new String[]{String.valueOf(sd.optInt("completed_tickets")), "₹" + (int)sd.optDouble("total_payouts")},
                    new String[]{"COMPLETED", "TOTAL PAYOUTS"},
                    new String[]{"#059669", "#10B981"}));

            contentContainer.addView(UiHelper.makeKpiRow(MainActivity.this,
                    new String[]{String.valueOf(sd.optInt("customers")), String.valueOf(sd.optInt("engineers"))},
                    new String[]{"CUSTOMERS", "FIELD TECHS"},
                    new String[]{"#4F46E5", "#0284C7"}));

            contentContainer.addView(UiHelper.makeKpiRow(MainActivity.this,
                    new String[]{String.valueOf(sd.optInt("vendors")), String.valueOf(sd.optInt("wa_count"))},
                    new String[]{"VENDORS", "WA MESSAGES"},
                    new String[]{"#D97706", "#059669"}));

            Button btnExp = UiHelper.makeButton(MainActivity.this, "Export Master Tickets Report (.csv)", R.drawable.bg_btn_outline, "#0369A1", vw -> exportAdminCsv());
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ep.bottomMargin = UiHelper.dp(MainActivity.this, 10);
            btnExp.setLayoutParams(ep);
            contentContainer.addView(btnExp);

            addHotlineCard();
            return;
        }

        if ("tickets".equals(mode)) {
            // The search box is rebuilt prefilled from adminTicketSearch, and each edit redraws
            // only the tagged wrapper.
            EditText etSea = UiHelper.makeInput(this, "Search tickets by ID, customer, staff...", adminTicketSearch, false);
            etSea.addTextChangedListener(new android.text.TextWatcher() {
                @Override public void onTextChanged(CharSequence s, int st, int b, int c) {}
                @Override public void beforeTextChanged(CharSequence s, int st, int c, int a) {}
                @Override public void afterTextChanged(android.text.Editable s) {
                    adminTicketSearch = s.toString();
                    renderAdminTicketCards();
                }
            });
            contentContainer.addView(etSea);

            LinearLayout admWrap = new LinearLayout(this);
            admWrap.setTag("admTicketsWrap");
            admWrap.setOrientation(LinearLayout.VERTICAL);
            contentContainer.addView(admWrap);
            renderAdminTicketCards();
            return;
        }

        if ("users".equals(mode)) {
            String[] roles = {"all", "customer", "field", "vendor", "noc", "service_desk"};
            LinearLayout rfr = UiHelper.makeBtnRow(MainActivity.this);
            LinearLayout rfr2 = UiHelper.makeBtnRow(MainActivity.this);
            // The six role buttons are split three and three: i from 0 to 2 goes to the first row
            // and i from 3 to 5 to the second. The third addWeighted argument is false only for
            // the first button in each row, at i = 0 and i = 3.
            for (int i=0; i<6; i++) {
                final String rk = roles[i];
                boolean active = rk.equals(adminUserFilter);
                Button bBtn = UiHelper.makeButton(MainActivity.this, rk.toUpperCase(Locale.US), active ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline, active ? "#FFFFFF" : "#0369A1", vw -> { adminUserFilter = rk; renderAdminView("users"); });
                bBtn.setTextSize(10.5f);
                if (i < 3) UiHelper.addWeighted(rfr, bBtn, i > 0);
                else UiHelper.addWeighted(rfr2, bBtn, i > 3);
            }
            contentContainer.addView(rfr);
            ((LinearLayout.LayoutParams)rfr2.getLayoutParams()).bottomMargin = UiHelper.dp(MainActivity.this, 10);
            contentContainer.addView(rfr2);

            JSONArray u = lastAdminData.optJSONArray("users");
            for (int i=0; u != null && i<u.length(); i++) {
                JSONObject uj = u.optJSONObject(i);
                if(uj==null) continue;
                String role = uj.optString("role");
                // 'all' keeps every user; otherwise the filter must equal the user's role string
                // exactly.
                if (!"all".equals(adminUserFilter) && !adminUserFilter.equals(role)) continue;

                LinearLayout uc = UiHelper.makeCard(MainActivity.this, uj.optBoolean("is_online") ? "#A7F3D0" : null);
                LinearLayout ur = new LinearLayout(MainActivity.this);
                ur.setOrientation(LinearLayout.HORIZONTAL);
                ur.addView(UiHelper.makeBadge(MainActivity.this, role.toUpperCase(Locale.US), "#E0F2FE", "#0369A1"));
                ur.addView(UiHelper.makeText(MainActivity.this, (uj.optBoolean("is_online") ? "🟢 " : "⚪ ") + uj.optString("name"), 14f, "#0F172A", true, false));
                uc.addView(ur);

                uc.addView(UiHelper.makeText(MainActivity.this, "@" + uj.optString("username") + " · " + uj.optString("designation", "Member") + " · " + uj.optString("location"), 12, "#64748B", false, false));
                if (!uj.optString("skill").isEmpty()) {
                    uc.addView(UiHelper.makeText(MainActivity.this, "Skills: " + uj.optString("skill"), 11.5f, "#0284C7", true, false));
                }

                String uph = uj.optString("phone", "");
                if (!uph.isEmpty()) {
                    LinearLayout uw = UiHelper.makeBtnRow(MainActivity.this);
                    UiHelper.addWeighted(uw, UiHelper.makeButton(MainActivity.this, "Call", R.drawable.bg_btn_outline, "#0369A1", vw -> UiHelper.dialPhone(MainActivity.this, uph)), false);
                    UiHelper.addWeighted(uw, UiHelper.makeButton(MainActivity.this, "WhatsApp", R.drawable.bg_btn_green, "#FFFFFF", vw -> UiHelper.openWhatsApp(MainActivity.this, uph)), true);
                    uc.addView(uw);
                }
                contentContainer.addView(uc);
            }
        }
    }

    /**
     * Builds the CSV from the cached tickets and does nothing before the first load or when the
     * list is absent. Customer, work type, location and assignee are quoted; payout is truncated
     * to whole rupees, with 0 when absent, and the rating defaults to 0.
     */
    private void exportAdminCsv() {
        if (lastAdminData == null) return;
        JSONArray list = lastAdminData.optJSONArray("tickets");
        if(list==null) return;
        StringBuilder csv = new StringBuilder();
        csv.append("TicketNo,Customer,WorkType,Priority,Location,Status,Assigned,Payout,PaymentStatus,Rating\n");
        for (int i=0; i<list.length(); i++) {
            JSONObject tj = list.optJSONObject(i);
            if(tj==null) continue;
            csv.append(tj.optString("ticket_no")).append(",\"")
               .append(tj.optString("customer")).append("\",\"")
               .append(tj.optString("work_type")).append("\",")
               .append(tj.optString("priority")).append(",\"")
               .append(tj.optString("location")).append("\",")
               .append(tj.optString("workflow_status")).append(",\"")
               .append(tj.optString("assignee")).append("\",")
               .append((int)tj.optDouble("payout", 0)).append(",")
               .append(tj.optString("payment_status")).append(",")
               .append(tj.optInt("review_rating", 0)).append("\n");
        }
        UiHelper.shareText(this, "Acme Master Tickets CSV", csv.toString());
    }

    /**
     * Clears and refills the wrapper from the cached tickets. Search is a case-insensitive
     * substring test on ticket number, customer, assignee and location.
     */
    private void renderAdminTicketCards() {
        LinearLayout wrap = contentContainer.findViewWithTag("admTicketsWrap");
        if (wrap == null || lastAdminData == null) return;
        wrap.removeAllViews();

        JSONArray list = lastAdminData.optJSONArray("tickets");
        if(list==null) return;
        String s = adminTicketSearch.toLowerCase(Locale.US);

        for (int i=0; i<list.length(); i++) {
            JSONObject tj = list.optJSONObject(i);
            if(tj==null) continue;
            final int tId = tj.optInt("id");
            final String tNo = tj.optString("ticket_no");
            final int rat = tj.optInt("review_rating", 0);

            if (!s.isEmpty()) {
                String ma = (tNo + " " + tj.optString("customer") + " " + tj.optString("assignee") + " " + tj.optString("location")).toLowerCase(Locale.US);
                if (!ma.contains(s)) continue;
            }

            LinearLayout ac = UiHelper.makeCard(MainActivity.this, null);
            LinearLayout ar = new LinearLayout(MainActivity.this);
            ar.setOrientation(LinearLayout.HORIZONTAL);
            ar.addView(UiHelper.makePriorityBadge(MainActivity.this, tj.optString("priority")));
            ar.addView(UiHelper.makeBadge(MainActivity.this, tj.optString("workflow_status"), "#E0F2FE", "#0369A1"));
            ar.addView(UiHelper.makeStarBadge(MainActivity.this, rat));
            double pay = tj.optDouble("payout", 0);
            // The payout badge appears only for a payout above 0 and shows the amount with its
            // payment status, e.g. '₹750 Pending'.
            if (pay > 0) {
                ar.addView(UiHelper.makeBadge(MainActivity.this, "₹" + (int)pay + " " + tj.optString("payment_status"), "#D1FAE5", "#047857"));
            }
            ac.addView(ar);

            TextView tt = UiHelper.makeText(MainActivity.this, tNo + " · " + tj.optString("customer"), 14.5f, "#0F172A", true, false);
            tt.setPadding(0, UiHelper.dp(MainActivity.this, 6), 0, 2);
            ac.addView(tt);
            ac.addView(UiHelper.makeText(MainActivity.this, tj.optString("work_type") + " · " + tj.optString("location") + " · Staff: " + tj.optString("assignee"), 12, "#64748B", false, false));

            LinearLayout arw = UiHelper.makeBtnRow(MainActivity.this);
            UiHelper.addWeighted(arw, UiHelper.makeButton(MainActivity.this, "Timeline", R.drawable.bg_btn_outline, "#4F46E5", vw -> showTicketDetailsDialog(tId)), false);
            UiHelper.addWeighted(arw, UiHelper.makeButton(MainActivity.this, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", vw -> onAdminReviewClicked(tId, tNo, rat, tj)), true);
            // Mark Paid is offered only when there is a payout above 0 and the status is not
            // already 'Paid'. Success reloads the admin data in tickets mode.
            if (pay > 0 && !"Paid".equalsIgnoreCase(tj.optString("payment_status"))) {
                UiHelper.addWeighted(arw, UiHelper.makeButton(MainActivity.this, "Mark Paid", R.drawable.bg_btn_green, "#FFFFFF", vw -> {
                    Map<String, String> pr = new HashMap<>();
                    pr.put("ticket_id", String.valueOf(tId));
                    ApiClient.post("admin_mark_paid", pr, session.getToken(), new ApiClient.Callback() {
                        @Override public void onSuccess(JSONObject r) {
                            Toast.makeText(MainActivity.this, r.optString("message", "Marked Paid!"), Toast.LENGTH_SHORT).show();
                            loadAdmin("tickets");
                        }
                        @Override public void onError(String m) { Toast.makeText(MainActivity.this, m, Toast.LENGTH_SHORT).show(); }
                    });
                }), true);
            }
            ac.addView(arw);
            wrap.addView(ac);
        }
    }

    /**
     * Tags are passed empty, so the defaults are preselected. Admins always get the
     * approve-and-close button here, whatever the ticket's approval state.
     */
    private void onAdminReviewClicked(int tId, String tNo, int rat, JSONObject j) {
        showTicketReviewDialog(tId, tNo, rat, j.optString("review_comment"), "", true);
    }

    /**
     * Appends a contact card with Call and WhatsApp buttons to the end of contentContainer. It is
     * used by the profile screen and the admin overview.
     */
    private void addHotlineCard() {
        LinearLayout hc = UiHelper.makeCard(this, "#A7F3D0");
        hc.addView(UiHelper.makeText(this, "Acme 24/7 NOC & Service Desk", 14.5f, "#0F172A", true, false));
        hc.addView(UiHelper.makeText(this, "Direct Voice & Official WhatsApp Desk (+91 5550100100)", 12, "#64748B", false, false));

        LinearLayout hr = UiHelper.makeBtnRow(this);
        UiHelper.addWeighted(hr, UiHelper.makeButton(this, "Call Hotline", R.drawable.bg_btn_primary, "#FFFFFF", vw -> UiHelper.dialPhone(this, "+915550100100")), false);
        UiHelper.addWeighted(hr, UiHelper.makeButton(this, "WhatsApp Desk", R.drawable.bg_btn_green, "#FFFFFF", vw -> UiHelper.openWhatsApp(this, "915550100100")), true);
        hc.addView(hr);
        contentContainer.addView(hc);
    }

    // Static forms of the review and profile-save click handlers, called by the
    // ServiceDeskReviewClickListener, NocReviewClickListener, AdminReviewClickListener and
    // ProfileSaveClickListener classes.
    static void handleServiceDeskReviewClick(MainActivity a, int tId, String tNo, int rat, JSONObject j, View v) {
        a.onServiceDeskReviewClicked(tId, tNo, rat, j);
    }

    static void handleNocReviewClick(MainActivity a, int tId, String tNo, int rat, JSONObject j, View v) {
        a.onNocReviewClicked(tId, tNo, rat, j);
    }

    static void handleAdminReviewClick(MainActivity a, int tId, String tNo, int rat, JSONObject j, View v) {
        a.onAdminReviewClicked(tId, tNo, rat, j);
    }

    static void handleProfileSaveClick(MainActivity a, EditText name, EditText desig, EditText comp, EditText email, EditText phone, EditText skill, EditText state, EditText dist, EditText bio, EditText upi, EditText bankName, EditText bankAcc, EditText bankIfsc, View v) {
        a.saveProfile(name, desig, comp, email, phone, skill, state, dist, bio, upi, bankName, bankAcc, bankIfsc);
    }
}
