package com.soldetix.init.bean;

import com.soldetix.init.utils.HttpHelper;

/** The game's order; the server's order_id and callback (notify address) are set once it has taken the order. */
public class PurchaseBean {
    /** In yuan, such as "6" or "0.99". */
    private String amount = "";
    private String goodsId = "";
    private String goodsName = "";
    private String serverId = "";
    private String playerId = "";
    private String playerName = "";
    /** The game's own data, given back to its server with the payment. */
    private String extra = "";
    private String orderId = "";
    private String callback = "";

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getPlayerId() {
        return playerId;
    }

    public void setPlayerId(String playerId) {
        this.playerId = playerId;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String playerName) {
        this.playerName = playerName;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getCallback() {
        return callback;
    }

    public void setCallback(String callback) {
        this.callback = callback;
    }

    /** The order as query-string pairs, each led by '&', to follow the device data in a post. */
    @Override
    public String toString() {
        return "&amount=" + HttpHelper.encode(amount) + "&goods_id=" + HttpHelper.encode(goodsId)
                + "&goods_name=" + HttpHelper.encode(goodsName) + "&server_id=" + HttpHelper.encode(serverId)
                + "&player_id=" + HttpHelper.encode(playerId) + "&player_name=" + HttpHelper.encode(playerName)
                + "&extra=" + HttpHelper.encode(extra);
    }
}
