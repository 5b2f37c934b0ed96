package com.belvenix.mail;

import com.belvenix.log.Logger;
import com.belvenix.util.DataTools;
import com.belvenix.velocity.Velocity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.mail.Message;

/**

A class build a mail with content generated from a template and map.
When send() is invoked the mail object will be built using templates and
then sent.  This class supports:


<li>Sending templated mail
<li>Sending system mail
<li>Loading default template values from a config object
<li>Multi-part templates -- the list of templates at this point are used to
build a mail message that consists of multiple templates.
<li>Combination of a map and template used to override default values in a config object.

*/
 
public class TemplatedMailMessage extends MailMessage {

    /**
     * Null means no config subtree is merged into the template values and there is no
     * [configRoot].template fallback.
     */
    String configRoot = null;
    private static Logger log = new Logger(TemplatedMailMessage.class.getName());

    // New Bean-style properties
    private Map contextMap;        
    private String messageTemplate;           
    private String templateFile;              
    private boolean parseMessage = true;      
    private boolean mergeVariables = true;    
        
    public void setContextMap(Map value) { contextMap = value; }
    public Map getContextMap() { return contextMap; }
    public void setMessageTemplate(String value) { messageTemplate = value; }
    public String getMessageTemplate() { return messageTemplate; }
    public void setTemplateFile(String value) { templateFile = value; }
    public String getTemplateFile() { return templateFile; }
    public void setParseMessage(boolean value) { parseMessage = value; }
    public boolean getParseMessage() { return parseMessage; }
    public void setMergeVariables(boolean value) { mergeVariables = value; }
    public boolean getMergeVariables() { return mergeVariables; }
    
    public TemplatedMailMessage() {
        // The cast selects the String constructor.
        this((String)null);
    }
    
    /**
     *  Creates a TemplatedMailMessage
     *  @param configRoot the config root for this type of mail
     */
        
    public TemplatedMailMessage(String configRoot) {
        super();
        this.configRoot = configRoot;
    }
    
    // Adds single recipient, doesn't replace.
    public void addRecipient(String recipient) {
        addRecipient(recipient, Message.RecipientType.TO);
    }

    // Adds single recipient, doesn't replace.
    public void setRecipient(String recipient) {
        addRecipient(recipient);
    }

    // Adds TO-list recipients, doesn't replace.
    public void addRecipients(List recipients) {
        addRecipients(recipients, Message.RecipientType.TO);
    }

    /**
     *  Builds the message from the bean properties (messageTemplate or templateFile with
     *  contextMap), unless one of the other buildMessage forms has built it already.
     */

    public void buildMessage() throws Exception {
        if (message == null) super.buildMessage();
    }

    /**
     *  Does nothing.
     *  @param userTemplateMap a map with populated values
     */
    
    public void buildMessage(Map userTemplateMap) throws Exception {
    }


    /**
     *  Builds a MIME Message based on the globals and a single template file and a
     *  map containing the needed properties.  configRoot should be formed by populating the classes
     *  fields using the constructor.
     *  <P>
     *  The actual template is found in [mail.templateRoot]/[template].  If template
     *  is null, the template name is taken from the config property [configRoot].template.
     *  <p>
     *  Values from the config subtree at configRoot are merged into the templateMap.
     *  @param templateMap a map with populated values used to fill the template
     *  @param template the template to use
     *  @exception SenderNotSetException
     *  @exception RecipientNotSetException
     *  @exception SubjectNotSetException
     */
    
    public void buildMessage(Map templateMap, String template) throws Exception {
        if (configRoot != null) {
            log.debug("Using prefix: " + configRoot);
            Map configTemplateMap = config.getSubtree(configRoot);
            templateMap = DataTools.orderedMapUnion(templateMap, configTemplateMap);
        }        
        if (log == null) {
            System.out.println("log is null");
        } else {
            log.debug("Template map", templateMap);            
        }
        
        // If mail.templateRoot is unset, no template is read. The build still runs, so sender,
        // recipients and subject must then come from setters or the bean properties.
        String templateRoot = config.getPath("mail.templateRoot");
        if (templateRoot != null) {
            // The path is root + "/" + name. With root "/mail" and template "welcome.vm", this
            // gives "/mail/welcome.vm". With neither a template nor a configRoot, the path is just
            // "/mail/".
            String templateFile = templateRoot + "/";
            if (template != null) {
                templateFile = templateFile + template;
            } else if (configRoot != null) {
                templateFile = templateFile + config.getPath(configRoot + ".template");
            }
            log.info("Template filename", templateFile);
            String mess = mergeTemplate(templateFile, templateMap);
            // parse replaces the body but adds to the recipients, so recipients set before the
            // build are kept.
            super.parse(mess);
        } else {
            log.warn("Template filename not found - mail.templateRoot not set");
        }
        // This calls the MailMessage build directly. send() then finds the message built and does
        // not build it again.
        super.buildMessage();

    }

    /**
     *  Builds a MIME Message based on a list of templates, requiring a single 
     *  map of properties.  configRoot should be formed by populating the classes
     *  fields using the constructor.
     *  <p>
     *  This form of the method appends all of the templates together in the order
     *  that they were passed in, and uses the same data to fill each template
     *  with the map passed in.  
     *  <P>
     *  Each template is found in [mail.templateRoot]/[template].
     *  <p>
     *  A multi-part template will cause any previous settings to be overridden
     *  according to the order of the values in the templates.  In addition, there
     *  is only one map to define values -- it is possible to override this by
     *  setting the values using setFrom(), setSubject(), and so on.  
     *
     *  @param templateMap a map with populated values used to fill the templates
     *  @param templates list of pathnames of templates
     *  @exception SenderNotSetException
     *  @exception RecipientNotSetException
     *  @exception SubjectNotSetException
     */
    
    public void buildMessage(Map templateMap, List templates) throws Exception {
        if (configRoot != null) {
            log.debug("Using prefix: " + configRoot);
            Map configTemplateMap = config.getSubtree(configRoot);
            templateMap = DataTools.orderedMapUnion(templateMap, configTemplateMap);
        }      
        log.debug("Template map", templateMap);            
        String templateDir = config.getPath("mail.templateRoot") + "/";
        StringBuffer contents =  new StringBuffer();
        Iterator e = templates.iterator();
        while (e.hasNext()) {
            String templateFile = templateDir + (String)(e.next());
            log.debug("Template filename", templateFile);
            // A template output that does not end in a newline gets one, so its last line stays
            // apart from the next template's first line. parse reads headers only from the top of
            // the joined text: there, later From: or Subject: lines replace earlier ones, while
            // recipients accumulate.
            String merged = mergeTemplate(templateFile, templateMap);
            contents.append(merged);
            if (!merged.endsWith("\n")) contents.append("\n");
        }
        log.info("Message assembled from templates:" + templates);
        super.parse(contents.toString());
        super.buildMessage();
    }

    /**
     *  Builds a MIME Message based on a list of templates, each paired
     *  with a Map for field replacement.  Does not make any assumptions about the structure
     *  of the templates.  For a default set of values, use configRoot.  These values
     *  are overridden by the individual templateMap in the list.
     *  <p>
     *  It is assumed that each of the maps/templates builds a valid RFC822
     *  compliant email message -- each of the templates is used to build a
     *  content body.  A multi-part template will cause any previous settings to
     *  be overridden according to the order of the values in the templates.
     *  @param templateMaps List of Maps of values to use to insert into the templates
     *  @param templates a list of pathnames to build up the body of the email message
     *  @exception SenderNotSetException
     *  @exception RecipientNotSetException
     *  @exception SubjectNotSetException
     */

    public void buildMessage(List templateMaps, List templates) throws Exception {
        // The counts are checked before any template is read. Maps and templates are paired by
        // position.
        if (templateMaps.size() != templates.size() ) {
            throw new IOException("Number of template maps does not match number of template files");
        }
        String templateDir = config.getPath("mail.templateRoot") + "/";
        StringBuffer contents =  new StringBuffer();
        Map configTemplateMap = null;
       
        if (configRoot != null) {
            log.debug("Using prefix: " + configRoot);
            configTemplateMap = config.getSubtree(configRoot);
        }        
        Iterator mapEnum = templateMaps.iterator();
        Iterator fileEnum = templates.iterator();
        
        Map templateMap;
        while (mapEnum.hasNext()) { 
            templateMap = (Map)(mapEnum.next());
            // Each map is combined with the same config subtree separately.
            templateMap = DataTools.orderedMapUnion(templateMap, configTemplateMap);
            log.debug("Template map", templateMap);
            String templateFile = templateDir + (String) fileEnum.next();
            log.debug("Template filename", templateFile);
            String merged = mergeTemplate(templateFile, templateMap);
            contents.append(merged);
            if (!merged.endsWith("\n")) contents.append("\n");
        }
        log.info("Message assembled from templates:" + templates);
        super.parse(contents.toString());
        super.buildMessage();
    }

    /**
     * Runs inside MailMessage.buildMessage, after any template text from the buildMessage forms
     * has been parsed.
     */
    void processMessageText() throws Exception {
        if (contextMap == null) contextMap = new HashMap();
        
        if (messageTemplate != null && templateFile != null) {
            log.warn("Both messageTemplate and templateFile are set, ignoring " +
                     "templateFile");
        }
        // messageTemplate takes precedence over templateFile. Whichever is used replaces the body,
        // parsed again for headers unless parseMessage is off.
        if (messageTemplate != null) {
            if (parseMessage) parse(mergeTemplateString(messageTemplate, contextMap));
            else setBody(mergeTemplateString(messageTemplate, contextMap));
        } else if (templateFile != null) {
            // The file name is passed as given, without the mail.templateRoot prefix that the
            // buildMessage forms add.
            if (parseMessage) parse(mergeTemplate(templateFile, contextMap));
            else setBody(mergeTemplate(templateFile, contextMap));
        } else if (body == null) {
            // An empty body keeps send() from calling toString on a null body.
            setBody("");
        }
        if (contextMap == null || !mergeVariables) return;
        
        // Unless mergeVariables is off, sender, replyTo and subject are treated as Velocity
        // templates, so values given through setters may refer to contextMap entries.
        if (sender != null) sender = Velocity.evaluateAsString(sender, contextMap);
        if (replyTo != null) replyTo = Velocity.evaluateAsString(replyTo, contextMap);
        if (subject != null) subject = Velocity.evaluateAsString(subject, contextMap);

        // copy recipients map and velocity-evaluate the keys
        // Note: we DON'T allow passing multiple addresses in a single recipient string,
        // use addRecipients for that!
        Map temp = new HashMap();
        // Each key is evaluated as one address. If two keys evaluate to the same address, only one
        // entry survives, and HashMap order decides which type it keeps.
        for (Iterator i = recipients.keySet().iterator(); i.hasNext();) {
            String key = (String)i.next();
            String newKey = Velocity.evaluateAsString(key, contextMap);
            temp.put(newKey, recipients.get(key));
        }
        // The map is replaced, so only the evaluated form of each address remains.
        recipients = temp;   
    }    
    
    /** 
     * Sends a templated mail immediately.  Errors are logged, not thrown.
     * <P>
     * @param templateMap the template property values
     * @param template the template to use
     */
    public static void send(Map templateMap, String template) {
       // Exceptions from building or sending are logged and not thrown.
       send(null, templateMap, template);
    }
    
    /** Send an email immediately.  Errors are logged, not thrown.
     *  @param configRoot the config root for this type of mail
     * @param templateMap the template property values
     * @param template the template pathname
     */
    public static void send(String configRoot, Map templateMap, String template) {  
        
        try {
            TemplatedMailMessage msg = new TemplatedMailMessage(configRoot);
            msg.buildMessage(templateMap, template);
            msg.send();
        } catch (Exception e) { 
            log.error("Unable to send templated mail " + template + " with templateMap" + templateMap.toString(), e);
        }   
    }
    
    /** Sends the email message -- the body of the message consists of the contents of
     * of a series of pre-defined templates to be filled in by the templateMap.
     * @param templateMap the template property values
     * @param templates a list of template pathnames
     */
    public static void send(Map templateMap, List templates) {
        send(null, templateMap, templates);
    }
    
    /** Sends the email message -- the body of the message consists of the contents of
     * of a series of pre-defined templates to be filled in by the templateMap.
     * @param configRoot the config root for this type of mail
     * @param templateMap the template property values
     * @param templates a list of template pathnames
     */
    public static void send(String configRoot, Map templateMap, List templates) {
        
        try {
            TemplatedMailMessage msg = new TemplatedMailMessage(configRoot);
            msg.buildMessage(templateMap, templates);
            msg.send();
        } catch (Exception ioe) {
            log.error("Unable to send templated mail " + templates.toString() + 
                    " with templateMap" + templateMap.toString(), ioe);
        }   
    }
    
    /** Send an email message with a series of maps and templates -- the body of the email
     * is built up from each of the map/template combinations.
     * @param templateMaps List
     * @param templates List
     */
    public static void send(List templateMaps, List templates) {
        send(null, templateMaps, templates);
    }
    
    /** Send an email message with a series of maps and templates -- the body of the email
     * is built up from each of the map/template combinations.
     * @param configRoot the config root for this type of mail
     * @param templateMaps List
     * @param templates List
     */
    public static void send(String configRoot, List templateMaps, List templates) {
        
        try {
            TemplatedMailMessage msg = new TemplatedMailMessage(configRoot);
            msg.buildMessage(templateMaps, templates);
            msg.send();
        } catch (Exception ioe) {
            log.error("Unable to send templated mail " + templates.toString() + 
                    " with templateMap" + templateMaps.toString(), ioe);
        }   
    }
    
    public static void sendSystemMail(Map templateMap, String template) {
        sendSystemMail(null, templateMap, template);
    }
    
    /**
     *  Send an email message -- the body can only consist of a single template and
     *  the map supplied, the message is built up as for buildMessage(templateMap, template),
     *  with the exception that the template values are filled in from the system defaults.
     *  @param configRoot the config root for this type of mail
     *  @param map templateMap
     *  @param template the template pathnane
     */
    public static void sendSystemMail(String configRoot, Map templateMap, String template) {
        
        // These keys are overwritten in the caller's map, which stays changed even if sending
        // fails. A null map throws here, outside the try in send.
        templateMap.put("from", config.getString("mail.systemFromAddress"));
        templateMap.put("helpdeskAddress", config.getString("mail.helpdeskAddress"));
        templateMap.put("URLPrefix", config.getString("mail.URLPrefix"));
        // mail.params entries only fill keys that the map does not already have.
        DataTools.putAllNotPresent(templateMap, config.getSubtree("mail.params"));
        send(configRoot, templateMap, template);
    }
    
    public static void sendSystemMail(Map templateMap, List templates) {
        sendSystemMail(null, templateMap, templates);
    }
    
    /**
     *  Send an email message -- the body can consist of a series of templates per 
 	*  buildMessage(templateMap, templates), with the exception that the values are 
	*  filled in from the system defaults.
     *  @param configRoot the config root for this type of mail
     *  @param templateMap
     *  @param templates a list of pathnames
     */
    public static void sendSystemMail(String configRoot, Map templateMap, List templates) {
        
        templateMap.put("from", config.getString("mail.systemFromAddress"));
        templateMap.put("helpdeskAddress", config.getString("mail.helpdeskAddress"));
        templateMap.put("URLPrefix", config.getString("mail.URLPrefix"));
        DataTools.putAllNotPresent(templateMap, config.getSubtree("mail.params"));
        send(configRoot, templateMap, templates);
    }    
    
    public static void sendSystemMail(List templateMaps, List templates) {
        sendSystemMail(null, templateMaps, templates);
    }
    
    /** 
     *  Send an email message -- the body consists of each of the templates filled out by the 
	*  corresponding member in the list of Maps.  The system from address, helpdesk
	*  address and URL prefix are put into each of the Maps.
	*  @param configRoot the config root for this type of mail
	*  @param templateMaps List
 	*  @param templates List
     */
    public static void sendSystemMail(String configRoot, List templateMaps, List templates) {
        
        // Overrides template map values with system ones
        Iterator e = templateMaps.iterator();
        Map map;
        while (e.hasNext()) {
            // Each map in the list gets the same system values, replacing any values the caller
            // set for these keys.
            map = (Map)e.next();
            map.put("from", config.getString("mail.systemFromAddress"));
            map.put("helpdeskAddress", config.getString("mail.helpdeskAddress"));
            map.put("URLPrefix", config.getString("mail.URLPrefix"));
        }
        send(configRoot, templateMaps, templates);
    }
    
    public static String mergeTemplate(String templateFile, Map contextMap) throws Exception {
        return Velocity.evaluateTemplateFileAsString(templateFile, contextMap);
    }

    public static String mergeTemplateString(String template, Map contextMap) throws Exception {
        return Velocity.evaluateAsString(template, contextMap);
    }
    
}
