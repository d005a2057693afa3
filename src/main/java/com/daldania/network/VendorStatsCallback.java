/*
 * Rebuilds the main activity's vendor dashboard from one API response, in one of two modes. On
 * success it stops the pull-to-refresh spinner, stores the payload on the activity, empties the
 * content container and refills it. It adds a hero banner in "jobs" mode only, then two KPI rows
 * built from the "stats" object. After that it shows either a settlement ledger with a share
 * button ("payouts") or one card per active job with action buttons (any other mode). Button
 * handlers capture each row's values in final locals and call back into the activity's dialogs and
 * UiHelper. Errors go straight to the activity's error handler.
 */
package com.daldania.network;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

class VendorStatsCallback implements ApiClient.Callback {
    final MainActivity mainActivity;
    /**
     * Compared with equals, so a null or unknown mode falls into the active-jobs branch and shows
     * no hero banner.
     */
    final String mode;

    VendorStatsCallback(MainActivity activity, String mode) { this.mainActivity = activity; this.mode = mode; }

    @Override
    public void onSuccess(JSONObject payload) {
        mainActivity.swipeRefresh.setRefreshing(false);
        // Stored before any view work, so the activity holds the newest payload even if rendering
        // below throws.
        mainActivity.lastVendorData = payload;
        // Clearing first makes each response replace the previous screen instead of appending to
        // it.
        mainActivity.contentContainer.removeAllViews();

        JSONObject stats = payload.optJSONObject("stats");
        // A missing "stats" object becomes an empty one, so every optInt and optDouble below
        // returns 0 or its given default instead of needing null checks.
        if (stats == null) stats = new JSONObject();
        // Nav badge at index 1 shows the active job count, which is 0 when stats has no such key.
        mainActivity.setNavBadge(1, stats.optInt("active_jobs"));

        if ("jobs".equals(mode)) {
            // The rate defaults to 2500.0 and is truncated by the int cast, so 2499.9 is shown as
            // ₹2499.
            mainActivity.contentContainer.addView(UiHelper.makeHeroBanner(mainActivity,
                    mainActivity.session.getFullName(),
                    stats.optInt("active_jobs") + " active partner dispatch(es) · Rate ₹" + (int)stats.optDouble("rate", 2500.0) + "/job",
                    "REGIONAL VENDOR HUB · LIVE SYNC"));
        }

        mainActivity.contentContainer.addView(UiHelper.makeKpiRow(mainActivity,
                new String[]{String.valueOf(stats.optInt("active_jobs")), String.valueOf(stats.optInt("completed_jobs"))},
                new String[]{"ACTIVE JOBS", "COMPLETED"},
                new String[]{"#0284C7", "#059669"}));

        // optDouble without a fallback returns NaN for a missing key, and (int) NaN is 0, so
        // absent amounts show ₹0. Present amounts lose their fraction: 1234.75 shows as ₹1234.
        mainActivity.contentContainer.addView(UiHelper.makeKpiRow(mainActivity,
                new String[]{"₹" + (int) stats.optDouble("pending_payout"), "₹" + (int) stats.optDouble("paid_amount")},
                new String[]{"PENDING PAYOUT", "PAID OUT"},
                new String[]{"#D97706", "#059669"}));

        if ("payouts".equals(mode)) {
            // stats is reassigned above, so it is not effectively final and cannot be captured by
            // the lambda. This final copy gives the click handler a capturable reference.
            final JSONObject statsCopy = stats;
            Button exportBtn = UiHelper.makeButton(mainActivity, "Share Vendor Settlement Summary",
                    R.drawable.bg_btn_outline, "#0369A1", vv -> {
                // The message is built at click time from the same stats object that fed the KPI
                // rows.
                String msg = "Daldania Vendor Settlement Summary\nPartner: " + mainActivity.session.getFullName()
                        + "\nCompleted Jobs: " + statsCopy.optInt("completed_jobs")
                        + "\nPaid Out: ₹" + (int) statsCopy.optDouble("paid_amount")
                        + "\nPending Clearance: ₹" + (int) statsCopy.optDouble("pending_payout");
                UiHelper.shareText(mainActivity, "Vendor Settlement Summary", msg);
            });
            LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            elp.bottomMargin = UiHelper.dp(mainActivity, 10);
            exportBtn.setLayoutParams(elp);
            mainActivity.contentContainer.addView(exportBtn);

            mainActivity.contentContainer.addView(UiHelper.makeSectionTitle(mainActivity, "Vendor Settlement Ledger"));
            JSONArray completed = payload.optJSONArray("completed_jobs");
            // A null array and an empty array both produce the single placeholder card.
            if (completed == null || completed.length() == 0) {
                LinearLayout l = UiHelper.makeCard(mainActivity, null);
                l.addView(UiHelper.makeText(mainActivity, "No completed vendor settlements yet.", 12.5f, "#64748B", false, false));
                mainActivity.contentContainer.addView(l);
            } else {
                for (int i = 0; i < completed.length(); i++) {
                    JSONObject c = completed.optJSONObject(i);
                    // Entries that are not JSON objects are skipped, so there can be fewer cards
                    // than array elements.
                    if (c == null) continue;
                    LinearLayout l = UiHelper.makeCard(mainActivity, "#A7F3D0");
                    l.addView(UiHelper.makeText(mainActivity, c.optString("ticket_no") + " · " + c.optString("customer") + " — ₹" + (int) c.optDouble("payout"), 13.5f, "#0F172A", true, true));
                    // "Pending" is used only when invoice_no is absent.
                    l.addView(UiHelper.makeText(mainActivity, "Inv: " + c.optString("invoice_no", "Pending") + " · " + c.optString("payment_status"), 12f, "#047857", true, false));
                    mainActivity.contentContainer.addView(l);
                }
            }
        } else {
            mainActivity.contentContainer.addView(UiHelper.makeSectionTitle(mainActivity, "Assigned Partner Dispatches"));
            JSONArray active = payload.optJSONArray("active_jobs");
            if (active == null || active.length() == 0) {
                LinearLayout l = UiHelper.makeCard(mainActivity, null);
                l.addView(UiHelper.makeText(mainActivity, "No active partner dispatches right now.", 12.5f, "#64748B", false, false));
                mainActivity.contentContainer.addView(l);
            } else {
                for (int i = 0; i < active.length(); i++) {
                    JSONObject t = active.optJSONObject(i);
                    if (t == null) continue;
                    // These final locals are captured by the button lambdas below, so each card's
                    // buttons act on their own job, not on the last one in the loop.
                    final int tId = t.optInt("id");
                    final String tNo = t.optString("ticket_no");
                    final String loc = t.optString("location");
                    // Kept so the review comment and invoice number are read from this job's JSON
                    // when the button is clicked.
                    final JSONObject tRef = t;
                    // Jobs with no rating pass 0 to the star badge and to the review dialog.
                    final int cRating = t.optInt("review_rating", 0);
                    
                    LinearLayout l = UiHelper.makeCard(mainActivity, "#FDE68A");
                    LinearLayout badges = new LinearLayout(mainActivity);
                    badges.setOrientation(LinearLayout.HORIZONTAL);
                    badges.addView(UiHelper.makePriorityBadge(mainActivity, t.optString("priority")));
                    badges.addView(UiHelper.makeBadge(mainActivity, t.optString("vendor_work_status"), "#E0F2FE", "#0369A1"));
                    // Here a missing payout shows ₹2500; in the ledger a missing payout shows ₹0.
                    badges.addView(UiHelper.makeBadge(mainActivity, "₹" + (int) t.optDouble("payout", 2500.0), "#D1FAE5", "#047857"));
                    badges.addView(UiHelper.makeStarBadge(mainActivity, cRating));
                    l.addView(badges);
                    
                    TextView heading = UiHelper.makeText(mainActivity, tNo + " · " + t.optString("customer"), 15f, "#0F172A", true, false);
                    heading.setPadding(0, UiHelper.dp(mainActivity, 6), 0, 2);
                    l.addView(heading);
                    
                    // The progress bar is driven by the same vendor_work_status string shown in
                    // the badge above.
                    l.addView(UiHelper.makeProgressBar(mainActivity, t.optString("vendor_work_status")));
                    
                    LinearLayout box = UiHelper.makeInnerBox(mainActivity);
                    box.addView(UiHelper.makeText(mainActivity, "Site: " + loc, 12.5f, "#334155", false, false));
                    box.addView(UiHelper.makeText(mainActivity, "Contact: " + t.optString("lcon_name") + " " + t.optString("lcon_mobile"), 12f, "#475569", false, false));
                    l.addView(box);
                    
                    LinearLayout btnRow = UiHelper.makeBtnRow(mainActivity);
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(mainActivity, "Maps", R.drawable.bg_btn_outline, "#0369A1", view0 -> UiHelper.openMaps(mainActivity, loc)), false);
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(mainActivity, "Timeline", R.drawable.bg_btn_outline, "#4F46E5", view0 -> mainActivity.showTicketDetailsDialog(tId)), true);
                    UiHelper.addWeighted(btnRow, UiHelper.makeButton(mainActivity, "⭐ Review", R.drawable.bg_btn_amber, "#B45309", view0 -> {
                        // The dialog opens with this job's stored rating and comment; a missing
                        // comment is passed as an empty string.
                        mainActivity.showTicketReviewDialog(tId, tNo, cRating, tRef.optString("review_comment"), "", false);
                    }), true);
                    l.addView(btnRow);
                    
                    // invoice_no is read at click time without a fallback, so a job with no
                    // invoice passes an empty string to the update dialog.
                    Button updateBtn = UiHelper.makeButton(mainActivity, "Update Progress, Photo & Invoice", R.drawable.bg_btn_green, "#FFFFFF", view0 ->
                            mainActivity.showVendorUpdateDialog(tId, tNo, tRef.optString("invoice_no")));
                    LinearLayout.LayoutParams ulp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ulp.topMargin = UiHelper.dp(mainActivity, 8);
                    updateBtn.setLayoutParams(ulp);
                    l.addView(updateBtn);
                    
                    mainActivity.contentContainer.addView(l);
                }
            }
        }
    }

    /**
     * The spinner and existing views are left as they are; handling is entirely up to the
     * activity.
     */
    @Override public void onError(String error) { mainActivity.handleApiError(error); }
}
