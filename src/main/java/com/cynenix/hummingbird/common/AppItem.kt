package com.cynenix.hummingbird.common

class AppItem(val name: String, val packageName: String)
