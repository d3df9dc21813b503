// Stand-in for the MoPub SDK's ViewBinder: the native layout and the ids of its text views; the ad service can't be had here.
package com.mopub.nativeads

class ViewBinder private constructor(
    internal val layoutId: Int, internal val titleId: Int, internal val textId: Int, internal val callToActionId: Int
) {
    class Builder(private val layoutId: Int) {
        private var titleId = 0
        private var textId = 0
        private var callToActionId = 0

        fun titleId(id: Int) = apply { titleId = id }
        fun textId(id: Int) = apply { textId = id }
        fun callToActionId(id: Int) = apply { callToActionId = id }
        fun mainImageId(id: Int) = this
        fun iconImageId(id: Int) = this
        fun privacyInformationIconImageId(id: Int) = this
        fun sponsoredTextId(id: Int) = this
        fun build() = ViewBinder(layoutId, titleId, textId, callToActionId)
    }
}
