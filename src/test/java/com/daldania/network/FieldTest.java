/*
 * Field engineer (field_amit) UI tests covering accepting a radar job, check-in and milestone
 * updates with photo and config uploads, and the wallet and payout statement. The milestone test
 * adds an SQLite trigger through sql() so that writes to the upload columns abort. This lets it
 * check the failure toasts before dropping the trigger and repeating the update successfully.
 */
package com.daldania.network;

import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FieldTest extends AppTestBase {

    @Test
    public void acceptingARadarJobMovesItToMyJobs() {
        MainActivity a = signIn("field_amit");
        waitForText(a.contentContainer, "DN-1001");
        // Accepting moves the job from the radar to the engineer's own jobs, bringing active jobs
        // to 2 and leaving 1 in My Area.
        click(a.contentContainer, "Accept (₹750)");
        waitForText(a.contentContainer, "Active Assigned Jobs (2)");
        assertTrue(texts(a.contentContainer).contains("DN-1005 · Firewall / Switch Staging"));
        tab(a, 1);
        waitForText(a.contentContainer, "My Area (1)");
    }

    @Test
    public void checkInThenMilestoneWithPhotoAndConfig() throws Exception {
        MainActivity a = signIn("field_amit");
        tab(a, 2);
        waitForText(a.contentContainer, "DN-1002");
        // card() scopes the click to DN-1002's card, because several cards carry the same buttons.
        click(card(a, "DN-1002"), "Check-In");
        waitForText(a.contentContainer, "Checked In:");
        // While the server cannot store them, a failed photo or config upload is reported.
        sql("CREATE TRIGGER full_disk BEFORE UPDATE OF site_photo, device_backup ON tickets BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        click(card(a, "DN-1002"), "Update Milestone");
        takePhoto(a, dialogView(), "Camera Proof");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Photo upload failed: "));
        // After each failed upload the milestone still shows En Route at 48%, so the failure does
        // not move progress.
        waitForText(a.contentContainer, "En Route (48%)");
        click(card(a, "DN-1002"), "Update Milestone");
        input(dialogView(), "Running-Config").setText("hostname DN-1002");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Config backup failed: "));
        // Without this drop the successful retry below would fail the same way.
        sql("DROP TRIGGER full_disk");
        waitForText(a.contentContainer, "En Route (48%)");
        click(card(a, "DN-1002"), "Update Milestone");
        input(dialogView(), "Running-Config").setText("hostname DN-1002");
        takePhoto(a, dialogView(), "Camera Proof");
        // The dialog confirms the capture before submit, so a toast mismatch later is not down to
        // the photo never being attached.
        assertTrue(texts(dialogView()).contains("Site photo captured"));
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("Milestone & Config synced!"));
        waitForText(a.contentContainer, "En Route (48%)");
        a.showTicketDetailsDialog(2);
        waitFor(() -> texts(dialogView()).contains("On-Site Photo Proof"));
        assertTrue(texts(dialogView()).contains("Checked In:"));
        // The config is shown only after tapping the Config .txt entry, which is why the hostname
        // is awaited separately.
        click(dialogView(), "Config .txt");
        waitFor(() -> texts(dialogView()).contains("hostname DN-1002"));
    }

    @Test
    public void walletAndPayoutStatement() {
        MainActivity a = signIn("field_amit");
        tab(a, 3);
        waitForText(a.contentContainer, "DN-1006 · Lucknow — +₹750");
        // ₹1500 matches the two ₹750 jobs, DN-1006 and DN-1004.
        assertTrue(texts(a.contentContainer).contains("₹1500"));
        click(a.contentContainer, "Share Payout Statement");
        String statement = sharedText(a);
        assertTrue(statement.contains("Pending: ₹750"));
        // The open bracket leaves the rest of the status line unchecked, so only the Pending state
        // is asserted.
        assertTrue(statement.contains("DN-1004 (Lucknow) — ₹750 [Pending"));
    }
}
