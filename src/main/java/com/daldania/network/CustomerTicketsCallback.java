/*
 * Callback that renders the customer ticket view in one of two modes fixed at construction.
 * "active" shows a greeting banner, two KPI rows and the active tickets, while any other mode
 * shows the completed tickets below a CSV export button. On success it saves the raw payload on
 * the activity and updates nav badge 1 from stats. It then builds one card per ticket, whose
 * buttons open the activity's details, review, priority, config and refer-back dialogs. Errors go
 * to the activity's shared handler.
 */
package com.daldania.network;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class CustomerTicketsCallback implements ApiClient.Callback {
    final MainActivity activity;
    /**
     * Compared with "active" using exact, case-sensitive equals; every other value, null included,
     * gets the completed view.
     */
    final String mode;

    CustomerTicketsCallback(MainActivity activity, String activeMode) {
        this.activity = activity;
        mode = activeMode;
    }

    @Override
    public void onSuccess(JSONObject data) {
        activity.swipeRefresh.setRefreshing(false);
        // Stored before any rendering, so the activity keeps this payload even when the ticket
        // list below turns out empty.
        activity.lastCustData = data;
        activity.contentContainer.removeAllViews();
        JSONObject stats = data.optJSONObject("stats");
        // A missing stats object is replaced with an empty one, so every optInt below returns 0
        // instead of needing null checks.
        if (stats == null) stats = new JSONObject();

        activity.setNavBadge(1, stats.optInt("active"));

        if ("active".equals(mode)) {
            activity.contentContainer.addView(UiHelper.makeHeroBanner(activity, 
                activity.session.getFullName(), 
                stats.optInt("active") + " active deployment(s) · " + stats.optInt("completed") + " completed", 
                "CUSTOMER PORTAL · LIVE SYNC"));
            
            // The three arrays line up by position: the active count pairs with ACTIVE DISPATCHES
            // and #0284C7, and refer_back pairs with ACTION REQUIRED and #D97706.
            activity.contentContainer.addView(UiHelper.makeKpiRow(activity, 
                new String[]{String.valueOf(stats.optInt("active")), String.valueOf(stats.optInt("refer_back"))}, 
                new String[]{"ACTIVE DISPATCHES", "ACTION REQUIRED"}, 
                new String[]{"#0284C7", "#D97706"}));
            
            activity.contentContainer.addView(UiHelper.makeKpiRow(activity, 
                new String[]{String.valueOf(stats.optInt("completed")), String.valueOf(stats.optInt("total"))}, 
                new String[]{"COMPLETED", "TOTAL TICKETS"}, 
                new String[]{"#059669", "#4F46E5"}));
            
            activity.contentContainer.addView(UiHelper.makeSectionTitle(activity, "Active Tickets"));
        } else {
            activity.contentContainer.addView(UiHelper.makeSectionTitle(activity, "Completed Deployments, Reviews & Config Vault"));
            // The export button sits above the list with a 10 dp bottom margin and calls the
            // activity's CSV export on tap.
            Button exportBtn = UiHelper.makeButton(activity, "Export Tickets Report (.csv)", R.drawable.bg_btn_outline, "#0369A1", v -> activity.exportCustomerCsv());
            LinearLayout.LayoutParams ep = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ep.bottomMargin = UiHelper.dp(activity, 10);
            exportBtn.setLayoutParams(ep);
            activity.contentContainer.addView(exportBtn);
        }

        // The same mode test picks the array key, so "completed" or any other string reads
        // completed_tickets.
        JSONArray arr = data.optJSONArray("active".equals(mode) ? "active_tickets" : "completed_tickets");
        if (arr == null || arr.length() == 0) {
            LinearLayout empty = UiHelper.makeCard(activity, null);
            empty.addView(UiHelper.makeText(activity, "No tickets in this bucket yet.", 12.5f, "#64748B", false, false));
            activity.contentContainer.addView(empty);
        } else {
            for (int index = 0; index < arr.length(); ++index) {
                JSONObject ticket = arr.optJSONObject(index);
                if (ticket != null) {
                    final int ticketId = ticket.optInt("id");
                    // Customer tickets are read with the key ticket_no, not ticket_number as in
                    // the assigned-jobs list. These finals feed the button lambdas.
                    final String ticketNo = ticket.optString("ticket_no");
                    String workflowStatus = ticket.optString("workflow_status");
                    final int rating = ticket.optInt("review_rating", 0);

                    String priority = ticket.optString("priority");
                    // Urgent priority, in any letter case, gets the red-tinted border; every other
                    // value, including empty, gets the neutral one.
                    LinearLayout card = UiHelper.makeCard(activity, "Urgent".equalsIgnoreCase(priority) ? "#FCA5A5" : "#E2E8F0");

                    LinearLayout r1 = new LinearLayout(activity);
                    r1.setOrientation(LinearLayout.HORIZONTAL);
                    r1.addView(UiHelper.makePriorityBadge(activity, priority));
                    r1.addView(UiHelper.makeBadge(activity, workflowStatus, "#E0F2FE", "#0369A1"));
                    r1.addView(UiHelper.makeStarBadge(activity, rating));
                    // The APPROVED badge uses the same case-insensitive test that later hides the
                    // approve button and flips the review dialog's last argument.
                    if ("Approved".equalsIgnoreCase(ticket.optString("customer_approval"))) {
                        r1.addView(UiHelper.makeBadge(activity, "APPROVED", "#D1FAE5", "#047857"));
                    }
                    card.addView(r1);

                    TextView title = UiHelper.makeText(activity, ticketNo + " · " + ticket.optString("work_type"), 15f, "#0F172A", true, false);
                    title.setPadding(0, UiHelper.dp(activity, 6), 0, 2);
                    card.addView(title);
                    card.addView(UiHelper.makeText(activity, ticket.optString("location"), 12f, "#64748B", false, false));
                    card.addView(UiHelper.makeProgressBar(activity, workflowStatus));

                    LinearLayout box = UiHelper.makeInnerBox(activity);
                    box.addView(UiHelper.makeText(activity, "Assigned: " + ticket.optString("assignee"), 12.5f, "#0F172A", true, false));
                    box.addView(UiHelper.makeText(activity, "Serial: " + ticket.optString("device_serial") + " · NOC: " + ticket.optString("noc_status"), 11.5f, "#0284C7", true, true));
                    card.addView(box);

                    if (rating > 0) {
                        card.addView(UiHelper.makeReviewSummaryBox(activity, rating, ticket.optString("review_comment"), ticket.optString("review_tags"), ticket.optString("reviewed_by")));
                    }

                    LinearLayout r2 = UiHelper.makeBtnRow(activity);
                    UiHelper.addWeighted(r2, UiHelper.makeButton(activity, "Timeline", R.drawable.bg_btn_outline, "#4F46E5", v -> activity.showTicketDetailsDialog(ticketId)), false);
                    // The last argument is true only while customer_approval is not "Approved".
                    // For example, "approved" still counts as approved and gives false.
                    UiHelper.addWeighted(r2, UiHelper.makeButton(activity, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", v -> activity.showTicketReviewDialog(ticketId, ticketNo, rating, ticket.optString("review_comment"), ticket.optString("review_tags"), !"Approved".equalsIgnoreCase(ticket.optString("customer_approval")))), true);
                    // Buttons are added conditionally, so a row has two to four entries: config
                    // only with a backup, and priority only in active mode.
                    if (ticket.optBoolean("has_backup")) {
                        UiHelper.addWeighted(r2, UiHelper.makeButton(activity, "Config .txt", R.drawable.bg_btn_outline, "#0369A1", v -> UiHelper.showConfigBackupDialog(activity, ticketNo, ticket.optString("device_backup"))), true);
                    }
                    if ("active".equals(mode)) {
                        UiHelper.addWeighted(r2, UiHelper.makeButton(activity, "Priority", R.drawable.bg_btn_outline, "#0369A1", v -> activity.showCustomerPriorityDialog(ticketId)), true);
                    }
                    card.addView(r2);

                    // The empty default means a missing phone hides the call button; otherwise the
                    // number appears in the label and is dialled on tap.
                    String assigneePhone = ticket.optString("assignee_phone", "");
                    if (!assigneePhone.isEmpty()) {
                        Button callBtn = UiHelper.makeButton(activity, "Call Field Engineer (" + assigneePhone + ")", R.drawable.bg_btn_outline, "#047857", v -> UiHelper.dialPhone(activity, assigneePhone));
                        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        cp.topMargin = UiHelper.dp(activity, 6);
                        callBtn.setLayoutParams(cp);
                        card.addView(callBtn);
                    }

                    // Shown when not yet approved and either completed or backed up. For example,
                    // status "In Progress" with has_backup true still offers approval, while an
                    // approved ticket never does.
                    if (!"Approved".equalsIgnoreCase(ticket.optString("customer_approval")) && ("Completed".equalsIgnoreCase(workflowStatus) || ticket.optBoolean("has_backup"))) {
                        Button approveBtn = UiHelper.makeButton(activity, "⭐ Review, Approve & Close Deployment", R.drawable.bg_btn_green, "#FFFFFF", v -> activity.showTicketReviewDialog(ticketId, ticketNo, rating, ticket.optString("review_comment"), ticket.optString("review_tags"), true));
                        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        ap.topMargin = UiHelper.dp(activity, 6);
                        approveBtn.setLayoutParams(ap);
                        card.addView(approveBtn);
                    }

                    // A ticket in Refer Back status, in any letter case, also gets a full-width
                    // reply button that opens the refer-back dialog for its id.
                    if ("Refer Back".equalsIgnoreCase(workflowStatus)) {
                        Button replyBtn = UiHelper.makeButton(activity, "Reply to Refer Back", R.drawable.bg_btn_primary, "#FFFFFF", v -> activity.showReferBackDialog(ticketId));
                        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        rp.topMargin = UiHelper.dp(activity, 6);
                        replyBtn.setLayoutParams(rp);
                        card.addView(replyBtn);
                    }

                    activity.contentContainer.addView(card);
                }
            }
        }
    }

    @Override
    public void onError(String error) {
        // Only forwards the message; this callback does not stop the spinner or clear the cards
        // itself.
        activity.handleApiError(error);
    }
}
