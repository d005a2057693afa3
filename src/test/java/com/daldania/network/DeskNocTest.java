/*
 * Desk (desk_neha) and NOC (noc_vikram) UI tests that drive MainActivity through AppTestBase
 * helpers and assert on the texts shown. The desk tests cover searching the queue and assigning a
 * vendor, the escalations tab and the staff tab. The NOC tests cover verifying a pending ticket,
 * which moves its count from 1 to 0, the config backups list, and queueing a router CLI command
 * that is then read back from the ticket's details.
 */
package com.daldania.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeskNocTest extends AppTestBase {

    @Test
    public void queueSearchAndAssignToAVendor() {
        MainActivity a = signIn("desk_neha");
        waitForText(a.contentContainer, "DN-1001");
        input(a.contentContainer, "Search ticket").setText("charbagh");
        // The search matches location text, so "charbagh" keeps DN-1006 and hides DN-1001.
        assertTrue(texts(a.contentContainer).contains("DN-1006"));
        // The " ·" suffix matches only the card heading form, so a bare mention of DN-1001
        // elsewhere on screen does not count.
        assertFalse(texts(a.contentContainer).contains("DN-1001 ·"));
        // Narrowing the list to the Hazratganj ticket lets the Assign click land on that ticket's
        // card.
        input(a.contentContainer, "Search ticket").setText("hazratganj");
        click(a.contentContainer, "Assign");
        chooseItem(1);
        // chooseItem(1) picks from the assignment list, and Swift Networks is the entry expected
        // at that position.
        waitForText(a.contentContainer, "Assigned: Swift Networks");
    }

    @Test
    public void escalationsAndStaff() {
        MainActivity a = signIn("desk_neha");
        waitForText(a.contentContainer, "LIVE DISPATCH");
        tab(a, 2);
        // The queue also shows the ESCALATIONS figure; only its banner tells the two apart.
        waitFor(() -> texts(a.contentContainer).contains("ESCALATIONS") && !texts(a.contentContainer).contains("LIVE DISPATCH"));
        assertTrue(texts(a.contentContainer).contains("DN-1005"));
        assertFalse(texts(a.contentContainer).contains("DN-1006"));
        tab(a, 3);
        waitForText(a.contentContainer, "Field Engineers (1)");
        // Either status dot is accepted because the engineer's online state is not fixed by the
        // test.
        assertTrue(texts(a.contentContainer).contains("🟢 Amit Verma") || texts(a.contentContainer).contains("⚪ Amit Verma"));
        assertTrue(texts(a.contentContainer).contains("Swift Networks"));
    }

    @Test
    public void nocVerifyApprovesAndBackupsListConfigs() {
        MainActivity a = signIn("noc_vikram");
        // Exactly one ticket waits for NOC verification at the start.
        waitForText(a.contentContainer, "1 pending NOC verification");
        input(a.contentContainer, "Search ticket").setText("hazratganj");
        click(a.contentContainer, "Verify");
        ((Spinner) find(dialogView(), Spinner.class, null)).setSelection(0);
        input(dialogView(), "Remarks").setText("Circuit verified");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForText(a.contentContainer, "0 pending NOC verification");
        // Clearing the filter keeps the "hazratganj" search from narrowing the lists on the next
        // tab.
        input(a.contentContainer, "Search ticket").setText("");
        tab(a, 2);
        waitForText(a.contentContainer, "DN-1004");
        // The backups tab lists DN-1004 but not DN-1001.
        assertFalse(texts(a.contentContainer).contains("DN-1001"));
    }

    @Test
    public void cliCommandIsRecordedAgainstTheTicket() {
        MainActivity a = signIn("noc_vikram");
        tab(a, 3);
        waitForText(a.contentContainer, "Remote Router CLI Dispatch");
        input(a.contentContainer, "Router Serial").setText("FGL1002");
        click(a.contentContainer, "show version");
        click(a.contentContainer, "Queue CLI Command");
        // String.valueOf turns a missing toast into "null" instead of throwing, so the wait just
        // keeps polling until the message naming serial FGL1002 and ticket DN-1002 appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("for FGL1002 on DN-1002"));
        a.showTicketDetailsDialog(2);
        // The queued command must also be recorded in ticket 2's history.
        waitFor(() -> texts(dialogView()).contains("CLI command recorded for FGL1002: show version"));
    }
}
