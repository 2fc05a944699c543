/*
 * Marker pushed into Streams.events when a default network becomes available.
 */
package flipboard.io

class NetworkAvailableEvent
