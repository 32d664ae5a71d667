package com.torlelor.foxsounds;

/** Attribute sets of the custom views, in the order of the indices that the views read. */
public final class StyleableResources {
    private StyleableResources() {
    }

    public static final class AspectRatioStyleable {
        private AspectRatioStyleable() {
        }

        /** 0 aspect flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        public static final int[] AspectRatioImageView = {
                R.attr.aspectRatioFlags, R.attr.aspectRatioHeightRatio,
                R.attr.aspectRatioParent, R.attr.aspectRatioWidthRatio
        };
    }
}
