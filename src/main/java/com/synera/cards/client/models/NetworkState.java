package com.synera.cards.client.models;

/** State of a paged load: running, done or failed with a message. */
public class NetworkState {
    public final Status status;
    public final String msg;

    public NetworkState(Status status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return status + (msg != null ? ": " + msg : "");
    }
}
