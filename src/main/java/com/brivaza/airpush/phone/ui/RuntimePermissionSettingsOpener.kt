/*
 * Wraps MainActivity.openRuntimePermissionSettings as a bound one-argument function object, so it
 * can be passed wherever a (Purpose?) -> Any? is expected.
 */
package com.brivaza.airpush.phone.ui

import com.brivaza.airpush.phone.host.PrivacyPermissionCoordinator
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RuntimePermissionSettingsOpener(activity: MainActivity) :
    FunctionReferenceImpl(
        1,
        activity,
        MainActivity::class.java,
        "openRuntimePermissionSettings",
        "openRuntimePermissionSettings(Lcom/brivaza/airpush/phone/host/PrivacyPermissionCoordinator\$Purpose;)V",
        0,
    ), Function1<PrivacyPermissionCoordinator.Purpose?, Any?> {
    /**
     * The bound receiver is the activity given to the constructor; the nullable purpose is
     * forwarded unchanged.
     */
    override fun invoke(p1: PrivacyPermissionCoordinator.Purpose?) {
        (receiver as MainActivity).openRuntimePermissionSettings(p1)
    }
}
