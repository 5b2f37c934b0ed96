package com.belvenix.mail;

import com.belvenix.base.Base;
import com.belvenix.base.Config;
import com.belvenix.log.Logger;
import com.belvenix.naming.DNS;
import com.belvenix.util.DataTools;
import com.sun.mail.smtp.SMTPMessage;

import org.apache.oro.text.perl.Perl5Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeMap;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.mail.Address;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

/**
*  Class that represents an email message.
  <P>
* <i>Configuration property<p>
* mail.system.mail.smtp.host<br>
* <li> host to use for sending email</li>
* </i>
*/

public class MailMessage extends Base {
    /*
     * Mail related objects
     */
    protected Session session;
    /**
     * Created by buildMessage and cleared by reset(), so each send builds a new message.
     */
    protected SMTPMessage message;
    
    /*
     * Mail fields
     */
    private static final String subjectPrefix = config.getString("mail.subjectPrefix");
    /**
     * Maps each trimmed address to its Message.RecipientType. Adding the same address again keeps
     * one entry, with the last type given.
     */
    protected Map recipients;
    protected Map headers;
    protected String subject;
    protected String sender;
    protected String replyTo;
    protected StringWriter body;
    protected String priority;
    
    protected List attachments = new ArrayList();
    
    /*
     * Configuration fields
     */    

    static {
        // system mail configuration
        config.setIfNull("mail.system.mail.smtp.port", "25");
        // setIfNull only fills gaps, so values already in config take precedence. initMessage
        // reads these back as the mail.smtp.* properties of the mail.system subtree. The timeout
        // is in milliseconds, and sendpartial lets JavaMail deliver to the valid addresses when
        // some are rejected.
        config.setIfNull("mail.system.mail.smtp.host", "localhost");
        config.setIfNull("mail.system.mail.smtp.connectiontimeout", "2000");
        config.setIfNull("mail.system.mail.smtp.sendpartial", "true");

    }
    
    private static Logger log = new Logger(MailMessage.class.getName());
    
    /**
     *  Construct a MailMessage
     */
    public MailMessage() {
        // Creates the recipient, header and attachment collections, which every add method needs
        // to be non-null.
        reset();
    }

    // basic bean properties for mail
    
    /**
     *  Sets the sender
     *  @param sender the new sender
     */
    public void setFrom(String sender) {
        // A null sender is ignored, and any earlier value stays in place.
        if ( sender != null ) {
            this.sender = sender.trim();
        }
    }

    /**
     *  Sets the replyTo field
     *  @param replyTo the new replyTo field
     */
    public void setReplyTo(String replyTo) {
        if ( replyTo != null ) {
            this.replyTo = replyTo.trim();
        }
    }
    
    /**
     *  Sets the subject
     *  @param subject the new subject
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     *  Adds a header to the mail.
     *  @param field the name of the header
     *  @param value the value of the header
     */
    public void addHeader(String field, String value) {
        // Each header name holds one value, so a second call with the same field replaces the
        // first.
        headers.put(field, value);
    }

    /**
     *  Merges a Map of key-value pairs into the email's headers.
     *  Intended for dynamic addition of custom headers.
     *  @param headers a Map containing key-value pairs
     */
    public void addHeaders(Map headers) {
        DataTools.mapMerge(headers, this.headers);

    }
    
    /**
     *  Adds a TO-list recipient
     *  @param recipient
     */
    public void addRecipient(String recipient) {
        addRecipient(recipient, Message.RecipientType.TO);
    }

    // Adds single recipient, doesn't replace.
    public void setRecipient(String recipient) {
        addRecipient(recipient);
    }
    
    /**
     *  Add a TO-list recipients
     *  @param recipients List of recipients
     */
    public void addRecipients(List recipients) {
        addRecipients(recipients, Message.RecipientType.TO);
    }
    
    /**
     *  Add TO-list recipients
     *  @param recipients a comma delimited list of recipients
     */
    public void addRecipients(String recipients) {
        addRecipients(recipients, Message.RecipientType.TO);
    }
    
    /**
     *  Add a recipient of a given type
     *  @param recipient the recipient
     *  @param type the type
     */
    public void addRecipient(String recipient, Message.RecipientType type) {
        if ( recipient == null ) return;
        // The trimmed address is the key, so " a@x " and "a@x" are the same recipient.
        recipients.put(recipient.trim(), type);
    }
    
    /**
     *  Add recipients of a given type
     *  @param recipient a List of recipients
     *  @param type the type
     */
    public void addRecipients(List recipients, Message.RecipientType type) {
        if ( recipients == null ) return;
        Iterator re  = recipients.iterator();
        while (re.hasNext()) {
            addRecipient((String) re.next(), type);
        }
    }    
   
    /**
     *  Add recipients of a given type
     *  @param recipient a comma delimited list of recipients
     *  @param type the type
     */
    public void addRecipients(String recipients, Message.RecipientType type) {
        if ( recipients == null ) return;
        // StringTokenizer skips empty tokens, so "a@x,,b@y" adds two recipients. Spaces around the
        // commas are removed by the trim in addRecipient.
        StringTokenizer rt = new StringTokenizer(recipients, ",");
        while (rt.hasMoreTokens()) {
            addRecipient((String) rt.nextElement(), type);
        }   
    }

    /**
     *  Sets the body.  Replaces any previous body
     *  @param newBody the new body
     */
    public void setBody(String newBody) {
        // Null leaves the current body untouched, including text written through getBodyWriter.
        if ( newBody == null ) return;
        body = new StringWriter();
        body.write(newBody);
    }

    /**
     *  Add a DataSource to the mail as an attachment.  Recommend using a 
     *  FileDataSource, or at worst, a URLDataSource.  
     
     *  @param ds the DataSource to attach
     */
    public void addAttachment(DataSource ds) {
        attachments.add(ds);
    }

    /**
     *  Sets the priority of the email
     *  @param priority an "X-Priority" value
     */
    public void setPriority(String priority) {
        this.priority = priority;
    }
    
    /**
     *  Get writer to build up the message body incrementally.  Note that
     *  the preferred way to get the body of the message would be to set it
     *  in the template or subtemplates, but this method is handy if that is
     *  inappropriate for some reason.
     */
    public Writer getBodyWriter() {
        // The same writer is returned until setBody, parse or reset replaces the body. Text
        // written to an earlier writer after that point is lost.
        if ( body == null ) {
            body = new StringWriter();
        }
        return body;
    }

    /**
     *  Builds a MIME Message.  This is intended to be subclassed --
     *  for this class, it simply sorts out mail headers.  The 
     *  contents of the mail are supposed to be constructed by
     *  processMessageText().
     *  @exception SenderNotSetException
     *  @exception RecipientNotSetException
     *  @exception SubjectNotSetException 
     */
    void buildMessage() throws Exception {
        
        // The message is created before the subclass hook and the field checks, so a failed host
        // search stops the build before any field is validated. A retry after a failed send
        // builds a new message, so no header or recipient is added twice.
        initMessage();
        
        // give subclasses access to the raw message
        processMessageText();
        
        // Do basic checks
        if ( sender == null ) {
            // These checks run after processMessageText, so a subclass can supply the sender,
            // recipients and subject from a template first.
            throw (new SenderNotSetException("Must specify the sender"));
        } else if ( recipients.size() == 0) {
            throw (new RecipientNotSetException("Must specify a recipient"));
        } else if ( subject == null ) {
            throw (new SubjectNotSetException("Must set a subject"));
        }

        // The prefix is added after the null check, so a missing subject is still rejected. The
        // subject field keeps no prefix, so a retry does not add it twice.
        String prefixedSubject = subject;
        if ( subjectPrefix != null ) {
            prefixedSubject = subjectPrefix + subject;
        }
        
        if ( headers.size() > 0) {
            Iterator e = headers.keySet().iterator();
            while (e.hasNext()) {
                String field = (String) e.next();
                String value = (String) headers.get(field);
                // addHeader appends rather than replaces, so a field that is also set from
                // priority below appears twice.
                message.addHeader(field, value);
            }
        }

        // InternetAddress rejects a malformed address with an AddressException, which propagates
        // out of the build.
        message.setFrom(new InternetAddress(sender));
        // Set reply-to address
        if (replyTo != null ) {
            // setReplyTo takes an array of addresses
            Address[] work = new Address[1];
            work[0] = new InternetAddress(replyTo);
            message.setReplyTo(work);
        }
        
        Iterator i = recipients.keySet().iterator();
        while (i.hasNext()) {
            String mail = (String) i.next();
            Message.RecipientType type = (Message.RecipientType) recipients.get(mail);
            // Recipients come from a HashMap, so they reach the message headers in no particular
            // order.
            message.addRecipients(type, new InternetAddress[] {(new InternetAddress(mail))});
        }

        message.setSubject(prefixedSubject);
        
        if ( priority != null ) {
            // X-Priority is added after the custom headers, as a separate header.
            message.addHeader("X-Priority", priority);
        }

        // The date is stamped when the message is built, not when it is delivered.
        message.setSentDate(new Date());
    }    

    /**
     *  Allow subclasses to get their hands on the raw message before
     *  the headers are checked and set
     */
    void processMessageText() throws Exception {}
    
    /**
     * Picks the first reachable SMTP host and binds a new SMTPMessage to the session that reached
     * it. Throws if the host list is empty or if every host fails.
     */
    private void initMessage() throws Exception {

        Properties defaultProps = Config.buildProperties(config.getSubtree("mail.system"));
        String hostProp = defaultProps.getProperty("mail.smtp.host");
        
        // The host property is expanded into a map whose values are lists of host names. A null or
        // empty map ends the search with an exception.
        Map mxMap = DNS.mxMapForList(hostProp);
        if (mxMap != null && !mxMap.isEmpty()) {
            // TreeMap sorts the keys in their natural order, so the host list under the lowest key
            // is tried first.
            TreeMap treemap = new TreeMap(mxMap);
            
            // there must be a more elegant way of doing this:
            // we want to loop over the hosts in sorted order, for every priority
            
            Properties props = new Properties(defaultProps);
            
            boolean connected = false;
            
            // loop over the priorities
            for (Iterator i = treemap.values().iterator(); i.hasNext();) {
                List hosts = (List) i.next();
                
                // loop over the hosts in each priority
                for (Iterator ii  = hosts.iterator(); ii.hasNext();) {
                    String host = ((String) ii.next()).trim();
                    log.info("trying to connect to " + host);
                    // props falls back to the mail.system values, so only the host differs between
                    // attempts.
                    props.setProperty("mail.smtp.host", host);
                    
                    try {
                        // If the smtp requires authentication, check config.  If no user and
                        // password are provided, print message and go without authentication.
                        boolean authEnabled = !"false".equals(props.getProperty("mail.smtp.auth", "false"));
                        final String smtpUser = props.getProperty("mail.smtp.user", null);
                        final String smtpPassword = props.getProperty("mail.smtp.password", null);
                        // Authentication is on for any mail.smtp.auth value other than the exact
                        // string "false", and off when the property is absent. Without both a user
                        // and a password, the session is made without an authenticator.
                        if (authEnabled) {
                            if (smtpUser != null && smtpPassword != null) {
                                Authenticator auth = new Authenticator() {
                                    protected PasswordAuthentication getPasswordAuthentication() {
                                        return new PasswordAuthentication(smtpUser, smtpPassword);
                                    }
                                };
                                session = Session.getInstance(props, auth);
                            } else {
                                log.warn("SMTP authentication enabled, but mail.smtp.user or " +
                                         "mail.smtp.password are not set. Disabling authentication.");
                                session  = Session.getInstance(props);
                            }
                        } else {
                            session  = Session.getInstance(props);
                        }
                        Transport transport = session.getTransport("smtp");
                        // A MessagingException from connect moves on to the next host. Any other
                        // exception leaves the method. The probe connection is closed either way.
                        try {
                            transport.connect();
                            if ((transport != null) && transport.isConnected()) {
                                connected = true;
                            }
                        } finally {
                            transport.close();
                        }
                    } catch (MessagingException me) {
                        // try the next host
                    }
                    
                    if (connected) {
                        // This break leaves the host list, and the check after the inner loop
                        // leaves the priority loop.
                        break;
                    }
                }
                
                if (connected) {
                    break;
                }
            }
            
            if (!connected) {
                log.error("no smtp servers available, I tried", hostProp);
                throw new Exception("no SMTP servers available");
            }
            
        } else {
            log.error("No SMTP host list was returned for", hostProp);
            throw new Exception("No SMTP host list was returned");
        }
            
        // Only reached after a successful connection, so session is the one that connected.
        message = new SMTPMessage(session);
    }
    
    /**
     *  Sends the message via the SMTP server found when the message was built.
     */
    public void send() throws Exception {
        // Missing sender, recipients or subject are thrown here, before the body or attachments
        // are touched. A body never set is sent as empty text.
        buildMessage();
        getBodyWriter().flush();
        
        if ( attachments.size() == 0 ) {
            // Without attachments, the body is sent as a single text part.
            message.setText(body.toString());
        } else {
            // With attachments, the text part comes first, then each DataSource in the order it
            // was added, named by its getName().
            Multipart mp = new MimeMultipart();
        
            MimeBodyPart textPart = new MimeBodyPart();
            textPart.setText(body.toString());
            mp.addBodyPart(textPart);
            
            Iterator i = attachments.iterator();
            while (i.hasNext()) {
                DataSource mds = (DataSource) i.next();
                MimeBodyPart part = new MimeBodyPart();
                part.setDataHandler(new DataHandler(mds));
                part.setFileName(mds.getName());
                mp.addBodyPart(part);
            }
            message.setContent(mp);
        }
        // Transport.send opens its own connection through the message's session.
        Transport.send(message);
        // Only reached on success, so a failed send leaves the fields in place.
        reset();
    }
    
    /**
     *  Clear field values
     */
    public void reset() {
        message = null;
        sender = null;
        recipients = new HashMap();
        headers = new HashMap();
        subject = null;
        replyTo = null;
        priority = null;
        body = null;
        attachments = new ArrayList();
    }


    /**
     *  Replaces the body with the passed string.  Parses
     *  From, Subject and all of the recipients types
     */
    public void parse(String message) throws IOException {
        Perl5Util regex = new Perl5Util();
        String to = "";
        String cc = "";
        String bcc = "";

        boolean inBody = false;
        BufferedReader mr;
        mr = new BufferedReader(new StringReader(message));

        // Any earlier body is discarded, but recipients set before the parse are kept and added
        // to.
        body = new StringWriter();
        
        try {
            String line;
            // Headers are read only from the top: the first line that is not one of them starts
            // the body, and every later line goes to the body as written. Matching is
            // case-sensitive, so a "to:" line starts the body.
            while ( (line = mr.readLine()) != null ) {
                // A To:, Cc: or Bcc: line with nothing after the colon matches no branch and is
                // written into the body. An empty From: or Subject: line is dropped.
                if (inBody) {
                    body.write(line + "\r\n");
                } else if (regex.match("m/^From:/m", line)) {
                    // This pattern takes everything after "From:" and its leading spaces, so a
                    // display name and angle brackets stay in the sender.
                    if ( regex.match("m/^From:\\s*(\\S+.*)$/m", line) ) {
                        setFrom(regex.group(1));
                    } else if (regex.match("m/^From:.*<([^>]+)>/m", line)) {
                        setFrom(regex.group(1));
                    }
                    
                } else if (regex.match("m/^Subject:/m", line)) {
                    if (regex.match("m/^Subject:\\s*(\\S+.*)$/m", line)) {
                       if (regex.groups() > 0) {
                           setSubject(regex.group(1));
                       }
                    }
                    
                // Parse the recipients, CC'd and BCC'd
                } else if ((regex.match("m/^To:/m", line)) && (regex.match("m/^To:\\s*(\\S+.*)$/m", line))) {
                    if (regex.groups() > 0 ) {
                        to = regex.group(1);   
                        if (to.length() != 0) {
                            StringTokenizer st = new StringTokenizer(to, ",");
                            while (st.hasMoreTokens()) {
                                addRecipient(st.nextToken());
                            }
                        }                 
                    }

                } else if ((regex.match("m/^Cc:/m", line)) && (regex.match("m/^Cc:\\s*(\\S+.*)$/m", line))) {
                    if (regex.groups() > 0 ) {
                        cc = regex.group(1);
                        if (cc.length() != 0) {
                            StringTokenizer st = new StringTokenizer(cc, ",");
                            while (st.hasMoreTokens()) {
                                addRecipient(st.nextToken(), Message.RecipientType.CC);
                            }  
                        }
                    }

                } else if ((regex.match("m/^Bcc:/m", line)) && (regex.match("m/^Bcc:\\s*(\\S+.*)$/m", line))) {
                    if (regex.groups() > 0 ) {
                        bcc = regex.group(1);    
                        if (bcc.length() != 0 ) {
                            StringTokenizer st = new StringTokenizer(bcc, ",");
                            while (st.hasMoreTokens()) {
                                addRecipient(st.nextToken(), Message.RecipientType.BCC);
                            }
                        } 
                    }
                } else {
                    // Lines are rejoined with CRLF, whatever line ending the input used.
                    inBody = true;
                    body.write(line + "\r\n");
                }            
            }
             
        } catch (IOException ioe) {
            log.error("Error parsing mail message", ioe);
            // Logged, then rethrown unchanged.
            throw (ioe);
        }
    }
}
