package net.ixrevio.quranmp3;

final class ResourceIds {

    private ResourceIds() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
