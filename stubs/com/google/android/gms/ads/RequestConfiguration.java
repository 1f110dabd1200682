/* Stand-in for the Mobile Ads request configuration: the test device ids. */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {

    List<String> testDeviceIds;

    public static class Builder {
        private final RequestConfiguration configuration = new RequestConfiguration();

        public Builder setTestDeviceIds(List<String> testDeviceIds) {
            configuration.testDeviceIds = testDeviceIds;
            return this;
        }

        public RequestConfiguration build() {
            return configuration;
        }
    }
}
