/*
 * Terminal kind carried in CvCertificateInformation, with Unknown as its own constant.
 */
package de.lanvotia.epass.datatypes;

public enum TerminalType {
    InspectionSystem,
    AuthenticationTerminal,
    SignatureTerminal,
    Unknown
}
