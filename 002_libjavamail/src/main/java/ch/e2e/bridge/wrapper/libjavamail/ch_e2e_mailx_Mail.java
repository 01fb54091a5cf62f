package ch.e2e.bridge.wrapper.libjavamail;

import ch.e2e.bridge.server.CyclicDependencyException;
import ch.e2e.bridge.server.Wrapper;
import ch.e2e.bridge.server.dataitem.ArrayItem;
import ch.e2e.bridge.server.dataitem.RecordItem;
import ch.e2e.bridge.server.session.Session;
import ch.e2e.mailx.Mail;

import java.util.List;

/**
 * Mail Wrapper between Java Mail client plugin end external client.
 */
public class ch_e2e_mailx_Mail extends Wrapper {

    /**
     * Passed to CyclicDependencyException so the error names Mail.
     */
    private Class originalClass = Mail.class;
    /**
     * True only while fill runs. A second fill of this wrapper before the first returns throws.
     */
    private boolean fill = false;

    /* Cached list values of the array items. */
    private List toRecipients;
    /**
     * Each cache mirrors one array slot: to 1, cc 2, bcc 3, attachments 5. Setters update the
     * cache and the slot; getters read the slot only while the cache is null.
     */
    private List ccRecipients;
    private List bccRecipients;
    private List attachments;

    public ch_e2e_mailx_Mail(Session session) {
        super(session);
    }

    public ch_e2e_mailx_Mail(RecordItem recordItem, Session session) {
        super(recordItem, session);
    }

    /**
     * Creates the Mail object is necessary.
     * This object will be fill afterwords with values from the wrapper.
     */
    public Object createObject() {
        return new Mail();
    }

    /**
     * Initializes the wrapper with the values of the object.
     * After this an RecordItem is available which may be used to send data to the client.
     */
    @Override
    public void fill(Object object) {
        // A null mail writes nothing and skips the cycle check.
        if (object == null) return;

        //Testing if object fill already started.
        if (fill) throw new CyclicDependencyException(originalClass);
        fill = true;

        //Handle value (if extends)
        super.fill(object);

        Mail attrClass = (Mail) object;

        // Fills all fields in the wrapper record item
        //From field
        setSender(attrClass.getSender());

        //Recipients
        setToRecipients(attrClass.getToRecipients());
        // Each recipient list goes into its own array slot, so to, cc and bcc never mix.
        setCcRecipients(attrClass.getCcRecipients());
        setBccRecipients(attrClass.getBccRecipients());

        //Subject field
        setSubject(attrClass.getSubject());

        //Attachments
        setAttachments(attrClass.getAttachments());

        //Plain text content
        setPlainTextContent(attrClass.getPlainTextContent());

        //HTML text content
        setHtmlTextContent(attrClass.getHtmlTextContent());

        // If record item data is needed, the record item is available by calling : getRecordItem().
        // Probably some fields are already filled by SuperWrapper (e.g. object reference hash).

        //end of fill
        fill = false;
    }

    /**
     * fillAttributes will fill an Mail object with content from a record item (contains
     * e.g. data from ipc client).
     *
     * @param object must be an instance of Mail.
     */
    @Override
    public void fillAttributes(Object object) {
        //Own fields (wrapper->object)
        super.fillAttributes(object);

        // The base part is already applied before this cast, so a wrong type fails after part of
        // the object is set.
        Mail attrClass = (Mail) object;
        // Fills all fields in mail object
        attrClass.setSender(getSender());

        //Recipients
        attrClass.setToRecipients(getToRecipients());
        attrClass.setCcRecipients(getCcRecipients());
        attrClass.setBccRecipients(getBccRecipients());

        //Subject filed
        attrClass.setSubject(getSubject());

        //Attachments
        attrClass.setAttachments(getAttachments());

        //Plain text content
        attrClass.setPlainTextContent(getPlainTextContent());

        //HTML text content
        attrClass.setHtmlTextContent(getHtmlTextContent());
    }

    /**
     * For deserialization a wrapper can find the correct wrapper class by its name.
     */
    public String getFullQualifiedModelName() {
        // Lookup key for deserialization: the fixed prefix plus the wrapped class name.
        return "urn:ch.e2e.mail.MailClient.ch.e2e.mailx.Mail";
    }

    //Record item getters and setters
    private String getSender() {
        // Slot layout: 0 sender, 1 to, 2 cc, 3 bcc, 4 subject, 5 attachments, 6 plain text, 7 HTML
        // text.
        return getRecordItem().getStringItem(0) == null ?
                null : getRecordItem().getStringItem(0).getValueAsString();
    }

    private void setSender(String sender) {
        setValue(0, sender);
    }

    private List getToRecipients() {
        // Once a list is cached, later changes to slot 1 are not seen here. An absent slot leaves
        // the cache null, so the slot is checked again on the next call.
        if (toRecipients == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(1);
            toRecipients = arrayItem == null ?
                    null : (List) arrayItem.fillArrayClassWithString(List.class);
        }
        return toRecipients;
    }

    private void setToRecipients(List toRecipients) {
        this.toRecipients = toRecipients;
        // Slot 1 is created even when the list is null, so after fill the slot always exists.
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(1);
        arrayItem.setValues(toRecipients);
    }

    private List getCcRecipients() {
        if (ccRecipients == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(2);
            ccRecipients = arrayItem == null ?
                    null : (List) arrayItem.fillArrayClassWithString(List.class);
        }
        return ccRecipients;
    }

    private void setCcRecipients(List ccRecipients) {
        this.ccRecipients = ccRecipients;
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(2);
        arrayItem.setValues(ccRecipients);
    }

    private List getBccRecipients() {
        if (bccRecipients == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(3);
            bccRecipients = arrayItem == null ?
                    null : (List) arrayItem.fillArrayClassWithString(List.class);
        }
        return bccRecipients;
    }

    private void setBccRecipients(List bccRecipients) {
        this.bccRecipients = bccRecipients;
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(3);
        arrayItem.setValues(bccRecipients);
    }

    private String getSubject() {
        return getRecordItem().getStringItem(4) == null ?
                null : getRecordItem().getStringItem(4).getValueAsString();
    }

    private void setSubject(String subject) {
        setValue(4, subject);
    }

    private List getAttachments() {
        if (attachments == null) {
            ArrayItem arrayItem = getRecordItem().getArrayItem(5);
            // Elements are converted through the Attachment wrapper, so each entry becomes an
            // Attachment object, not raw record data.
            attachments = arrayItem == null ?
                    null : (List) arrayItem.fillArrayClass(List.class, ch_e2e_mailx_Attachment.class);
        }
        return attachments;
    }

    private void setAttachments(List attachments) {
        this.attachments = attachments;
        ArrayItem arrayItem = getRecordItem().getArrayItemCreateIfNotExists(5);
        // Each element is written through the Attachment wrapper into the array at slot 5; that
        // wrapper's cycle guard applies per element.
        arrayItem.setValues(attachments, ch_e2e_mailx_Attachment.class);
    }

    private String getPlainTextContent() {
        return getRecordItem().getStringItem(6) == null ?
                null : getRecordItem().getStringItem(6).getValueAsString();
    }

    private void setPlainTextContent(String textContent) {
        setValue(6, textContent);
    }

    private String getHtmlTextContent() {
        return getRecordItem().getStringItem(7) == null ?
                null : getRecordItem().getStringItem(7).getValueAsString();
    }

    private void setHtmlTextContent(String textContent) {
        setValue(7, textContent);
    }

}
