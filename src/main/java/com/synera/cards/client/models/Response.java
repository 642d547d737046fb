package com.synera.cards.client.models;

/**
 * Result of a list call to the shop server: status and msg of the reply, the parsed rows in data
 * and, for paged lists, the total number of rows in size.
 */
public class Response<T> {
    public boolean status;
    public String msg;
    public T data;
    public int size;
}
