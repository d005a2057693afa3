/*
 * Click listener that holds a MainActivity, two ints, a String and a JSONObject given at
 * construction. On each click it passes them, with the clicked View, to one static MainActivity
 * method and does no work of its own.
 */
package com.daldania.network;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda15 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ int f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda15(MainActivity mainActivity, int i, String str, int i2, JSONObject jSONObject) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = i2;
        this.f$4 = jSONObject;
    }

    /**
     * Values go out in constructor order, f$1 through f$4, whatever order the fields are declared
     * in.
     */
    public final void onClick(View view) {
        MainActivity.$r8$lambda$bBkUO8B6B1dB4wASnmWM94fkLcg(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
