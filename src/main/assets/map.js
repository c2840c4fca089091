// Find map: the Leaflet map of the find screen's page, served as /assets/map.js by
// MapWebViewClient. The page loads /assets/leaflet-1.9.4/leaflet.css and
// /assets/leaflet-1.9.4/leaflet.js before this file; the map fills the element with id "map"
// (created when the page has none).
//
// The app calls these through evaluateJavascript. Coordinates are WGS-84; lists are JSON text of
// [lat, lng] pairs. Tiles are GCJ-02, so points inside mainland China are shifted to match them.
//   setDevice(lat, lng)              car marker; setDevice(null) removes it
//   setTrack('[[lat,lng],...]')      trajectory line, replacing the previous one
//   setPlayback(index)               playback marker on that track point; -1 hides it
//   setPhone(lat, lng, accuracyM)    phone marker with its accuracy circle; setPhone(null) removes it
//   setNavigationRoute([[lat,lng],...], fit)  walking route line, fitted into view when fit is
//                                    true (then hasNavigationFitted); [] removes it
//   retryBasemap(force)              reloads the tiles after a failure, or always when force is true
// window.airpushMapReady is true once the map exists; window.airpushBasemapFailed tells whether a
// tile failed to load since the last retry.
(function () {
  var el = document.getElementById('map');
  if (!el) {
    el = document.createElement('div');
    el.id = 'map';
    document.body.appendChild(el);
  }
  el.style.position = 'absolute';
  el.style.top = el.style.right = el.style.bottom = el.style.left = '0';

  window.map = L.map(el, { zoomControl: false, attributionControl: false }).setView([34, 108], 4);
  var tiles = L.tileLayer(
    'https://webrd0{s}.is.autonavi.com/appmaptile?lang=zh_cn&size=1&scale=1&style=8&x={x}&y={y}&z={z}',
    { subdomains: ['1', '2', '3', '4'], maxZoom: 19, minZoom: 3 }
  ).addTo(map);
  window.airpushBasemapFailed = false;
  tiles.on('tileerror', function () { window.airpushBasemapFailed = true; });

  function outOfChina(lat, lng) {
    return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
  }
  function toGcj(lat, lng) {
    if (outOfChina(lat, lng)) return [lat, lng];
    var a = 6378245.0, ee = 0.00669342162296594323, x = lng - 105, y = lat - 35;
    var dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
    dLat += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
    dLat += (20 * Math.sin(y * Math.PI) + 40 * Math.sin(y / 3 * Math.PI)) * 2 / 3;
    dLat += (160 * Math.sin(y / 12 * Math.PI) + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
    var dLng = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
    dLng += (20 * Math.sin(6 * x * Math.PI) + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
    dLng += (20 * Math.sin(x * Math.PI) + 40 * Math.sin(x / 3 * Math.PI)) * 2 / 3;
    dLng += (150 * Math.sin(x / 12 * Math.PI) + 300 * Math.sin(x / 30 * Math.PI)) * 2 / 3;
    var rad = lat / 180 * Math.PI, m = Math.sin(rad);
    m = 1 - ee * m * m;
    var sm = Math.sqrt(m);
    dLat = (dLat * 180) / ((a * (1 - ee)) / (m * sm) * Math.PI);
    dLng = (dLng * 180) / (a / sm * Math.cos(rad) * Math.PI);
    return [lat + dLat, lng + dLng];
  }
  function parsePoints(json) {
    var list;
    try { list = Array.isArray(json) ? json : JSON.parse(json); } catch (e) { return []; }
    if (!Array.isArray(list)) return [];
    return list.filter(function (p) {
      return Array.isArray(p) && isFinite(p[0]) && isFinite(p[1]);
    }).map(function (p) { return toGcj(+p[0], +p[1]); });
  }
  function valid(lat, lng) {
    return lat !== null && lat !== undefined && isFinite(lat) && isFinite(lng);
  }

  var device = null, track = null, trackPoints = [], playback = null;
  var phone = null, phoneAccuracy = null, route = null, fitted = false;

  // The view follows the first data only; later updates keep the user's pan and zoom.
  function fitOnce(points) {
    if (fitted || !points.length) return;
    if (points.length === 1) map.setView(points[0], 16);
    else map.fitBounds(L.latLngBounds(points), { padding: [48, 48], maxZoom: 17 });
    fitted = true;
  }

  window.setDevice = function (lat, lng) {
    if (device) { map.removeLayer(device); device = null; }
    if (!valid(lat, lng)) return;
    var p = toGcj(+lat, +lng);
    device = L.circleMarker(p, { radius: 10, color: '#FFFFFF', weight: 3, fillColor: '#167DF6', fillOpacity: 1 }).addTo(map);
    fitOnce([p]);
  };

  window.setTrack = function (json) {
    if (track) { map.removeLayer(track); track = null; }
    trackPoints = parsePoints(json);
    window.setPlayback(-1);
    if (!trackPoints.length) return;
    track = L.polyline(trackPoints, { color: '#11CC55', weight: 4, opacity: 0.9 }).addTo(map);
    fitOnce(trackPoints);
  };

  window.setPlayback = function (index) {
    if (playback) { map.removeLayer(playback); playback = null; }
    var p = trackPoints[index];
    if (!p) return;
    playback = L.circleMarker(p, { radius: 7, color: '#FFFFFF', weight: 2, fillColor: '#FF8A00', fillOpacity: 1 }).addTo(map);
  };

  window.setPhone = function (lat, lng, accuracyMeters) {
    if (phone) { map.removeLayer(phone); phone = null; }
    if (phoneAccuracy) { map.removeLayer(phoneAccuracy); phoneAccuracy = null; }
    if (!valid(lat, lng)) return;
    var p = toGcj(+lat, +lng);
    if (isFinite(accuracyMeters) && accuracyMeters > 0) {
      phoneAccuracy = L.circle(p, { radius: +accuracyMeters, color: '#7B4DFF', weight: 1, fillOpacity: 0.1 }).addTo(map);
    }
    phone = L.circleMarker(p, { radius: 7, color: '#FFFFFF', weight: 2, fillColor: '#7B4DFF', fillOpacity: 1 }).addTo(map);
  };

  window.hasNavigationFitted = false;
  window.setNavigationRoute = function (list, fit) {
    if (route) { map.removeLayer(route); route = null; }
    var points = parsePoints(list);
    if (points.length < 2) { window.hasNavigationFitted = false; return; }
    route = L.polyline(points, { color: '#7B4DFF', weight: 5, opacity: 0.85, dashArray: '8 6' }).addTo(map);
    if (fit) {
      map.fitBounds(route.getBounds(), { padding: [48, 48], maxZoom: 18 });
      window.hasNavigationFitted = true;
    }
  };

  window.retryBasemap = function (force) {
    if (!force && !window.airpushBasemapFailed) return;
    window.airpushBasemapFailed = false;
    map.invalidateSize();
    tiles.redraw();
  };

  window.airpushMapReady = true;
})();
