/*
 * Holds the purchase the game fills in through setters before paying. Nothing here checks or
 * converts values, so each string field stays null and ratio stays 0 until it is set.
 */
package com.cs.master.entity.pay;

/** The game's purchase: its own order id, the product, the amount in yuan and the coin ratio. */
public class CSMasterCpPayInfo {
    private String cpOrderId;
    private String productName;
    /**
     * Kept as text, so the exact decimal form the game wrote, such as "0.99", is kept until
     * something parses it.
     */
    private String amount;
    /**
     * A plain int with no check, so 0 or a negative ratio is stored as given.
     */
    private int ratio;
    private String extra;

    public String getCpOrderId() {
        return cpOrderId;
    }

    public void setCpOrderId(String cpOrderId) {
        this.cpOrderId = cpOrderId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public int getRatio() {
        return ratio;
    }

    public void setRatio(int ratio) {
        this.ratio = ratio;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
