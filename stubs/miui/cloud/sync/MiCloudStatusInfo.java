/*
 * Holds only a quota given at construction, and QuotaInfo just stores the total, used and full
 * values it was built with.
 */
package miui.cloud.sync;

/**
 * Stand-in for the host framework's miui.cloud.sync.MiCloudStatusInfo: only the quota part this
 * app reads.
 */
public class MiCloudStatusInfo {
    private final QuotaInfo mQuotaInfo;

    public MiCloudStatusInfo(QuotaInfo quotaInfo) {
        mQuotaInfo = quotaInfo;
    }

    public QuotaInfo getQuotaInfo() {
        return mQuotaInfo;
    }

    /**
     * The account's cloud space: total and used bytes, and whether it is full.
     */
    public static class QuotaInfo {
        private final long mTotal;
        private final long mUsed;
        private final boolean mSpaceFull;

        public QuotaInfo(long total, long used, boolean spaceFull) {
            mTotal = total;
            mUsed = used;
            mSpaceFull = spaceFull;
        }

        public boolean isSpaceFull() {
            return mSpaceFull;
        }

        public long getTotal() {
            return mTotal;
        }

        public long getUsed() {
            return mUsed;
        }

        @Override
        public String toString() {
            return "QuotaInfo{total=" + mTotal + ", used=" + mUsed + ", spaceFull=" + mSpaceFull + "}";
        }
    }
}
