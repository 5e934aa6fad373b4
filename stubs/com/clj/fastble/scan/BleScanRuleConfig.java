// Stand-in for FastBle's com.clj.fastble.scan.BleScanRuleConfig (not served): the scan rule, here its time-out.
package com.clj.fastble.scan;

public class BleScanRuleConfig {
    private long mScanTimeOut = 10000;

    public long getScanTimeOut() {
        return mScanTimeOut;
    }

    /**
     * Unlike FastBle's builder, this one sets no service UUID, name, MAC or auto-connect filters.
     */
    public static class Builder {
        private long timeOut = 10000;

        public Builder setScanTimeOut(long timeOut) {
            this.timeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            BleScanRuleConfig config = new BleScanRuleConfig();
            config.mScanTimeOut = timeOut;
            return config;
        }
    }
}
