/*
 * Holds the local path that ItemLoader reports when an item is ready.
 */
package com.elreza.trainsounds;

/**
 * The local file of a loaded item.
 */
final class ItemResult {
    final String path;

    ItemResult(String path) {
        this.path = path;
    }
}
