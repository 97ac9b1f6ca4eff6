/*
 * Ties each storage entry to a string key from getValue; SERVER_LOCKED's key is shorter than its
 * name.
 */
package com.beldara.launcher.domain.enums;

public enum StorageElements {
    SERVER_MULTI("server_multi"),
    SERVER_NAME("server_name"),
    SERVER_LOCKED("server_lock");

    private final String value;

    StorageElements(final String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
