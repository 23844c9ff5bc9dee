/*
 * Declares a public final class with no members.
 */
package com.galbevan.browser;

public final class GhostVpnService$$ExternalSyntheticBackport0 {}
