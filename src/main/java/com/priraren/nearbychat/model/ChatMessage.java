/*
 * Immutable value read by ChatMessageAdapter, whose alignment and colour depend only on own, never
 * on the text.
 */
package com.priraren.nearbychat.model;

/**
 * One chat line: own is true for a message this device sent, false for a received one.
 */
public class ChatMessage {
    private final boolean own;
    private final String text;

    public ChatMessage(boolean own, String text) {
        this.own = own;
        this.text = text;
    }

    public boolean isOwn() {
        return own;
    }

    public String getText() {
        return text;
    }
}
