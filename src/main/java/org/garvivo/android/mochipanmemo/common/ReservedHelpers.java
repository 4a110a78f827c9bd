/*
 * Declares a final class that has no fields or methods.
 */
package org.garvivo.android.mochipanmemo.common;

public final class ReservedHelpers {
}
