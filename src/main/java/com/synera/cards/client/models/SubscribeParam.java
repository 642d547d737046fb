package com.synera.cards.client.models;

/** The pending card subscription that waits for consent (ConsentViewmodel mode 2). */
public class SubscribeParam {
    public final String cardId;

    public SubscribeParam(String cardId) {
        this.cardId = cardId;
    }
}
