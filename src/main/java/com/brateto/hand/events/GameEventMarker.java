/*
 * Empty interface with no methods; implementing it adds no behaviour.
 */
package com.brateto.hand.events;

public interface GameEventMarker {
}
