// Stand-in for the Belvevo ad SDK (an ad service, not part of this project): the platform a caller reports.
package net.belvevo.internal.common;

public enum Platform {
    UNITY
}
