package com.synera.cards.client.models;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A cart (or a placed order) as the shop server returns it after a cart change, a reorder, an
 * order detail query or placing the order. status tells success; code and msg are the server's.
 */
public class CartUpdateResponse implements Serializable {
    public boolean status;
    public String msg;
    public int code;
    public String id;
    public String card_id;
    public String status_cart;
    public String status_name;
    public String status_remark;
    public float total_price;
    public String currency;
    public String noted;
    public long updated;
    public String payment_method;
    public ArrayList<PaymentMethod> paymentMethods;
    public String shipment_method;
    public ArrayList<ShipmentMethod> shipmentMethods;
    public String shipment_address;
    public Double shipment_fee;
    public String shipment_name;
    public String tracking_number;
    public String tracking_url;
    public CustomerDetail customerDetail;
    public ArrayList<Order> orders;
    public String authorize_uri;
    public String return_uri;
}
