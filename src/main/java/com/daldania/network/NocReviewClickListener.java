/*
 * View.OnClickListener that captures an activity, an int, a String, a second int and a JSONObject
 * once, then on every click forwards them with the tapped View to a static MainActivity method.
 */
package com.daldania.network;

import android.view.View;

import org.json.JSONObject;

public final class NocReviewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int ticketId;
    public final String ticketNo;
    public final JSONObject ticket;
    public final int rating;

    public NocReviewClickListener(MainActivity activity, int ticketId, String ticketNo, int rating, JSONObject ticket) {
        this.activity = activity;
        this.ticketId = ticketId;
        this.ticketNo = ticketNo;
        this.rating = rating;
        this.ticket = ticket;
    }

    /**
     * The argument order matches the constructor, so rating precedes ticket even though ticket is
     * declared first.
     */
    public final void onClick(View view) {
        MainActivity.handleNocReviewClick(this.activity, this.ticketId, this.ticketNo, this.rating, this.ticket, view);
    }
}
