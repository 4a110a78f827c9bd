/*
 * Holds two integer resource identifiers as public constants for lookup elsewhere.
 */
package app.resources;

public final class ResourceIds {
  public static final int resourceIdOne = 0x7f0702d2;

  public static final int resourceIdTwo = 0x7f0702fd;
}
