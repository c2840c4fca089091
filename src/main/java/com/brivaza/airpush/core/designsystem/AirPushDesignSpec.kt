/*
 * Collects each screen's and overlay's layout numbers in one nested object per screen. Values
 * ending in _RATIO are unitless fractions, and the others are fixed sizes, with _DP in the name
 * where the unit is given. Home, Mine and Device supply one spec per orientation, and the other
 * objects supply one set of constants. Nothing here computes, so every offset and size is fixed at
 * compile or init time.
 */
package com.brivaza.airpush.core.designsystem

object AirPushDesignSpec {
    /**
     * Landscape swaps the portrait width and height, so 375 x 812 becomes 812 x 375.
     */
    const val PORTRAIT_BASE_WIDTH = 375f
    const val PORTRAIT_BASE_HEIGHT = 812f
    const val LANDSCAPE_BASE_WIDTH = 812f
    const val LANDSCAPE_BASE_HEIGHT = 375f

    /**
     * In portrait the device card runs from 0.1613 to 0.3633. It starts above headerBottomRatio
     * 0.2840, so it overlaps the header, and it ends before the feature title at 0.3770. The GPS
     * card ends at 0.8633. Landscape keeps the same pattern, with the card running 0.14 to 0.38
     * and the title at 0.4.
     */
    object Home {
        /**
         * Fields run top to bottom. The feature grid ends at 0.4323 + 0.2622 = 0.6945, just above
         * the GPS title at 0.6970. New values should keep each block ending before the next one
         * starts.
         */
        val PORTRAIT = AirPushHomeLayoutSpec(
            headerBottomRatio = 0.2840f,
            deviceCardStartRatio = 0.1613f,
            deviceCardHeightRatio = 0.2020f,
            featureTitleStartRatio = 0.3770f,
            featureGridStartRatio = 0.4323f,
            featureGridHeightRatio = 0.2622f,
            gpsTitleStartRatio = 0.6970f,
            gpsCardStartRatio = 0.7672f,
            gpsCardHeightRatio = 0.0961f,
        )

        /**
         * The same order holds here: the feature grid ends at 0.45 + 0.2 = 0.65, before the GPS
         * title at 0.69. The GPS card ends at 0.75 + 0.17 = 0.92.
         */
        val LANDSCAPE = AirPushHomeLayoutSpec(
            headerBottomRatio = 0.3f,
            deviceCardStartRatio = 0.14f,
            deviceCardHeightRatio = 0.24f,
            featureTitleStartRatio = 0.4f,
            featureGridStartRatio = 0.45f,
            featureGridHeightRatio = 0.2f,
            gpsTitleStartRatio = 0.69f,
            gpsCardStartRatio = 0.75f,
            gpsCardHeightRatio = 0.17f,
        )
    }

    /**
     * CARD_WIDTH_RATIO and SEGMENT_WIDTH_RATIO share 0.8933, so the card and the segment row come
     * out equally wide when measured from the same base.
     */
    object TouchPad {
        const val TITLE_TOP_RATIO = 0.0517f
        const val PAD_WIDTH_RATIO = 0.84f
        const val PAD_HEIGHT_RATIO = 0.5517f
        const val KEY_ROW_TOP_RATIO = 0.0148f
        const val KEY_WIDTH_RATIO = 0.0960f
        const val KEY_HEIGHT_RATIO = 0.0443f
        const val KEY_LABEL_TOP_RATIO = 0.0070f
        const val KEY_BLOCK_HEIGHT_RATIO = 0.0837f
        const val KNOB_WIDTH_RATIO = 0.7778f
        const val KNOB_HEIGHT_RATIO = 0.5469f
        const val KNOB_INNER_RATIO = 0.5592f
        const val KNOB_ARROW_RATIO = 0.0635f
        const val SEGMENT_TOP_RATIO = 0.0345f
        const val SEGMENT_WIDTH_RATIO = 0.8933f
        const val SEGMENT_HEIGHT_RATIO = 0.0483f
        const val SEGMENT_ITEM_WIDTH_RATIO = 0.2933f
        const val SEGMENT_ICON_RATIO = 0.0480f
        const val CARD_TOP_PADDING_RATIO = 0.0185f
        const val CARD_BOTTOM_PADDING_RATIO = 0.0148f
        const val CARD_HORIZONTAL_PADDING_RATIO = 0.0267f
        const val CARD_TOP_RATIO = 0.0246f
        const val CARD_WIDTH_RATIO = 0.8933f
        const val CARD_HEIGHT_RATIO = 0.6650f
        const val KNOB_CONFIRM_TEXT_SIZE = 28f
        const val PAD_TITLE_TEXT_SIZE = 14f
        const val PAD_HINT_TEXT_SIZE = 12f
        const val TITLE_TEXT_SIZE = 24f
        const val KEY_LABEL_TEXT_SIZE = 12f
        const val SEGMENT_TEXT_SIZE = 14f
        const val PAD_CORNER_DP = 16f
        const val CARD_CORNER_DP = 16f
    }

    /**
     * Each added row takes 0.0689 + 0.0148 = 0.0837 of the height, against a sheet HEIGHT_RATIO of
     * 0.4569.
     */
    object FeatureSheet {
        const val HEIGHT_RATIO = 0.4569f
        const val TITLE_TOP_RATIO = 0.0246f
        const val HORIZONTAL_PADDING_RATIO = 0.0427f
        const val ITEM_HEIGHT_RATIO = 0.0689f
        const val ITEM_GAP_RATIO = 0.0148f
        const val ITEM_ICON_RATIO = 0.0640f
        const val CHEVRON_WIDTH_RATIO = 0.016f
        const val CHEVRON_HEIGHT_RATIO = 0.0148f
        const val TITLE_TEXT_SIZE = 17f
        const val ITEM_TEXT_SIZE = 15f
        const val CORNER_DP = 32f
        const val ITEM_CORNER_DP = 16f
    }

    /**
     * Mine and Device share AirPushPageLayoutSpec, which lays out a header, a card that starts
     * inside it and a content block below.
     */
    object Mine {
        /**
         * The card spans 0.1090 to 0.2370, inside the header that ends at 0.2520, and the content
         * runs 0.2710 to 0.8110.
         */
        val PORTRAIT = AirPushPageLayoutSpec(
            headerBottomRatio = 0.2520f,
            cardStartRatio = 0.1090f,
            cardHeightRatio = 0.1280f,
            contentStartRatio = 0.2710f,
            contentHeightRatio = 0.5400f,
        )
        /**
         * The card spans 0.11 to 0.29 and the content runs 0.33 to 0.94.
         */
        val LANDSCAPE = AirPushPageLayoutSpec(
            headerBottomRatio = 0.28f,
            cardStartRatio = 0.11f,
            cardHeightRatio = 0.18f,
            contentStartRatio = 0.33f,
            contentHeightRatio = 0.61f,
        )
    }

    object Device {
        /**
         * The card spans 0.1120 to 0.2429, inside the header that ends at 0.2730, and the content
         * runs 0.2860 to 0.8960.
         */
        val PORTRAIT = AirPushPageLayoutSpec(
            headerBottomRatio = 0.2730f,
            cardStartRatio = 0.1120f,
            cardHeightRatio = 0.1309f,
            contentStartRatio = 0.2860f,
            contentHeightRatio = 0.6100f,
        )
        /**
         * The card spans 0.11 to 0.31 and the content runs 0.34 to 0.94.
         */
        val LANDSCAPE = AirPushPageLayoutSpec(
            headerBottomRatio = 0.28f,
            cardStartRatio = 0.11f,
            cardHeightRatio = 0.20f,
            contentStartRatio = 0.34f,
            contentHeightRatio = 0.60f,
        )
    }

    /**
     * Only some members are const. The plain vals are properties rather than compile-time
     * constants, so they cannot appear where a constant expression is required, such as in
     * annotation arguments.
     */
    object ConnectionMethodSheet {
        const val HEIGHT_RATIO = 0.2800f
        const val TITLE_TOP_RATIO = 0.025200002f
        const val TITLE_TO_LIST_GAP_RATIO = 0.0280f
        val ITEM_WIDTH_RATIO = 0.8933333f
        val ITEM_HEIGHT_RATIO = 0.05172414f
        val ITEM_GAP_RATIO = 0.0123152705f
        /**
         * The start and end padding are equal, so item content is inset the same on both sides.
         */
        val ITEM_START_PADDING_RATIO = 0.037333332f
        val ITEM_END_PADDING_RATIO = 0.037333332f
        val ACTION_WIDTH_RATIO = 0.13866666f
        val ACTION_HEIGHT_RATIO = 0.027093597f
        val ICON_GAP_RATIO = 0.0320f
        const val ICON_DP = 24f
        const val TITLE_TEXT_SIZE = 18f
        const val LABEL_TEXT_SIZE = 14f
        const val ACTION_TEXT_SIZE = 10f
        const val SHEET_CORNER_DP = 32f
        const val ITEM_CORNER_DP = 10f
        const val ACTION_CORNER_DP = 10f
    }

    /**
     * Two buttons plus their gap sum to 0.4749 + 0.0502 + 0.4749 = 1.0000. Widening a button
     * therefore means narrowing the gap or the other button to keep that sum.
     */
    object EnableHotspotDialog {
        const val WIDTH_RATIO = 0.8933f
        const val HEIGHT_RATIO = 0.2586f
        const val CORNER_RATIO = 0.0533f
        const val HORIZONTAL_PADDING_RATIO = 0.0640f
        const val TOP_PADDING_RATIO = 0.0296f
        const val TITLE_BODY_GAP_RATIO = 0.0148f
        const val BODY_BUTTON_GAP_RATIO = 0.0246f
        const val BUTTON_GAP_RATIO = 0.0502f
        const val BUTTON_WIDTH_RATIO = 0.4749f
        const val BUTTON_HEIGHT_RATIO = 0.0493f
        const val BUTTON_TEXT_SIZE = 15f
    }

    /**
     * This matches EnableHotspotDialog except for a taller HEIGHT_RATIO (0.2882 against 0.2586)
     * and the added title and body text sizes. The shared values are repeated rather than
     * referenced, so a change to one dialog does not carry over to the other.
     */
    object StoragePermissionDialog {
        const val WIDTH_RATIO = 0.8933f
        const val HEIGHT_RATIO = 0.2882f
        const val CORNER_RATIO = 0.0533f
        const val HORIZONTAL_PADDING_RATIO = 0.0640f
        const val TOP_PADDING_RATIO = 0.0296f
        const val TITLE_BODY_GAP_RATIO = 0.0148f
        const val BODY_BUTTON_GAP_RATIO = 0.0246f
        const val BUTTON_GAP_RATIO = 0.0502f
        const val BUTTON_WIDTH_RATIO = 0.4749f
        const val BUTTON_HEIGHT_RATIO = 0.0493f
        const val TITLE_TEXT_SIZE = 17f
        const val BODY_TEXT_SIZE = 14f
        const val BUTTON_TEXT_SIZE = 15f
    }
}
