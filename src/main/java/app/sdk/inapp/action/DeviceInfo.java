package app.sdk.inapp.action;

/**
 * How an in-app message is laid out on the screen.
 */
public final class DeviceInfo {

    private DeviceInfo() {
    }

    /**
     * LAYOUT_N is filled into R.layout.layoutN: 1 StandardLayout, 3 SecondaryButtonLayout,
     * 5 ReorderedLayout, 6 ButtonFooterLayout. 2 and 4 (BasicLayout, MinimalLayout) have no view
     * of their own and are shown as layout 1.
     */
    public enum LayoutType {
        LAYOUT_1, LAYOUT_2, LAYOUT_3, LAYOUT_4, LAYOUT_5, LAYOUT_6
    }
}
