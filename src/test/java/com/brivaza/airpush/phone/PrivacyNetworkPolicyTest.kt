/*
 * Checks the URL gates in PrivacyNetworkPolicy, each of which returns a normalized base or URL
 * when approved and null otherwise. The relay gates accept only https on one host and its default
 * port, with no user info, query or fragment. The car gates require a private IPv4 literal and
 * exactly the port passed in.
 */
package com.brivaza.airpush.phone

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class PrivacyNetworkPolicyTest {
    @Test
    fun `only https on the relay host and its default port is approved`() {
        // An approved base loses its trailing slash.
        assertEquals("https://relay.example", PrivacyNetworkPolicy.approvedAirPushBase("https://relay.example/"))
        // Host matching ignores case, and an explicit 443 counts as the default port.
        assertNotNull(PrivacyNetworkPolicy.approvedAirPushUrl("https://RELAY.example:443/api/v1/bind"))
        listOf(
            "http://relay.example/api/v1/bind",
            "https://share-service.example/api/v1/bind",
            "https://relay.example.other/api/v1/bind",
            "https://relay.example:8443/api/v1/bind",
            "https://user@relay.example/api/v1/bind",
            "https://relay.example/api/v1/bind?x=1",
            "https://relay.example/api/v1/bind#x",
        ).forEach { assertNull(it, PrivacyNetworkPolicy.approvedAirPushUrl(it)) }
        // A base carries no path.
        assertNull(PrivacyNetworkPolicy.approvedAirPushBase("https://relay.example/api"))
    }

    @Test
    fun `car bases need a private IPv4 host and the required port`() {
        assertEquals("http://10.1.2.3:8098", PrivacyNetworkPolicy.approvedPrivateHttpBase("http://10.1.2.3:8098/", 8098))
        assertEquals("https://172.20.0.9:8765", PrivacyNetworkPolicy.approvedPrivateHttpsBase("https://172.20.0.9:8765", 8765))
        assertNull(PrivacyNetworkPolicy.approvedPrivateHttpBase("http://10.1.2.3", 8098))
        assertNull(PrivacyNetworkPolicy.approvedPrivateHttpBase("http://8.8.8.8:8098", 8098))
        assertNull(PrivacyNetworkPolicy.approvedPrivateHttpsBase("https://172.32.0.9:8765", 8765))
        assertNull(PrivacyNetworkPolicy.approvedPrivateHttpsBase("http://172.20.0.9:8765", 8765))
        assertNull(PrivacyNetworkPolicy.approvedPrivateHttpBase("http://10.1.2.3:8098/health", 8098))
    }
}
