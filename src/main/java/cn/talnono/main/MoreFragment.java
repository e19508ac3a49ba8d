package cn.talnono.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.talnono.R;
import cn.talnono.question.BaseQuestionFragment;

/** “更多”标签：打开别处不打开的页面 */
public class MoreFragment extends BaseQuestionFragment {
    /** 条目名与其页面，一一对应 */
    private static final String[] TITLES = {};
    private static final Class<?>[] SCREENS = {};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_more, container, false);
        ListView list = (ListView) view.findViewById(R.id.list_more);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, TITLES));
        list.setOnItemClickListener((parent, v, position, id) -> startActivity(new Intent(context, SCREENS[position])));
        return view;
    }
}
