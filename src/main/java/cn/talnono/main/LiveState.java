package cn.talnono.main;

/** 直播状态：livePlaying 为 true 时已有直播在播放 */
public class LiveState {
    public static boolean livePlaying;
}
