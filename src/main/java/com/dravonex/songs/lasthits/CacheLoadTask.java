package com.dravonex.songs.lasthits;

/**
 * Type of the screen's pending cache load; the screen only holds and clears it.
 */
final class CacheLoadTask {
}
