/*
 * Three-level rating that location reports pair with a position or send alone.
 */
package com.cytetix.location;

public enum LocationQuality
{
    Failed,
    Medium,
    High
}
