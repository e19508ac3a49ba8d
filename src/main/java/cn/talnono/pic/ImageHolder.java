/*
 * A single static path slot, set before an image viewer is opened.
 */
package cn.talnono.pic;

/** 要全屏查看的图片（本地文件路径） */
public class ImageHolder {
    public static String imagePath;
}
