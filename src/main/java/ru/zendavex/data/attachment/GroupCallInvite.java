/*
 * Holds a group call invitation: call id, access hash, link, title and text. All are fixed in the
 * constructor and read through getters, and getUrl returns the stored link as given.
 */
package ru.zendavex.data.attachment;

public class GroupCallInvite extends Attachment {

    /**
     * Id and hash are only stored and returned here; no method of this class uses them.
     */
    private long callId;
    private long accessHash;
    private String url;
    private String title;
    private String text;

    public GroupCallInvite(long callId, long accessHash, String url, String title, String text) {
        super("gcinvite");
        this.callId = callId;
        this.accessHash = accessHash;
        this.url = url;
        this.title = title;
        this.text = text;
    }

    @Override
    public String getUrl() {
        return url;
    }

    public long getCallId() {
        return callId;
    }

    public long getAccessHash() {
        return accessHash;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
