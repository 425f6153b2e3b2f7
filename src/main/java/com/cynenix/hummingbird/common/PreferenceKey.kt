package com.cynenix.hummingbird.common

/**
 * value is the stored preference key. Renaming it loses data already saved under the old key.
 */
enum class PreferenceKey(val value: String) {
    USER_TOKEN("user_token"),
    AGREE_PROTOCOL("agree_protocol")
}
