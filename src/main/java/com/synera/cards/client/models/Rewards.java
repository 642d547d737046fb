package com.synera.cards.client.models;

/**
 * A reward of a card's point programme, as CardApi.getRewards reads it from /v2_get_rewards.
 * use_point is the signed point amount (negative for a cost); start_date and expire_date are epoch
 * seconds, 0 or less meaning unset.
 */
public class Rewards {
    public String reward_id;
    public String card_id;
    public String card_name;
    public String name;
    public String display_amount;
    public int use_point;
    public String image_path;
    public int priority;
    public String remark;
    public long start_date;
    public long expire_date;
}
