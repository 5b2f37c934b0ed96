package com.belvenix;

import com.belvenix.base.Config;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

/**
 * Test helper: a GreenMail SMTP server on 127.0.0.1 and a free port, started once per test run, with
 * the configuration that MailMessage reads pointed at it.
 */
public class Smtp {

    private static GreenMail server;

    public static synchronized GreenMail server() {
        if (server == null) {
            // Port 0 with dynamicPort lets the server take a free port at start; that port is read
            // only after start.
            GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());
            mail.start();
            Config.getGlobal().put("mail.system.mail.smtp.host", "127.0.0.1");
            Config.getGlobal().put("mail.system.mail.smtp.port", String.valueOf(mail.getSmtp().getPort()));
            // Assigned last, so a failed start leaves server null and the next call tries again.
            server = mail;
        }
        return server;
    }

    /** The messages received so far whose subject contains the given text. */
    public static List<MimeMessage> received(String subjectPart) throws Exception {
        List<MimeMessage> found = new ArrayList<MimeMessage>();
        for (MimeMessage message : server().getReceivedMessages()) {
            // String.valueOf lets a message without a subject be compared as "null" instead of
            // throwing.
            if (String.valueOf(message.getSubject()).contains(subjectPart)) found.add(message);
        }
        return found;
    }
}
