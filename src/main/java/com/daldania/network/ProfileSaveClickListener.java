/*
 * Click listener that keeps a MainActivity and thirteen EditText references fixed at construction.
 * When clicked, it hands all of them plus the clicked View to a single static MainActivity method.
 * It reads no text itself, so any input handling happens in that method.
 */
package com.daldania.network;

import android.view.View;
import android.widget.EditText;

public final class ProfileSaveClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText etEditName;
    public final EditText etUpi;
    public final EditText etBankName;
    public final EditText etBankAcc;
    public final EditText etBankIfsc;
    public final EditText etEditDesig;
    public final EditText etEditComp;
    public final EditText etEditEmail;
    public final EditText etEditPhone;
    public final EditText etEditSkill;
    public final EditText etEditState;
    public final EditText etEditDist;
    public final EditText etEditBio;

    /**
     * Each argument lands in the field of the same name, so the listener points at the same view
     * objects for its whole life.
     */
    public ProfileSaveClickListener(MainActivity activity, EditText etEditName, EditText etEditDesig, EditText etEditComp, EditText etEditEmail, EditText etEditPhone, EditText etEditSkill, EditText etEditState, EditText etEditDist, EditText etEditBio, EditText etUpi, EditText etBankName, EditText etBankAcc, EditText etBankIfsc) {
        this.activity = activity;
        this.etEditName = etEditName;
        this.etEditDesig = etEditDesig;
        this.etEditComp = etEditComp;
        this.etEditEmail = etEditEmail;
        this.etEditPhone = etEditPhone;
        this.etEditSkill = etEditSkill;
        this.etEditState = etEditState;
        this.etEditDist = etEditDist;
        this.etEditBio = etEditBio;
        this.etUpi = etUpi;
        this.etBankName = etBankName;
        this.etBankAcc = etBankAcc;
        this.etBankIfsc = etBankIfsc;
    }

    /**
     * Arguments follow constructor order, activity to etBankIfsc, with the View last.
     */
    public final void onClick(View view) {
        MainActivity.handleProfileSaveClick(this.activity, this.etEditName, this.etEditDesig, this.etEditComp, this.etEditEmail, this.etEditPhone, this.etEditSkill, this.etEditState, this.etEditDist, this.etEditBio, this.etUpi, this.etBankName, this.etBankAcc, this.etBankIfsc, view);
    }
}
