/*
 * Click listener that binds a MainActivity, two ints, a String and a JSONObject at construction
 * and hands all five, plus the clicked View, to a single static MainActivity method each time it
 * fires.
 */
package com.daldania.network;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda37 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ int f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda37(MainActivity mainActivity, int i, String str, int i2, JSONObject jSONObject) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = i2;
        this.f$4 = jSONObject;
    }

    /**
     * f$1 to f$4 are sent in the order the constructor filled them, not in field declaration
     * order.
     */
    public final void onClick(View view) {
        MainActivity.$r8$lambda$wgnba4zFZZucgYMjDHlaKnBDKLE(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
