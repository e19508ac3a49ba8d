/*
 * Ends the app by killing its own process at once.
 */
package util;

import android.os.Process;

/** 退出程序：结束本进程 */
public class AppExitHelper {
    public static void exit() {
        Process.killProcess(Process.myPid());
    }
}
