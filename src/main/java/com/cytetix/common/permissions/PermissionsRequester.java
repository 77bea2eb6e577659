/*
 * Contract for asking the implementer to obtain the given runtime permissions.
 */
package com.cytetix.common.permissions;

public interface PermissionsRequester {
    void requestPermissions(final String... permissions);
}
