package com.synera.cards.client.models;

/** The pending ticket subscription that waits for consent (ConsentViewmodel mode 3). */
public class SubscribeTicket {
    public final String cardId;
    public final String serial;

    public SubscribeTicket(String cardId, String serial) {
        this.cardId = cardId;
        this.serial = serial;
    }
}
