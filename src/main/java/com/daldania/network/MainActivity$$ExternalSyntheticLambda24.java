/*
 * View.OnClickListener that captures an activity, an int, a String, a second int and a JSONObject
 * once, then on every click forwards them with the tapped View to a static MainActivity method.
 */
package com.daldania.network;

import android.view.View;

import org.json.JSONObject;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda24 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ JSONObject f$4;
    public final /* synthetic */ int f$3;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda24(MainActivity mainActivity, int i, String str, int i2, JSONObject jSONObject) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = i2;
        this.f$4 = jSONObject;
    }

    /**
     * The argument order matches the constructor, so f$3 precedes f$4 even though f$4 is declared
     * first.
     */
    public final void onClick(View view) {
        MainActivity.$r8$lambda$pO3rW4fTDKIckuOzw8wJqo2Keg8(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
