/*
 * Holds a mode and a CarouselLayoutManager and reports a space value for that mode.
 */
package app.carousel;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselState {
    public final int kind;
    public int mode = 0;
    public CarouselLayoutManager manager;

    public CarouselState(int kind) {
        this.kind = kind;
    }

    public CarouselState(CarouselLayoutManager carouselLayoutManager, int mode) {
        // kind is derived from mode: mode 1 gives kind 0, and any other mode gives kind 1.
        this(mode == 1 ? 0 : 1);
        this.mode = mode;
        this.manager = carouselLayoutManager;
    }

    public final int getSpace() {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                CarouselLayoutManager carouselLayoutManager = this.manager;
                // Mode 0 always reports 0; other modes report the manager's width when it lays out
                // right to left, and 0 otherwise.
                return carouselLayoutManager.getLayoutDirection() == 1 ? carouselLayoutManager.getWidth() : 0;
        }
    }
}
