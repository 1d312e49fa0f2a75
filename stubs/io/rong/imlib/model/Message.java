/*
 * Stand-in for the chat service's message, written for this project.
 * Here it is one text message: who wrote it, the conversation it belongs to (for a private chat
 * the other user's id; a message addressed to the connected user goes to the sender's
 * conversation) and its text. The chat connection hands it over with RongIM.receive(Message).
 */
package io.rong.imlib.model;

public class Message {
    private final String senderUserId;
    private final String targetId;
    private final String content;
    private final long sentTime;

    public Message(String senderUserId, String targetId, String content) {
        this.senderUserId = senderUserId;
        this.targetId = targetId;
        this.content = content;
        this.sentTime = System.currentTimeMillis();
    }

    public String getSenderUserId() {
        return senderUserId;
    }

    public String getTargetId() {
        return targetId;
    }

    /** the message text */
    public String getContent() {
        return content;
    }

    /** when the message was made, ms since the epoch */
    public long getSentTime() {
        return sentTime;
    }
}
