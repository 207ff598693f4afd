package com.zenvinix.dpdroidcore.lib;

import java.math.BigDecimal;

/**
 * A member's account as DPXmlHandler.getAccounts reads it from the server.
 */
public class Account {
    public String accountId;
    public String accountType;
    public String description;
    public BigDecimal balance;
    /** Whether the account takes transfers (and deposits) in. */
    public boolean transferTo;

    public boolean isShare() {
        return "Share".equalsIgnoreCase(accountType);
    }

    /** The label the account picker shows. */
    @Override
    public String toString() {
        return description + " " + Useful.formatCurrency(balance);
    }
}
