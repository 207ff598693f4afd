package com.zenvinix.dpdroidcore.lib;

import java.math.BigDecimal;

/**
 * One posted transaction as DPXmlHandler.getTransByDate reads it from the server.
 */
public class Transaction {
    public String txnType;
    /** Who posted it; "OLA" marks a mobile check deposit. */
    public String cuUser;
    public String memo;
    public BigDecimal amount;

    public String description() {
        return txnType + " " + Useful.formatCurrency(amount) + " " + memo;
    }
}
