/*
 * Click listener that holds a MainActivity, two ints, a String and a JSONObject given at
 * construction. On each click it passes them, with the clicked View, to one static MainActivity
 * method and does no work of its own.
 */
package com.daldania.network;

import android.view.View;

import org.json.JSONObject;

public final class ServiceDeskReviewClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final int ticketId;
    public final String ticketNo;
    public final JSONObject ticket;
    public final int rating;

    public ServiceDeskReviewClickListener(MainActivity activity, int ticketId, String ticketNo, int rating, JSONObject ticket) {
        this.activity = activity;
        this.ticketId = ticketId;
        this.ticketNo = ticketNo;
        this.rating = rating;
        this.ticket = ticket;
    }

    /**
     * Values go out in constructor order, whatever order the fields are declared in.
     */
    public final void onClick(View view) {
        MainActivity.handleServiceDeskReviewClick(this.activity, this.ticketId, this.ticketNo, this.rating, this.ticket, view);
    }
}
