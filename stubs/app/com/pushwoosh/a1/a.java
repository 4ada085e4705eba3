/*
 * Stand-in for the push SDK's key-value store type that com.pushwoosh.z0.a restores from. No
 * registry serves the SDK in a version that has it; nothing here calls any of its members.
 */
package com.pushwoosh.a1;

public interface a {
}
