package com.synera.cards.client.models;

/**
 * One card of the card store, as /v2_get_online_cards lists it (CardApi.getOnlineCards).
 */
public class OnlineCard {
    public String id;
    public String name;
    public String description;
    public String iconurl;
    public int price;
    /** Position across the loaded pages. */
    public int order;
    public boolean isFull;
    public boolean isSubscribed;
    public boolean selfSubscribe;
    /** 1 new, 2 hot, 3 unverified, 0 normal. */
    public int onlineStatus;
    /** 2 subscribed, 1 pending, 0 not subscribed. */
    public int subscribeStatus;
    /** Expiry time of the subscription in seconds since the epoch; 0 when none. */
    public long expireStatus;
}
