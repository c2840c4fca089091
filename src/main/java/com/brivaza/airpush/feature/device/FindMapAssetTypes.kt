package com.brivaza.airpush.feature.device

/**
 * The assets the find map page may load from the local asset host, keyed by request path (as the
 * page asks for them, not asset-relative), with their MIME types. MapWebViewClient serves only
 * these paths.
 */
internal val FIND_MAP_ASSET_TYPES = mapOf(
    "/assets/map.js" to "application/javascript",
    "/assets/leaflet-1.9.4/leaflet.js" to "application/javascript",
    "/assets/leaflet-1.9.4/leaflet.css" to "text/css",
    "/assets/leaflet-1.9.4/images/layers.png" to "image/png",
    "/assets/leaflet-1.9.4/images/layers-2x.png" to "image/png",
    "/assets/leaflet-1.9.4/images/marker-icon.png" to "image/png",
    "/assets/leaflet-1.9.4/images/marker-icon-2x.png" to "image/png",
    "/assets/leaflet-1.9.4/images/marker-shadow.png" to "image/png",
)
