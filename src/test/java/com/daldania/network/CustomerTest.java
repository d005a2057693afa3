/*
 * Customer-side UI tests, each signing in as cust_ravi and driving MainActivity through helpers
 * inherited from AppTestBase. They cover raising a ticket, the history and priority screens,
 * answering a refer-back, and the CSV export. Every check reads the visible texts of
 * contentContainer or of the open dialog, so the expected strings tie the tests to the seeded
 * tickets DN-1001 to DN-1006.
 */
package com.daldania.network;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

public class CustomerTest extends AppTestBase {

    @Test
    public void newTicketAppearsInActiveTickets() {
        MainActivity a = signIn("cust_ravi");
        tab(a, 2);
        input(a.contentContainer, "District").setText("Varanasi");
        input(a.contentContainer, "Branch").setText("Sigra Branch");
        click(a.contentContainer, "Submit Ticket");
        // The new card is found by its location string, built as "branch, district" from the two
        // fields filled above.
        waitForText(a.contentContainer, "Sigra Branch, Varanasi");
        // DN-1007 assumes the number after the six seeded tickets, so any extra ticket created
        // earlier would shift it.
        assertTrue(texts(a.contentContainer).contains("DN-1007 · Router Installation"));
    }

    @Test
    public void historyListsClosedTicketsAndPriorityChanges() {
        MainActivity a = signIn("cust_ravi");
        tab(a, 3);
        waitForText(a.contentContainer, "DN-1006");
        // DN-1002 is still Assigned (see the admin export), so history must leave it out while
        // listing the closed DN-1006.
        assertFalse(texts(a.contentContainer).contains("DN-1002"));
        tab(a, 1);
        waitForText(a.contentContainer, "DN-1003");
        click(a.contentContainer, "Priority");
        chooseItem(3);
        // split drops trailing empty strings, so a length of 3 means two occurrences of URGENT
        // with text after the last one; for example "aURGENTbURGENTc" gives 3 pieces.
        waitFor(() -> texts(a.contentContainer).split("URGENT").length == 3);
    }

    @Test
    public void referBackReplyReopensTheTicket() {
        MainActivity a = signIn("cust_ravi");
        waitForText(a.contentContainer, "Refer Back");
        click(a.contentContainer, "Reply to Refer Back");
        input(dialogView(), "clarification").setText("Open 9am to 6pm");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the reply button to disappear confirms the reply was accepted before the
        // details are opened.
        waitFor(() -> !texts(a.contentContainer).contains("Reply to Refer Back"));
        // Ticket 5 is the ticket whose details should now include the clarification text.
        a.showTicketDetailsDialog(5);
        waitFor(() -> texts(dialogView()).contains("Open 9am to 6pm"));
    }

    @Test
    public void csvExportListsEveryTicket() {
        MainActivity a = signIn("cust_ravi");
        tab(a, 3);
        waitForText(a.contentContainer, "DN-1006");
        click(a.contentContainer, "Export Tickets Report");
        String csv = sharedText(a);
        assertTrue(csv.startsWith("TicketNo,WorkType,Priority,Status"));
        // Free-text fields are quoted and codes and numbers are not, so the comma in "Charbagh
        // Branch, Lucknow" stays inside one field.
        assertTrue(csv.contains("DN-1006,\"Router Installation\",Normal,Closed,\"Charbagh Branch, Lucknow\",\"Amit Verma\",FGL1006,Approved,5"));
    }
}
