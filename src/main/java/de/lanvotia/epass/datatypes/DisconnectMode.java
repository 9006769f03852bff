/*
 * Options for the card's state when a connection is closed: left as is, reset, unpowered or
 * ejected.
 */
package de.lanvotia.epass.datatypes;

public enum DisconnectMode {
    LeaveCard,
    ResetCard,
    UnpowerCard,
    EjectCard
}
