package com.zalsavan.identity;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Value;

/*
 * DID — Decentralized Identifier value object per W3C DID Core.
 * <p>
 * Immutable representation of a DID with format
 * {@code did:<method>:<method-specific-id>}. Supports
 * Web-Based Agent (WBA) and web DID schemes.
 */
@Value
public class DID {

    /**
     * Method is one or more lowercase letters or digits; the rest after the second colon is taken
     * as-is, colons included, so "did:wba:example.com:agent123" gives method "wba" and id
     * "example.com:agent123".
     */
    private static final Pattern DID_PATTERN =
            Pattern.compile("^did:([a-z0-9]+):(.+)$");

    String method;
    String methodSpecificId;
    String didString;

    /**
     * Parse a DID string into a DID value object.
     *
     * @param didString the full DID string (e.g. "did:wba:example.com:agent123")
     * @throws IllegalArgumentException if the string is not a valid DID
     */
    public DID(String didString) {
        if (didString == null || didString.isEmpty()) {
            throw new IllegalArgumentException("DID string must not be null or empty");
        }
        Matcher matcher = DID_PATTERN.matcher(didString);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Invalid DID format: " + didString);
        }
        this.method = matcher.group(1);
        this.methodSpecificId = matcher.group(2);
        this.didString = didString;
    }

    /**
     * Builds the string from parts; the method is held to the same character rule as parsing, but
     * the id is not checked beyond being non-empty.
     */
    public DID(String method, String methodSpecificId) {
        if (method == null || method.isEmpty()) {
            throw new IllegalArgumentException("DID method must not be null or empty");
        }
        if (methodSpecificId == null || methodSpecificId.isEmpty()) {
            throw new IllegalArgumentException("Method-specific ID must not be null or empty");
        }
        if (!method.matches("^[a-z0-9]+$")) {
            throw new IllegalArgumentException("DID method must be lowercase alphanumeric");
        }
        this.method = method;
        this.methodSpecificId = methodSpecificId;
        this.didString = "did:" + method + ":" + methodSpecificId;
    }

    /**
     * Parse a DID string into a DID value object.
     *
     * @param didString the full DID string (e.g. "did:wba:example.com:agent123")
     * @return parsed DID
     */
    public static DID parse(String didString) {
        return new DID(didString);
    }

    /**
     * Create a Web-Based Agent (WBA) DID.
     *
     * @param domain the domain hosting the agent
     * @param agentId the agent identifier
     * @return DID in format {@code did:wba:<domain>:<agentId>}
     */
    public static DID createWba(String domain, String agentId) {
        // A null domain or agentId is concatenated as the text "null" rather than rejected, since
        // the two-argument constructor only sees the joined id.
        return new DID("wba", domain + ":" + agentId);
    }

    /**
     * Create a web DID.
     *
     * @param domain the domain hosting the DID document
     * @return DID in format {@code did:web:<domain>}
     */
    public static DID createWeb(String domain) {
        return new DID("web", domain);
    }

    /**
     * Return this DID as a URI.
     *
     * @return URI representation
     */
    public URI toURI() {
        // URI.create throws IllegalArgumentException when the id holds characters not allowed in a
        // URI, such as spaces.
        return URI.create(didString);
    }

    /**
     * Check if this is a Web-Based Agent DID.
     */
    public boolean isWba() {
        // Matches the method exactly, so an uppercase method would not count, though the pattern
        // above already rules that out.
        return "wba".equals(method);
    }

    /**
     * Check if this is a web DID.
     */
    public boolean isWeb() {
        return "web".equals(method);
    }

    /**
     * Return the DID string representation.
     */
    public String asString() {
        return didString;
    }
}
