package com.daldania.network;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

public class FieldTest extends AppTestBase {

    @Test
    public void acceptingARadarJobMovesItToMyJobs() {
        MainActivity a = signIn("field_amit");
        waitForText(a.contentContainer, "DN-1001");
        click(a.contentContainer, "Accept (₹750)");
        waitForText(a.contentContainer, "Active Assigned Jobs (2)");
        assertTrue(texts(a.contentContainer).contains("DN-1005 · Firewall / Switch Staging"));
        tab(a, 1);
        waitForText(a.contentContainer, "My Area (1)");
    }

    @Test
    public void checkInThenMilestoneWithPhotoAndConfig() {
        MainActivity a = signIn("field_amit");
        tab(a, 2);
        waitForText(a.contentContainer, "DN-1002");
        click(card(a, "DN-1002"), "Check-In");
        waitForText(a.contentContainer, "Checked In:");
        click(card(a, "DN-1002"), "Update Milestone");
        input(dialogView(), "Running-Config").setText("hostname DN-1002");
        takePhoto(a, dialogView(), "Camera Proof");
        assertTrue(texts(dialogView()).contains("Site photo captured"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(a.contentContainer, "En Route (48%)");
        a.showTicketDetailsDialog(2);
        waitFor(() -> texts(dialogView()).contains("On-Site Photo Proof"));
        assertTrue(texts(dialogView()).contains("Checked In:"));
        click(dialogView(), "Config .txt");
        waitFor(() -> texts(dialogView()).contains("hostname DN-1002"));
    }

    @Test
    public void walletAndPayoutStatement() {
        MainActivity a = signIn("field_amit");
        tab(a, 3);
        waitForText(a.contentContainer, "DN-1006 · Lucknow — +₹750");
        assertTrue(texts(a.contentContainer).contains("₹1500"));
        click(a.contentContainer, "Share Payout Statement");
        String statement = sharedText(a);
        assertTrue(statement.contains("Pending: ₹750"));
        assertTrue(statement.contains("DN-1004 (Lucknow) — ₹750 [Pending"));
    }
}
