/*
 * Click listener that keeps a MainActivity and thirteen EditText references fixed at construction.
 * When clicked, it hands all of them plus the clicked View to a single static MainActivity method.
 * It reads no text itself, so any input handling happens in that method.
 */
package com.daldania.network;

import android.view.View;
import android.widget.EditText;

public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda60 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$10;
    public final /* synthetic */ EditText f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ EditText f$13;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;

    /**
     * Each argument lands in the field with the same position number, editText in f$1 through
     * editText13 in f$13, so the listener points at the same view objects for its whole life.
     */
    public /* synthetic */ MainActivity$$ExternalSyntheticLambda60(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, EditText editText9, EditText editText10, EditText editText11, EditText editText12, EditText editText13) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = editText4;
        this.f$5 = editText5;
        this.f$6 = editText6;
        this.f$7 = editText7;
        this.f$8 = editText8;
        this.f$9 = editText9;
        this.f$10 = editText10;
        this.f$11 = editText11;
        this.f$12 = editText12;
        this.f$13 = editText13;
    }

    /**
     * Arguments follow field numbers f$0 to f$13, with the View last.
     */
    public final void onClick(View view) {
        MainActivity.$r8$lambda$UN8GN_UpzyojL6_PA6600XOWtlY(this.f$0, this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
