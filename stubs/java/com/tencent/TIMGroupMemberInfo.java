/* Stand-in for the Tencent IM SDK's TIMGroupMemberInfo (only named by the listener). */
package com.tencent;

public class TIMGroupMemberInfo {
}
