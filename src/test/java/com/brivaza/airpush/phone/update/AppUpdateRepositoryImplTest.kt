package com.brivaza.airpush.phone.update

import androidx.test.core.app.ApplicationProvider
import com.brivaza.airpush.feature.mine.AppUpdateDownloadEvent
import com.brivaza.airpush.feature.mine.AppUpdateInfo
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateRepositoryImplTest {
    private fun download(url: String, sha256: String) = runBlocking {
        AppUpdateRepositoryImpl(ApplicationProvider.getApplicationContext())
            .downloadUpdate(AppUpdateInfo("2.0", 2, emptyList(), url, sha256))
            .toList()
    }

    @Test
    fun refusesAnythingButHttpsWithAFullSha256BeforeConnecting() {
        val refused = listOf(AppUpdateDownloadEvent.Failed("app_update_metadata_invalid"))
        val sha256 = "a".repeat(64)
        assertEquals(refused, download("http://updates.invalid/app.apk", sha256))
        assertEquals(refused, download("not a url", sha256))
        assertEquals(refused, download("https://updates.invalid/app.apk", "a".repeat(63)))
        assertEquals(refused, download("https://updates.invalid/app.apk", "g".repeat(64)))
    }
}
