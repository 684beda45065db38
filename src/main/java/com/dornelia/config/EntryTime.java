/*
 * Holds the millisecond time at which one address was last seen entering.
 */
package com.dornelia.config;

final class EntryTime
{
  long enteredAt;
}
