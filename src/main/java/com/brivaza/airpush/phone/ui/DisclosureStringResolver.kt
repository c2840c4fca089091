package com.brivaza.airpush.phone.ui

/**
 * Looks up disclosure strings through the activity's resources.
 */
internal class DisclosureStringResolver(
    private val activity: MainActivity,
) : (Int) -> String {
    /**
     * An unknown resId throws Resources.NotFoundException; the resolver keeps the activity
     * referenced.
     */
    override fun invoke(resId: Int): String = activity.getString(resId)
}
