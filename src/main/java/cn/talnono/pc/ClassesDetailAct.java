/*
 * Read-only summary of the classes chosen on the previous screen. onCreate unwraps the list from
 * the "classesWrapper" extra and, when it has entries, binds an inner adapter. The adapter renders
 * one row per class with its course name, title and price. The title bar button goes back.
 */
package cn.talnono.pc;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.R;
import cn.talnono.domain.Classes;
import cn.talnono.domain.ClassesWrapper;
import cn.talnono.main.BaseActivity;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;

public class ClassesDetailAct extends BaseActivity implements View.OnClickListener {
	private ArrayList<Classes> classes;
	private ListView courseListView;
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classes_detail);
		findViewById(R.id.title_bar_menu_btn).setOnClickListener(this);
		titleView = (TextView) findViewById(R.id.title_txt);
		// getTitle gives the activity's title, which by default is its label, so the heading does
		// not come from the extra.
		titleView.setText(getTitle());

		courseListView = (ListView) findViewById(R.id.list_detail_course);
		classes = (ArrayList<Classes>) ((ClassesWrapper) getIntent()
				.getSerializableExtra("classesWrapper")).getList();
		// With a null or empty list no adapter is set, and the list stays blank.
		if (classes != null && classes.size() > 0) {
			courseListView.setAdapter(new ClassesDetailAdapter(this));
		}
	}

	@Override
	public void onClick(View view) {
		NBSEventTraceEngine.onClickEventEnter(view, this);
		switch (view.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	class ClassesDetailAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		@Override
		public int getCount() {
			return classes.size();
		}

		@Override
		public Object getItem(
				int i) {
			return classes.get(i);
		}

		@Override
		public long getItemId(
				int i) {
			// Row ids are not used, so every row reports 0.
			return 0;
		}

		public ClassesDetailAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(
				int i, View view, ViewGroup viewgroup) {
			// This local name shadows the activity's list field inside this method.
			Classes classes = (Classes) getItem(i);
			// A fresh row is inflated on every call and any recycled view is discarded, so no
			// holder is needed. A price of 100.0 shows as "100.0元".
			view = inflater.inflate(R.layout.item_checked_course, null);
			((TextView) view.findViewById(R.id.courseName)).setText(classes
					.getParent().getCourseName());
			((TextView) view.findViewById(R.id.className)).setText(classes
					.getTitle());
			((TextView) view.findViewById(R.id.classPrice)).setText(classes
					.getPrice() + "元");
			return view;
		}
	}
}
