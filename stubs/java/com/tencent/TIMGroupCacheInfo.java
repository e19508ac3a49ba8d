/* Stand-in for the Tencent IM SDK's TIMGroupCacheInfo (only named by the listener). */
package com.tencent;

public class TIMGroupCacheInfo {
}
