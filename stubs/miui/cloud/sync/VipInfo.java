/*
 * Only a public name field, which nothing here sets.
 */
package miui.cloud.sync;

/**
 * Stand-in for the host framework's miui.cloud.sync.VipInfo: only the membership name this app
 * reads.
 */
public class VipInfo {
    public String vipName;
}
