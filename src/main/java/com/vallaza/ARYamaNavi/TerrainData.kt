package com.vallaza.ARYamaNavi

import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.Polygon
import kotlinx.coroutines.Job

/**
 * One downloadable terrain area: size in KiB, tile bounds on the 1024×1024 grid, loaded 0 (no),
 * 1 (downloading) or 2 (yes), with its map marker, polygon and running download.
 */
class TerrainData(val name: String, val size: Int, val minX: Int, val minY: Int, val maxX: Int, val maxY: Int, val type: Int, var loaded: Int) {
    var marker: Marker? = null
    var polygon: Polygon? = null
    var request: Job? = null
}
