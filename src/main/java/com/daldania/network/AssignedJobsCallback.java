/*
 * Callback that turns one API response into the list of assigned jobs shown in the activity's
 * content container. On success it sets nav badge 2 to the active count and renders an active-jobs
 * section. A completed-jobs section follows only when that array is non-empty. Each card's buttons
 * call back into the activity for check-in, details, review and milestone dialogs, and errors go
 * to the activity's shared handler.
 */
package com.daldania.network;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class AssignedJobsCallback implements ApiClient.Callback {
    /**
     * Activity whose views and dialog methods every card and button in this callback use.
     */
    final MainActivity activity;

    AssignedJobsCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(JSONObject data) {
        // Stop the spinner and clear the container before rendering, so a repeated refresh
        // replaces the old cards instead of stacking new ones under them.
        activity.swipeRefresh.setRefreshing(false);
        activity.contentContainer.removeAllViews();
        // optJSONArray gives null when a key is missing or not an array. Both counts below treat
        // null as zero, so a response without active_tickets still shows "(0)" and the empty card.
        JSONArray active = data.optJSONArray("active_tickets");
        JSONArray completed = data.optJSONArray("completed_tickets");
        activity.setNavBadge(2, active != null ? active.length() : 0);
        activity.contentContainer.addView(UiHelper.makeSectionTitle(activity, "Active Assigned Jobs (" + (active != null ? active.length() : 0) + ")"));
        if (active == null || active.length() == 0) {
            LinearLayout emptyCard = UiHelper.makeCard(activity, null);
            emptyCard.addView(UiHelper.makeText(activity, "No active jobs assigned yet. Check Job Radar to claim new jobs.", 12.5f, "#64748B", false, false));
            activity.contentContainer.addView(emptyCard);
        } else {
            // Entries that are not JSON objects come back null from optJSONObject and are skipped,
            // so the count in the title can exceed the number of cards drawn.
            for (int index = 0; index < active.length(); ++index) {
                JSONObject ticket = active.optJSONObject(index);
                if (ticket != null) {
                    // These finals are captured by the button lambdas. ticket is captured too, so
                    // the review text and serial are read from it when a button is clicked, not
                    // copied now.
                    final int activeId = ticket.optInt("id");
                    final String activeNo = ticket.optString("ticket_number");
                    String workflowStatus = ticket.optString("workflow_status");
                    final int activeRating = ticket.optInt("review_rating", 0);
                    LinearLayout card = UiHelper.makeCard(activity, "#BAE6FD");

                    LinearLayout badgeRow = new LinearLayout(activity);
                    badgeRow.setOrientation(LinearLayout.HORIZONTAL);
                    badgeRow.addView(UiHelper.makeBadge(activity, workflowStatus, "#E0F2FE", "#0369A1"));
                    // has_backup picks both the label and its two colours; a missing key reads as
                    // false and shows CONFIG PENDING.
                    badgeRow.addView(UiHelper.makeBadge(activity, ticket.optBoolean("has_backup") ? "BACKUP OK" : "CONFIG PENDING", ticket.optBoolean("has_backup") ? "#D1FAE5" : "#FEF3C7", ticket.optBoolean("has_backup") ? "#047857" : "#B45309"));
                    // Payout defaults to 750 when absent, and the int cast drops the fraction,
                    // e.g. 1249.9 shows as ₹1249.
                    badgeRow.addView(UiHelper.makeBadge(activity, "₹" + (int) ticket.optDouble("payout", 750.0), "#ECFDF5", "#059669"));
                    card.addView(badgeRow);

                    TextView title = UiHelper.makeText(activity, activeNo + " · " + ticket.optString("title"), 15f, "#0F172A", true, false);
                    title.setPadding(0, UiHelper.dp(activity, 7), 0, 2);
                    card.addView(title);
                    card.addView(UiHelper.makeText(activity, ticket.optString("customer_name"), 12f, "#64748B", false, false));
                    card.addView(UiHelper.makeProgressBar(activity, workflowStatus));

                    LinearLayout box = UiHelper.makeInnerBox(activity);
                    // optString returns an empty string for missing keys, so a ticket with neither
                    // field yields just ", ". This same string is what the Maps button opens.
                    String siteAddr = ticket.optString("address") + ", " + ticket.optString("district");
                    box.addView(UiHelper.makeText(activity, "Site: " + siteAddr, 12.5f, "#334155", false, false));
                    box.addView(UiHelper.makeText(activity, "LCON: " + ticket.optString("contact_person") + " " + ticket.optString("contact_phone"), 12f, "#475569", false, false));
                    box.addView(UiHelper.makeText(activity, "Serial: " + ticket.optString("device_serial", "Pending"), 12f, "#0284C7", true, true));
                    if (!ticket.optString("checkin_at").isEmpty()) {
                        box.addView(UiHelper.makeText(activity, "✓ Checked In: " + ticket.optString("checkin_at"), 11f, "#047857", true, true));
                    }
                    card.addView(box);
                    // A rating of zero, which is also the default when review_rating is absent,
                    // means no review box is shown.
                    if (activeRating > 0) {
                        card.addView(UiHelper.makeReviewSummaryBox(activity, activeRating, ticket.optString("review_comment"), ticket.optString("review_tags"), ticket.optString("reviewed_by")));
                    }

                    LinearLayout btnRow = UiHelper.makeBtnRow(activity);
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(activity, "📍 Check-In", R.drawable.bg_btn_outline, "#047857", v -> activity.performSiteCheckin(activeId, activeNo)), false);
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(activity, "Maps", R.drawable.bg_btn_outline, "#0369A1", v -> UiHelper.openMaps(activity, siteAddr)), true);
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(activity, "Timeline", R.drawable.bg_btn_outline, "#4F46E5", v -> activity.showTicketDetailsDialog(activeId)), true);
                    // The review dialog opens with the rating known at render time and false as
                    // its last argument. The customer view passes an approval-dependent value
                    // there instead.
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(activity, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", v -> activity.showTicketReviewDialog(activeId, activeNo, activeRating, ticket.optString("review_comment"), ticket.optString("review_tags"), false)), true);
                    card.addView(btnRow);

                    Button milestoneBtn = UiHelper.makeButton(activity, "Update Milestone, Photo & Config", R.drawable.bg_btn_primary, "#FFFFFF", v -> activity.showFieldMilestoneDialog(activeId, activeNo, workflowStatus, ticket.optString("device_serial")));
                    // At full width and content height, the milestone
                    // button spans the card below the button row with an 8 dp gap.
                    LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mParams.topMargin = UiHelper.dp(activity, 8);
                    milestoneBtn.setLayoutParams(mParams);
                    card.addView(milestoneBtn);

                    activity.contentContainer.addView(card);
                }
            }
        }
        // The completed section, title included, is left out entirely when the array is missing or
        // empty, unlike the active section, which always shows.
        if (completed != null && completed.length() > 0) {
            activity.contentContainer.addView(UiHelper.makeSectionTitle(activity, "Completed Jobs & Reviews (" + completed.length() + ")"));
            for (int index = 0; index < completed.length(); ++index) {
                JSONObject ticket = completed.optJSONObject(index);
                if (ticket != null) {
                    int cId = ticket.optInt("id");
                    String cNo = ticket.optString("ticket_number");
                    int cRating = ticket.optInt("review_rating", 0);
                    LinearLayout card = UiHelper.makeCard(activity, "#A7F3D0");
                    LinearLayout r1 = new LinearLayout(activity);
                    r1.setOrientation(LinearLayout.HORIZONTAL);
                    r1.addView(UiHelper.makeBadge(activity, ticket.optString("workflow_status"), "#D1FAE5", "#047857"));
                    r1.addView(UiHelper.makeStarBadge(activity, cRating));
                    card.addView(r1);
                    card.addView(UiHelper.makeText(activity, cNo + " · " + ticket.optString("title"), 13.5f, "#0F172A", true, false));
                    // Here optDouble has no fallback, so a missing payout gives NaN, which the int
                    // cast turns into ₹0.
                    card.addView(UiHelper.makeText(activity, ticket.optString("district") + " · Payout: ₹" + (int) ticket.optDouble("payout") + " (" + ticket.optString("payment_status") + ")", 12f, "#047857", true, true));
                    if (cRating > 0) {
                        card.addView(UiHelper.makeReviewSummaryBox(activity, cRating, ticket.optString("review_comment"), ticket.optString("review_tags"), ticket.optString("reviewed_by")));
                    }
                    LinearLayout r2 = UiHelper.makeBtnRow(activity);
                    // Completed cards offer only details and review; there is no check-in, maps or
                    // milestone action.
                    UiHelper.addWeighted(r2, UiHelper.makeButton(activity, "Timeline", R.drawable.bg_btn_outline, "#0369A1", v -> activity.showTicketDetailsDialog(cId)), false);
                    UiHelper.addWeighted(r2, UiHelper.makeButton(activity, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", v -> activity.showTicketReviewDialog(cId, cNo, cRating, ticket.optString("review_comment"), ticket.optString("review_tags"), false)), true);
                    card.addView(r2);
                    activity.contentContainer.addView(card);
                }
            }
        }
    }

    @Override
    public void onError(String error) {
        // Only the message is forwarded; the spinner and the existing cards are not touched here.
        activity.handleApiError(error);
    }
}
