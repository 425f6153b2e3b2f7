/*
 * Holds version data; reading any field before assignment throws
 * UninitializedPropertyAccessException.
 */
package com.cynenix.hummingbird.model

class VersionItem {
    lateinit var version: String
    lateinit var downloadUrl: String
    lateinit var desc: String
}
