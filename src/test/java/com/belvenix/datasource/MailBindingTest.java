/*
 * Checks the mail element of an operationBinding: a fetch runs OrderDMI, then sends mail built
 * from the answered records, with $field names in the recipient, subject and template replaced by
 * each record's values. Smtp keeps the received messages so the test can look them up by subject.
 * The data answer itself is the DMI's records.
 */
package com.belvenix.datasource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belvenix.Smtp;
import com.belvenix.WebApp;

import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MailBindingTest {

    /**
     * The default fetch binding mails every record; the "firstOnly" binding sets multiple="false"
     * and gives from, to and subject as attributes instead of child elements.
     */
    static final String DS = "<DataSource ID=\"mailOrder\">\n"
            + "  <fields>\n"
            + "    <field name=\"id\" type=\"integer\" primaryKey=\"true\"/>\n"
            + "    <field name=\"customer\" type=\"text\"/>\n"
            + "    <field name=\"item\" type=\"text\"/>\n"
            + "  </fields>\n"
            + "  <serverObject className=\"" + OrderDMI.class.getName() + "\"/>\n"
            + "  <operationBindings>\n"
            + "    <operationBinding operationType=\"fetch\">\n"
            + "      <mail>\n"
            + "        <from>shop@example.com</from>\n"
            + "        <to>$customer@example.com</to>\n"
            + "        <subject>Order $id of $customer</subject>\n"
            + "        <messageTemplate>Order $id: $item for $customer</messageTemplate>\n"
            + "      </mail>\n"
            + "    </operationBinding>\n"
            + "    <operationBinding operationType=\"fetch\" operationId=\"firstOnly\">\n"
            + "      <mail multiple=\"false\" from=\"shop@example.com\" to=\"first@example.com\" subject=\"First of $customer\">\n"
            + "        <messageTemplate>Only $item</messageTemplate>\n"
            + "      </mail>\n"
            + "    </operationBinding>\n"
            + "  </operationBindings>\n"
            + "</DataSource>\n";

    static String fetch(String dataSource, String operationId, String criteria) throws Exception {
        return WebApp.transaction(WebApp.json(WebApp.operation(dataSource, "fetch", operationId, "\"criteria\":" + criteria)));
    }

    @Test
    public void mailBindingSendsOneMessagePerRecordAndAnswersTheData() throws Exception {
        Smtp.server();
        WebApp.writeDataSource("mailOrder", DS);

        // The operationId "mailOrder_fetch" reaches the binding without an operationId. OrderDMI
        // answers two records for the customer in the criteria, so two messages are expected, one
        // per record.
        String answer = fetch("mailOrder", "mailOrder_fetch", "{\"customer\":\"ann\"}");
        assertTrue(answer, answer.contains("\"status\":0") && answer.contains("\"item\":\"item1\"") && answer.contains("\"item\":\"item2\""));
        // For record id 1 the subject is "Order 1 of ann" and the body "Order 1: item1 for ann",
        // sent to the address built from the customer; the body is compared trimmed.
        for (int id = 1; id <= 2; id++) {
            List<MimeMessage> received = Smtp.received("Order " + id + " of ann");
            assertEquals(1, received.size());
            assertEquals("ann@example.com", received.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
            assertEquals("Order " + id + ": item" + id + " for ann", ((String) received.get(0).getContent()).trim());
        }

        // multiple="false": one message, for the first record only
        answer = fetch("mailOrder", "firstOnly", "{\"customer\":\"bob\"}");
        // The answer still holds both records, item2 included, yet only one message, built from
        // the first record, was sent.
        assertTrue(answer, answer.contains("\"status\":0") && answer.contains("\"item\":\"item2\""));
        List<MimeMessage> received = Smtp.received("First of bob");
        assertEquals(1, received.size());
        assertEquals("Only item1", ((String) received.get(0).getContent()).trim());
    }
}
