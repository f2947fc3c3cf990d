/*
 * Holds one child device's state as a single immutable value: identity, installed apps with
 * per-app rules, rest and break limits, site and DNS blocking, and platform details. Derived
 * checks read only the platform and version fields.
 */
package com.milaria.parent.data

/**
 * Only the id, child name, status, unlock-password flag, inventory and rules must be given; every
 * other field has a default, so a device with partial data still builds.
 */
data class DeviceDetail(
    val id: String,
    val childName: String,
    val model: String = "",
    val status: String,
    val lastSeenAt: Long? = null,
    val hasUnlockPassword: Boolean,
    val inventory: List<InstalledAppInfo>,
    val rules: Map<String, AppRuleInfo>,
    val favorites: Set<String> = emptySet(),
    val groups: Map<String, GroupInfo> = emptyMap(),
    val lockAll: Boolean = false,
    val maxContinuousMinutes: Int = 0,
    val breakMinutes: Int = 30,
    val restStartAt: Long = 0L,
    val restGivenMinutes: Int = 0,
    val restClearAt: Long = 0L,
    val restSchedules: List<RestSchedule> = emptyList(),
    val protectSettings: Boolean = false,
    val blockedSites: List<String> = emptyList(),
    val dnsMode: String = "",
    val dnsHost: String = "",
    val actualDnsMode: String = "",
    val actualDnsHost: String = "",
    val dnsEnforceable: Boolean = false,
    val channel: String = "",
    val appVersion: String = "",
    val platform: String = "android",
    /** Counts of allowed and blocked apps on iOS devices. */
    val iosAllowedCount: Int = 0,
    val iosBlockedCount: Int = 0
) {
    /**
     * Exact, case-sensitive match on "ios"; the default "android", an empty string or "IOS" all
     * count as non-iOS, so outdated still compares versions for them.
     */
    val isIos: Boolean get() = platform == "ios"

    /** Android-only: true when the device's app version is older than [required]. */
    fun outdated(required: String): Boolean = !isIos && AppVersions.needsUpdate(appVersion, required)
}
