package com.zenvinix.dpdroidcore.lib;

/**
 * Which disclosure a BrowserFragment shows; its ordinal travels in the "DisclosureType" argument.
 */
public enum DisclosureType {
    DISCLOSURETYPE_None,
    DISCLOSURETYPE_TOS,
    DISCLOSURETYPE_RDC
}
