// Stand-in for the ad SDK's reward video load parameters.
package com.heytap.msp.mobad.api.params;

public class RewardVideoAdParams {
    public static class Builder {
        public Builder setFetchTimeout(long fetchTimeout) {
            return this;
        }

        public RewardVideoAdParams build() {
            return new RewardVideoAdParams();
        }
    }
}
