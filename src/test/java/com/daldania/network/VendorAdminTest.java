/*
 * Vendor (vendor_swift) and admin UI tests. The vendor test blocks photo storage with an SQLite
 * trigger to check that a progress update is saved and the lost photo reported, then completes the
 * job and checks the payout and invoice. The admin tests check the overview counts, the master CSV
 * export, the user role filter, searching tickets, marking a payout paid and approving a close.
 */
package com.daldania.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class VendorAdminTest extends AppTestBase {

    @Test
    public void vendorCompletesAJobWithPhotoAndSeesThePayout() throws Exception {
        MainActivity a = signIn("vendor_swift");
        waitForText(a.contentContainer, "DN-1003 · Ravi Kumar");
        // While the server cannot store the photo, the update is saved and the lost photo reported.
        sql("CREATE TRIGGER full_disk BEFORE UPDATE OF site_photo ON tickets BEGIN SELECT RAISE(ABORT, 'disk full'); END");
        click(a.contentContainer, "Update Progress");
        takePhoto(a, dialogView(), "Camera Photo");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Photo upload failed: "));
        sql("DROP TRIGGER full_disk");
        // The job still appears as DN-1003 after the failed photo, meaning the update did not
        // close it.
        waitForText(a.contentContainer, "DN-1003 · Ravi Kumar");
        click(a.contentContainer, "Update Progress");
        ((Spinner) find(dialogView(), Spinner.class, null)).setSelection(4);
        input(dialogView(), "Invoice Number").setText("INV-2026-07");
        takePhoto(a, dialogView(), "Camera Photo");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(a.contentContainer, "No active partner dispatches");
        tab(a, 2);
        // Completion puts a ₹2500 payout on the earnings tab, with the invoice number awaiting
        // payment.
        waitForText(a.contentContainer, "DN-1003 · Ravi Kumar — ₹2500");
        assertTrue(texts(a.contentContainer).contains("Inv: INV-2026-07 · Pending"));
        a.showTicketDetailsDialog(3);
        waitFor(() -> texts(dialogView()).contains("On-Site Photo Proof"));
    }

    @Test
    public void adminOverviewUsersAndExport() {
        MainActivity a = signIn("admin");
        // The counts are taken from the seeded data: 6 tickets, 1 client, 1 field tech.
        waitForText(a.contentContainer, "6 tickets · 1 clients · 1 field techs");
        click(a.contentContainer, "Export Master Tickets Report");
        String csv = sharedText(a);
        // The header ends in a newline, so it checks the full first line rather than just a
        // prefix.
        assertTrue(csv.startsWith("TicketNo,Customer,WorkType,Priority,Location,Status,Assigned,Payout,PaymentStatus,Rating\n"));
        // An unrated ticket exports a rating of 0, and the payment status is Pending while the
        // payout stays unpaid.
        assertTrue(csv.contains("DN-1002,\"Ravi Kumar\",\"Link Down / Troubleshooting\",High,\"Gomti Nagar Branch, Lucknow\",Assigned,\"Amit Verma\",750,Pending,0"));
        tab(a, 3);
        waitForText(a.contentContainer, "@desk_neha");
        // Tapping the VENDOR filter must hide desk accounts such as @desk_neha.
        click(a.contentContainer, "VENDOR");
        String vendors = texts(a.contentContainer);
        assertTrue(vendors.contains("@vendor_swift"));
        assertFalse(vendors.contains("@desk_neha"));
    }

    @Test
    public void adminSearchesMarksPaidAndApprovesClose() {
        MainActivity a = signIn("admin");
        tab(a, 2);
        waitForText(a.contentContainer, "DN-1004");
        input(a.contentContainer, "Search tickets").setText("aliganj");
        // "aliganj" narrows the list so Mark Paid and Review act on that one ticket.
        assertFalse(texts(a.contentContainer).contains("DN-1003"));
        click(a.contentContainer, "Mark Paid");
        waitForText(a.contentContainer, "₹750 Paid");
        // find returns null when no Button has that text, so the button must be gone once the
        // payout is paid.
        assertTrue(find(a.contentContainer, android.widget.Button.class, "Mark Paid") == null);
        click(a.contentContainer, "Review");
        // The neutral button is the choice in the review dialog that approves closing the ticket.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // The failure message includes the screen texts to show what was displayed instead.
        waitFor(() -> texts(a.contentContainer).contains("Closed"), "not closed:\n" + texts(a.contentContainer));
        assertTrue(texts(a.contentContainer).contains("★★★★★ 5.0"));
    }
}
