package com.zenreza.license.hardware;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Immutable MAC address value object with normalization.
 * 
 * <p>MAC addresses are normalized to uppercase with dashes: XX-XX-XX-XX-XX-XX
 * 
 * <p>Accepts input in various formats:
 * <ul>
 *   <li>00:11:22:33:44:55 (colon-separated)</li>
 *   <li>00-11-22-33-44-55 (dash-separated)</li>
 *   <li>001122334455 (no separators)</li>
 *   <li>00.11.22.33.44.55 (dot-separated)</li>
 * </ul>
 */
public final class MacAddress {
    /**
     * Only uppercase passes. This is checked only in ofNormalized, while parse relies on normalize
     * producing the same shape.
     */
    private static final Pattern MAC_PATTERN = 
            Pattern.compile("^[0-9A-F]{2}(-[0-9A-F]{2}){5}$");
    
    private final String address;
    
    /**
     * Private, so every instance comes through parse or ofNormalized and always holds the
     * normalized form.
     */
    private MacAddress(String address) {
        this.address = address;
    }
    
    /**
     * Parses a MAC address string into a normalized MacAddress object.
     * 
     * @param mac the MAC address string in any supported format
     * @return a new MacAddress with normalized format (uppercase, dash-separated)
     * @throws IllegalArgumentException if the MAC address format is invalid
     */
    public static MacAddress parse(String mac) {
        if (mac == null || mac.isBlank()) {
            throw new IllegalArgumentException("MAC address cannot be null or empty");
        }
        
        String normalized = normalize(mac);
        return new MacAddress(normalized);
    }
    
    /**
     * Creates a MacAddress from a pre-normalized string.
     * 
     * @param normalizedMac a MAC address already in XX-XX-XX-XX-XX-XX format
     * @return a new MacAddress
     * @throws IllegalArgumentException if format is invalid
     */
    public static MacAddress ofNormalized(String normalizedMac) {
        if (!MAC_PATTERN.matcher(normalizedMac).matches()) {
            throw new IllegalArgumentException(
                    "Invalid normalized MAC format: " + normalizedMac);
        }
        return new MacAddress(normalizedMac);
    }
    
    /**
     * Normalizes a MAC address string to XX-XX-XX-XX-XX-XX format.
     * 
     * @param mac the MAC address in any supported format
     * @return normalized MAC string
     * @throws IllegalArgumentException if the format is invalid
     */
    public static String normalize(String mac) {
        // Separators are stripped wherever they appear, so mixed or irregular placement such as
        // 0011:2233:4455 also normalizes.
        if (mac == null || mac.isBlank()) {
            throw new IllegalArgumentException("MAC address cannot be null or empty");
        }
        
        // Remove all separators: colons, dashes, dots
        String clean = mac.replaceAll("[:\\-\\.]", "").toUpperCase();
        
        // Should be exactly 12 hex characters
        if (clean.length() != 12) {
            // Each octet must have two digits. 0:1:2:3:4:5 shrinks to 6 characters and fails here.
            throw new IllegalArgumentException(
                    "Invalid MAC address length: " + mac);
        }
        
        // Case was already folded above, so lowercase hex passes.
        if (!clean.matches("[0-9A-F]+")) {
            throw new IllegalArgumentException(
                    "Invalid MAC address characters: " + mac);
        }
        
        // Format as XX-XX-XX-XX-XX-XX
        return String.format("%s-%s-%s-%s-%s-%s",
                clean.substring(0, 2),
                clean.substring(2, 4),
                clean.substring(4, 6),
                clean.substring(6, 8),
                clean.substring(8, 10),
                clean.substring(10, 12));
    }
    
    /**
     * Checks if a string is a valid MAC address format.
     * 
     * @param mac the string to check
     * @return true if valid, false otherwise
     */
    public static boolean isValid(String mac) {
        if (mac == null || mac.isBlank()) {
            return false;
        }
        try {
            // The result is discarded. Only whether normalize throws matters.
            normalize(mac);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
    
    /**
     * Returns the normalized MAC address string (XX-XX-XX-XX-XX-XX format).
     */
    public String getAddress() {
        return address;
    }
    
    /**
     * Checks if this is likely a virtual/locally-administered MAC.
     */
    public boolean isVirtual() {
        // Check the second nibble of the first octet directly
        char secondChar = address.charAt(1);
        // Bit 1 of the first octet set (locally administered) with bit 0 clear (unicast)
        return secondChar == '2' || secondChar == '6' ||
               secondChar == 'A' || secondChar == 'E';
    }
    
    /**
     * Checks if this is a multicast MAC address.
     */
    public boolean isMulticast() {
        // First octet bit 0 indicates multicast
        int firstOctet = Integer.parseInt(address.substring(0, 2), 16);
        // For example, 01-00-5E-00-00-01 and 33-33-00-00-00-01 both have odd first octets, so both
        // are multicast.
        return (firstOctet & 0x01) != 0;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MacAddress that = (MacAddress) o;
        // Equality is on normalized text, so 00:11:22:33:44:55 and 001122334455, once parsed, are
        // equal.
        return address.equals(that.address);
    }
    
    @Override
    public int hashCode() {
        // Hashes the same field equals compares, keeping both consistent in hash-based
        // collections.
        return Objects.hash(address);
    }
    
    @Override
    public String toString() {
        return address;
    }
}
