/*
 * Sends mail through MailMessage and TemplatedMailMessage to the local SMTP server that
 * Smtp.server starts. It then reads what arrived with Smtp.received, which looks messages up by
 * subject text. The tests cover building a message with setters and by parsing header text,
 * rendering templates from a string, a file and merged files, and refusing a message whose fields
 * are missing. They also cover reusing one message, retrying after a bad address, falling over to
 * the next SMTP host and closing connections. Each test uses its own subject, so messages from
 * other tests on the shared server don't mix into its counts.
 */
package com.belvenix.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belvenix.Smtp;
import com.belvenix.base.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.internet.AddressException;
import javax.mail.internet.MimeMessage;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.IOUtils;
import org.junit.BeforeClass;
import org.junit.Test;

public class MailMessageTest {

    @BeforeClass
    public static void startSmtp() {
        // Started once before any test, so every send in the class has a server to reach.
        Smtp.server();
    }

    @Test
    public void messageWithAttachmentArrivesAsSent() throws Exception {
        MailMessage mail = new MailMessage();
        mail.setFrom("sender@example.com");
        mail.addRecipient("to@example.com");
        mail.addRecipient("cc@example.com", Message.RecipientType.CC);
        mail.setSubject("Attachment check");
        mail.setBody("See the attached notes.");
        // The anonymous subclass overrides getName so that the attachment carries the file name
        // notes.txt, checked below.
        mail.addAttachment(new ByteArrayDataSource("note one".getBytes("UTF-8"), "text/plain") {
            public String getName() { return "notes.txt"; }
        });
        mail.send();

        List<MimeMessage> received = Smtp.received("Attachment check");
        // The server stores one copy per recipient, so the TO and CC addresses give two messages.
        assertEquals(2, received.size()); // one copy for each recipient
        MimeMessage message = received.get(0);
        assertEquals("sender@example.com", message.getFrom()[0].toString());
        assertEquals("to@example.com", message.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("cc@example.com", message.getRecipients(Message.RecipientType.CC)[0].toString());
        // With an attachment the content is multipart: the body text is part 0 and the attachment
        // is part 1.
        Multipart parts = (Multipart) message.getContent();
        assertEquals(2, parts.getCount());
        assertEquals("See the attached notes.", parts.getBodyPart(0).getContent());
        assertEquals("notes.txt", parts.getBodyPart(1).getFileName());
        assertEquals("note one", IOUtils.toString(parts.getBodyPart(1).getInputStream(), "UTF-8"));
    }

    @Test
    public void parseReadsKnownHeadersAndMissingFieldsAreRefused() throws Exception {
        MailMessage mail = new MailMessage();
        // The header lines at the top set sender, recipients and subject; the To line's comma list
        // adds both addresses.
        mail.parse("From: parser@example.com\nTo: a@example.com, b@example.com\nCc: c@example.com\n"
                + "Bcc: d@example.com\nSubject: Parsed check\nX-Other: stays\nbody text");
        assertEquals("parser@example.com", mail.sender);
        assertEquals("Parsed check", mail.subject);
        assertEquals(Message.RecipientType.TO, mail.recipients.get("b@example.com"));
        assertEquals(Message.RecipientType.CC, mail.recipients.get("c@example.com"));
        assertEquals(Message.RecipientType.BCC, mail.recipients.get("d@example.com"));
        // X-Other isn't one of the recognised headers, so it and everything after it stay in the
        // body, each line ended with CRLF, the last one included.
        assertEquals("X-Other: stays\r\nbody text\r\n", mail.body.toString());
        mail.send();
        // Four recipients, a, b, c and d, give one copy each, the Bcc address included.
        assertEquals(4, Smtp.received("Parsed check").size());

        MailMessage incomplete = new MailMessage();
        // The checks run in the order sender, recipient, subject. Each setter call below moves the
        // refusal on to the next missing field.
        assertRefused(incomplete, SenderNotSetException.class);
        incomplete.setFrom("someone@example.com");
        assertRefused(incomplete, RecipientNotSetException.class);
        incomplete.addRecipients("x@example.com");
        assertRefused(incomplete, SubjectNotSetException.class);
    }

    /**
     * The exception's class must equal expected exactly; a subclass would fail the assertion.
     */
    private static void assertRefused(MailMessage mail, Class expected) {
        try {
            mail.send();
            fail("sent without all fields");
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void templatedMessageRendersStringAndFileTemplates() throws Exception {
        Map context = new HashMap();
        context.put("name", "Ada");
        context.put("count", 3);
        String template = "From: shop@example.com\nTo: $name.toLowerCase()@example.com\nSubject: Template $kind for $name\n"
                + "Hello $name, you ordered $count items.";

        TemplatedMailMessage fromString = new TemplatedMailMessage();
        context.put("kind", "string");
        fromString.setContextMap(new HashMap(context));
        fromString.setMessageTemplate(template);
        fromString.send();

        File file = File.createTempFile("mail", ".vm");
        file.deleteOnExit();
        Files.write(file.toPath(), template.getBytes("UTF-8"));
        TemplatedMailMessage fromFile = new TemplatedMailMessage();
        // kind changes before the second send, so the string and file messages get different
        // subjects and can be told apart.
        context.put("kind", "file");
        fromFile.setContextMap(context);
        fromFile.setTemplateFile(file.getPath());
        fromFile.send();

        for (String kind : new String[] {"string", "file"}) {
            List<MimeMessage> received = Smtp.received("Template " + kind + " for Ada");
            // Exactly one message per subject shows that each template was rendered and sent once.
            assertEquals(kind, 1, received.size());
            assertEquals("ada@example.com", received.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
            assertTrue(kind, ((String) received.get(0).getContent()).contains("Hello Ada, you ordered 3 items."));
        }
    }

    @Test
    public void headersAreReadOnlyFromTheTop() throws Exception {
        String quoted = "From: old@example.com\r\nTo: extra@example.com\r\nSubject: Old subject";
        MailMessage mail = new MailMessage();
        // The blank line ends the headers, so the quoted From, To and Subject after it are body
        // text: they must not change the sender or add a recipient.
        mail.parse("From: me@example.com\nTo: you@example.com\nSubject: Quote check\n\nYou wrote:\n" + quoted);
        mail.send();
        List<MimeMessage> received = Smtp.received("Quote check");
        assertEquals(1, received.size());
        assertEquals("me@example.com", received.get(0).getFrom()[0].toString());
        assertEquals(1, received.get(0).getAllRecipients().length);
        // The blank line that ended the headers stays in the body as a leading CRLF.
        assertEquals("\r\nYou wrote:\r\n" + quoted, received.get(0).getContent());
    }

    @Test
    public void aSecondSendGoesToTheNewRecipientsOnly() throws Exception {
        MailMessage mail = new MailMessage();
        // The same object is reused; each pass sets the sender, subject and body and adds one
        // recipient before sending.
        for (String name : new String[] {"ann", "bob"}) {
            mail.setFrom("shop@example.com");
            mail.addRecipient(name + "@example.com");
            mail.setSubject("Reuse check " + name);
            mail.setBody("Hello " + name);
            mail.send();
        }
        List<MimeMessage> received = Smtp.received("Reuse check bob");
        // Bob's message went to one address only, so recipients from the first send don't carry
        // over to the second.
        assertEquals(1, received.size());
        assertEquals("bob@example.com", received.get(0).getRecipients(Message.RecipientType.TO)[0].toString());
    }

    @Test
    public void aRetryAfterABadSenderSendsEachHeaderOnce() throws Exception {
        MailMessage mail = new MailMessage();
        mail.addHeader("X-Order", "7");
        mail.addRecipient("to@example.com");
        mail.setSubject("Retry check");
        mail.setBody("Hello");
        // The trailing '>' makes the address malformed, so send throws AddressException before
        // anything is sent.
        mail.setFrom("shop@example.com>");
        try {
            mail.send();
            fail("sent from a malformed address");
        } catch (AddressException e) {
        }
        mail.setFrom("shop@example.com");
        mail.send();
        // The header added once, before both attempts, arrives once, so the failed attempt didn't
        // leave it added twice.
        assertEquals(1, Smtp.received("Retry check").get(0).getHeader("X-Order").length);
    }

    @Test
    public void unreachableHostsAreSkippedAndNoBodySendsAnEmptyText() throws Exception {
        try {
            for (String hosts : new String[] {"127.0.0.2", "127.0.0.2, 127.0.0.1"}) {
                Config.getGlobal().put("mail.system.mail.smtp.host", hosts);
                MailMessage mail = new MailMessage();
                mail.setFrom("shop@example.com");
                mail.addRecipient("to@example.com");
                mail.setSubject("Host check [" + hosts + "]");
                try {
                    mail.send();
                } catch (Exception e) {
                    assertEquals("no SMTP servers available", e.getMessage());
                }
            }
        } finally {
            // Restored in finally, so later tests reach the server even when an assertion above
            // fails.
            Config.getGlobal().put("mail.system.mail.smtp.host", "127.0.0.1");
        }
        assertEquals(0, Smtp.received("[127.0.0.2]").size());
        List<MimeMessage> received = Smtp.received("[127.0.0.2, 127.0.0.1]");
        assertEquals(1, received.size());
        // No body was set, yet the message still goes out, with an empty text.
        assertEquals("", received.get(0).getContent());
    }

    @Test
    public void sendingLeavesNoSmtpConnectionOpen() throws Exception {
        // Counting before the send means connections still open from earlier tests don't affect
        // the result.
        int before = smtpConnections();
        MailMessage mail = new MailMessage();
        mail.setFrom("shop@example.com");
        mail.addRecipient("to@example.com");
        mail.setSubject("Connection check");
        mail.setBody("Hello");
        mail.send();
        // Waits up to 50 × 100 ms, five seconds, because the server thread for a closed connection
        // may take a moment to end.
        for (int i = 0; i < 50 && smtpConnections() > before; i++) Thread.sleep(100);
        assertEquals(before, smtpConnections());
    }

    /** GreenMail serves each SMTP connection on a thread of its own, named after the server. */
    private static int smtpConnections() {
        String prefix = Smtp.server().getSmtp().getName() + "<-";
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith(prefix)) count++;
        }
        return count;
    }

    @Test
    public void mergedTemplatesEachEndTheirLastLine() throws Exception {
        // The templates go into a temporary folder set as mail.templateRoot, so buildMessage finds
        // them by bare file name.
        File dir = Files.createTempDirectory("mail").toFile();
        // Neither template ends with a newline. When they are merged, the head's last line must
        // still be ended, or the Subject line and the body's first line would run together.
        Files.write(new File(dir, "head.vm").toPath(), "From: shop@example.com\nTo: $name@example.com\nSubject: Your order".getBytes("UTF-8"));
        Files.write(new File(dir, "body.vm").toPath(), "Dear $name,\nthanks.".getBytes("UTF-8"));
        Config.getGlobal().put("mail.templateRoot", dir.getPath());
        Map context = new HashMap();
        context.put("name", "ann");
        List templates = Arrays.asList("head.vm", "body.vm");
        TemplatedMailMessage oneMap = new TemplatedMailMessage();
        // One map serves every template here; below, a list gives one map per template, and both
        // forms must produce the same mail.
        oneMap.buildMessage(context, templates);
        oneMap.send();
        TemplatedMailMessage mapEach = new TemplatedMailMessage();
        mapEach.buildMessage(Arrays.asList(context, context), templates);
        mapEach.send();
        List<MimeMessage> received = Smtp.received("Your order");
        assertEquals(2, received.size());
        for (MimeMessage message : received) {
            assertEquals("Your order", message.getSubject());
            // Both messages get the same subject and a body whose lines are joined by CRLF.
            assertEquals("Dear ann,\r\nthanks.", message.getContent());
        }
    }
}
