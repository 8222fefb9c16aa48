/*
 * Immutable value bound by RecipientAdapter: getName fills the row title and getValue fills the
 * row value, which is the endpoint id.
 */
package com.priraren.nearbychat.model;

/**
 * A nearby endpoint shown in the recipient list: its advertised name and its endpoint id.
 */
public class Recipient {
    private final String name;
    private final String endpointId;

    public Recipient(String name, String endpointId) {
        this.name = name;
        this.endpointId = endpointId;
    }

    public String getName() {
        return name;
    }

    /**
     * The endpoint id, used to connect to this recipient.
     */
    public String getValue() {
        return endpointId;
    }
}
