package com.mivorio.dev886230.app1022159;

/**
 * The resources of the library AspectRatioImageView came from, now this app's own.
 */
final class LibraryR {
    private LibraryR() {
    }

    static final class styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private styleable() {
        }
    }
}
