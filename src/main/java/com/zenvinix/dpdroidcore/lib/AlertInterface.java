package com.zenvinix.dpdroidcore.lib;

/**
 * Told when the user closes an alert shown by Useful.OkayAlert.
 */
public interface AlertInterface {
    void DialogDismissed(String sValueToParse);
}
