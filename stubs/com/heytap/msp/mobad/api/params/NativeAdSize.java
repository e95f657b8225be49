// Stand-in for the ad SDK's template ad size.
package com.heytap.msp.mobad.api.params;

public class NativeAdSize {
    public static class Builder {
        public Builder setWidthInDp(int widthInDp) {
            return this;
        }

        public Builder setHeightInDp(int heightInDp) {
            return this;
        }

        public NativeAdSize build() {
            return new NativeAdSize();
        }
    }
}
