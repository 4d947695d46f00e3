/*
 * Pairs a status and a value as untyped Objects, so each caller must cast them to the types its
 * producer used.
 */
package net;

/**
 * A server call's status code together with the value it returned (null on failure).
 */
public final class ServerResponse {
    public final Object code;
    public final Object value;

    public ServerResponse(Object code, Object value) {
        this.code = code;
        this.value = value;
    }
}
