/*
 * Ties each map type to an osmdroid tile source; NORMAL and TERRAIN both use MAPNIK, so they give
 * the same tiles.
 */
package com.Lantaren

import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

// Enum class for map types
enum class MapType(val tileSource: ITileSource) {
    NORMAL(TileSourceFactory.MAPNIK),
    SATELLITE(TileSourceFactory.USGS_SAT),
    TERRAIN(TileSourceFactory.MAPNIK)
}
