/* Stand-in for GCM Network Manager's OneoffTask. */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;
        private int requiredNetwork = NETWORK_STATE_CONNECTED;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        /**
         * The window is ignored here, while the real builder keeps it and the scheduler waits for
         * it.
         */
        public Builder setExecutionWindow(long windowStartSeconds, long windowEndSeconds) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
