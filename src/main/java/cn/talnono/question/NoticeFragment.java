package cn.talnono.question;

import android.support.v4.app.Fragment;

/** 做题界面上的提示浮层：它显示时，在第一题右滑不再提示“已经是第一题” */
public class NoticeFragment extends Fragment {
}
