package com.synera.cards.client.models;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * A shop product (a credit product of a card) and, inside a cart, one line of the cart with the
 * number ordered in numorder. Paged lists of products are diffed with DIFF_CALLBACK.
 */
public class Order implements Serializable {

    public static final DiffUtil.ItemCallback<Order> DIFF_CALLBACK = new DiffUtil.ItemCallback<Order>() {
        @Override
        public boolean areItemsTheSame(@NonNull Order oldItem, @NonNull Order newItem) {
            return Objects.equals(oldItem.credit_product_id, newItem.credit_product_id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Order oldItem, @NonNull Order newItem) {
            return Objects.equals(oldItem.product_name, newItem.product_name)
                    && Objects.equals(oldItem.description, newItem.description)
                    && Objects.equals(oldItem.image, newItem.image)
                    && oldItem.product_price == newItem.product_price
                    && oldItem.product_price_beforediscount == newItem.product_price_beforediscount
                    && oldItem.canbuy == newItem.canbuy
                    && oldItem.hasTry == newItem.hasTry;
        }
    };

    public String credit_product_id;
    public String cardId;
    public String product_name;
    public String description;
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public String image;
    public String image_try;
    public String image_guide;
    public String image_logo;
    public float product_price;
    public float product_price_beforediscount;
    public boolean hasTry;
    public boolean canbuy;
    public ArrayList<String> images;
    public String detail;
    public String card_name;
    public String currency;
    public int numorder;

    public Order() {
    }

    public Order(String credit_product_id, String cardId, String product_name, String description,
                 String cdid, String credit_name, String credit_unit, String image, String image_try,
                 float product_price, float product_price_beforediscount, boolean hasTry,
                 String image_guide, String image_logo, boolean canbuy, ArrayList<String> images,
                 String detail, String card_name) {
        this.credit_product_id = credit_product_id;
        this.cardId = cardId;
        this.product_name = product_name;
        this.description = description;
        this.cdid = cdid;
        this.credit_name = credit_name;
        this.credit_unit = credit_unit;
        this.image = image;
        this.image_try = image_try;
        this.product_price = product_price;
        this.product_price_beforediscount = product_price_beforediscount;
        this.hasTry = hasTry;
        this.image_guide = image_guide;
        this.image_logo = image_logo;
        this.canbuy = canbuy;
        this.images = images;
        this.detail = detail;
        this.card_name = card_name;
    }
}
