// Stand-in for the Live SDK's LiveStatus.
package com.microsoft.live;

public enum LiveStatus {
    UNKNOWN,
    CONNECTED,
    NOT_CONNECTED
}
