/*
 * Carries a route failure code, which also becomes the exception message.
 */
package com.brivaza.airpush.feature.device

class WalkingRouteException(val code: String) : Exception(code)
