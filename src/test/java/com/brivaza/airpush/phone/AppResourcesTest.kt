package com.brivaza.airpush.phone

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppResourcesTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun givenAndAddedIdsResolveToTheirResources() {
        // A given id, a field added to a given R class, and an aapt-made R class share one table.
        assertEquals("AirPush", context.getString(R.string.app_name))
        assertEquals("Scan again", context.getString(com.brivaza.airpush.feature.device.R.string.device_scan_again))
        assertEquals(R.string.privacy_close, com.brivaza.airpush.feature.mine.R.string.privacy_close)
        assertNotNull(context.getDrawable(com.brivaza.airpush.core.designsystem.R.drawable.airpush_device_box))
        // Format arguments and HTML markup survive aapt.
        assertEquals("Sending… 25% (1 KB of 4 KB)", context.getString(R.string.transfer_running_send, 25, "1 KB", "4 KB"))
        assertTrue(context.getString(com.brivaza.airpush.feature.mine.R.string.privacy_doc_privacy_policy_html_body).contains("<a href=\"airpush://document/"))
        // The assets the find map, the fleet map and the licence document load are packaged.
        for (asset in listOf("map.js", "leaflet-1.9.4/leaflet.js", "third-party-notices/index.html")) {
            assertTrue(asset, context.assets.open(asset).use { it.read() } >= 0)
        }
    }
}
