/*
 * Three-state outcome of a check; FileAuthenticationResults.isAllValid treats NotChecked the same
 * as Invalid.
 */
package de.lanvotia.epass.datatypes;

public enum AuthenticationResult {
    Valid,
    Invalid,
    NotChecked
}
