/*
 * Declares an empty public final class with no members or behavior.
 */
package com.renrerix.remotecontrol;

public final class TvLink$$ExternalSyntheticBackport0 {}
