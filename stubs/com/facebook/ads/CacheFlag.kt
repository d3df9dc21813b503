// Stand-in for the Audience Network SDK's CacheFlag: what to cache ahead; the ad service can't be had here.
package com.facebook.ads

enum class CacheFlag { VIDEO }
