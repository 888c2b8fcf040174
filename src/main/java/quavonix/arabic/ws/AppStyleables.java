package quavonix.arabic.ws;

/** The attribute sets that the custom views read. */
public final class AppStyleables {

    private AppStyleables() {
    }

    public static final class StyleableSet {

        /** 0 aspectMode, 1 heightRatio, 2 relativeTo, 3 widthRatio. */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        /** 0 insetForeground. */
        public static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private StyleableSet() {
        }
    }
}
