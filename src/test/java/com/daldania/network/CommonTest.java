/*
 * Broader scenarios on the main screen against the stub server: live polling with its bell,
 * banner, badge and system notification; profile editing and a camera photo; a comment and a
 * customer review on a ticket; a server that cannot be reached; and what SessionManager keeps and
 * falls back to. Several steps advance the paused looper clock with idleFor to fire timed polls,
 * then wait for the replies.
 */
package com.daldania.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

public class CommonTest extends AppTestBase {

    @Test
    public void livePollRaisesBellBannerBadgeAndNotificationCentre() throws Exception {
        MainActivity a = signIn("desk_neha");
        TextView bell = a.findViewById(R.id.tvHdrBellBadge);
        // Moving looper time two seconds on lets the first timed poll fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> bell.getVisibility() == View.VISIBLE && "1".equals(bell.getText().toString()));
        // Another user raises a ticket; the next poll 10 s later announces it.
        String[] token = new String[1];
        Map<String, String> login = new HashMap<>();
        login.put("username", "cust_ravi");
        login.put("password", "daldania123");
        // A second user acts directly through ApiClient, bypassing the screens, so the signed-in
        // activity only learns of the ticket by polling.
        ApiClient.post("login", login, null, callback(r -> token[0] = r.optString("token")));
        waitFor(() -> token[0] != null);
        Map<String, String> ticket = new HashMap<>();
        ticket.put("district_name", "Lucknow");
        ticket.put("locality_name", "Aminabad Branch");
        boolean[] created = new boolean[1];
        // onError in callback throws, so a refused creation fails the test.
        ApiClient.post("customer_create_ticket", ticket, token[0], callback(r -> created[0] = true));
        waitFor(() -> created[0]);
        // Ten more seconds of looper time fire the next poll, which finds the new ticket.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor(() -> a.findViewById(R.id.cardIncomingAlert).getVisibility() == View.VISIBLE);
        assertEquals("New Ticket DN-1007", ((TextView) a.findViewById(R.id.tvIncomingTitle)).getText().toString());
        assertEquals("1", bell.getText().toString());
        assertEquals(3, ((BottomNavigationView) a.findViewById(R.id.bottomNav)).getBadge(1).getNumber());
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("New Ticket DN-1007", n.extras.getString(Notification.EXTRA_TITLE));

        a.findViewById(R.id.btnHdrBell).performClick();
        // Opening the notification centre clears the bell badge.
        assertEquals(View.GONE, bell.getVisibility());
        assertTrue(texts(dialogView()).contains("Router Installation in Lucknow (Normal)"));
        click(dialogView(), "Inspect Ticket Timeline");
        // The timeline loads from the server, so its locality text appears only after the reply.
        waitFor(() -> texts(dialogView()).contains("Aminabad Branch"));
    }

    @Test
    public void profileEditSaveAndCameraPhoto() {
        MainActivity a = signIn("field_amit");
        tab(a, 4);
        waitForText(a.contentContainer, "My Profile & User Details");
        // Inputs are found by hint, as the profile form has no fixed view ids.
        input(a.contentContainer, "Full Name").setText("Amit K Verma");
        input(a.contentContainer, "Districts").setText("Lucknow, Varanasi");
        click(a.contentContainer, "Save Profile");
        // The header subtitle starts with the saved name once the save reply has been handled.
        waitFor(() -> ((TextView) a.findViewById(R.id.tvHdrUserSub)).getText().toString().startsWith("Amit K Verma"));
        assertEquals("Lucknow, Varanasi", session().getDistrictsCsv());
        waitForText(a.contentContainer, "[Amit K Verma]");

        takePhoto(a, a.contentContainer, "Camera Photo");
        // The photo is stored in the session as base64 straight away, while the uploaded picture's
        // URL arrives with a later reply.
        assertTrue(!session().getAvatarBase64().isEmpty());
        waitFor(() -> session().getProfilePicUrl().endsWith(".jpg"), "no picture url: " + session().getProfilePicUrl());
    }

    @Test
    public void remarkOnTheTimelineAndCustomerReview() {
        MainActivity a = signIn("cust_ravi");
        // Opens ticket 6's details directly instead of through a list.
        a.showTicketDetailsDialog(6);
        waitFor(() -> input(dialogView(), "Write a comment") != null);
        input(dialogView(), "Write a comment").setText("Router rebooted fine");
        click(dialogView(), "Post Live Comment");
        // The posted comment shows with its author's name and role once the reply refreshes the
        // timeline.
        waitFor(() -> texts(dialogView()).contains("Ravi Kumar (customer)"));
        assertTrue(texts(dialogView()).contains("Router rebooted fine"));
        dialog().dismiss();

        tab(a, 3);
        waitForText(a.contentContainer, "DN-1006");
        click(a.contentContainer, "⭐ Review");
        // Star chips are buttons labelled with the count, so "3★" gives a three-star rating.
        click(dialogView(), "3★");
        input(dialogView(), "Write your review").setText("Cabling redone twice");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(a.contentContainer, "DN-1006");
        a.showTicketDetailsDialog(6);
        waitFor(() -> texts(dialogView()).contains("Cabling redone twice"));
        // The review and its rating appear on the ticket's details after the dialog is reopened.
        assertTrue(texts(dialogView()).contains("★★★ 3.0"));
    }

    @Test
    public void unreachableServerShowsARetryCardAndKeepsTheSession() throws Exception {
        MainActivity a = signIn("noc_vikram");
        String url = System.getProperty("daldania.api.url");
        // Opening and closing a socket on port 0 yields a port nothing listens on, so every
        // request fails at connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("daldania.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/api");
        }
        tab(a, 2);
        waitForText(a.contentContainer, "Unable to load live data");
        assertTrue(texts(a.contentContainer).contains("Network error"));
        // A connection failure keeps the session, unlike the refused token in AuthTest.
        assertTrue(session().isLoggedIn());
        System.setProperty("daldania.api.url", url);
        // Retry reloads the tab from the restored address.
        click(a.contentContainer, "Retry Now");
        waitForText(a.contentContainer, "DN-1004");
    }

    @Test
    public void sessionKeepsTheSavedUserAndItsFallbacks() throws Exception {
        SessionManager s = session();
        // An empty full_name and an empty districts list make the getters fall back, to the
        // username and to primary_location.
        s.saveSession("tok", new JSONObject("{\"username\":\"Neha\",\"full_name\":\"\",\"primary_location\":\"Pune\",\"service_districts\":[]}"));
        SessionManager again = session();
        assertTrue(again.isLoggedIn());
        assertEquals("Neha", again.getFullName());
        assertEquals("Pune", again.getDistrictsCsv());
        // With no rating in the saved user, getAvgRating returns 4.9.
        assertEquals(4.9, again.getAvgRating(), 0);
        again.saveAvatarBase64("QUJD");
        again.clear();
        assertTrue(!session().isLoggedIn());
        session().saveSession("tok2", new JSONObject("{\"username\":\"neha\"}"));
        // The avatar saved before clear is still there after a new session, so clear and
        // saveSession leave it in place.
        assertEquals("QUJD", session().getAvatarBase64());
    }

    interface OnReply { void run(JSONObject r); }

    /**
     * onSuccess passes the reply on; onError throws, and as callbacks run during looper idling
     * inside waitFor, the test fails there.
     */
    static ApiClient.Callback callback(OnReply reply) {
        return new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject r) { reply.run(r); }
            @Override public void onError(String m) { throw new AssertionError(m); }
        };
    }
}
