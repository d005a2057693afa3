/*
 * Click listener that binds a MainActivity, two ints, a String and a JSONObject at construction
 * and hands all five, plus the clicked View, to a single static MainActivity method each time it
 * fires.
 */
package com.daldania.network;

import android.view.View;

import org.json.JSONObject;

public final class AdminReviewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int ticketId;
    public final String ticketNo;
    public final JSONObject ticket;
    public final int rating;

    public AdminReviewClickListener(MainActivity activity, int ticketId, String ticketNo, int rating, JSONObject ticket) {
        this.activity = activity;
        this.ticketId = ticketId;
        this.ticketNo = ticketNo;
        this.rating = rating;
        this.ticket = ticket;
    }

    /**
     * The values are sent in the order the constructor filled them, not in field declaration
     * order.
     */
    public final void onClick(View view) {
        MainActivity.handleAdminReviewClick(this.activity, this.ticketId, this.ticketNo, this.rating, this.ticket, view);
    }
}
