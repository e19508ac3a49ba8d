/*
 * Lists the knowledge units of the current course and opens the section screen for the unit the
 * user taps. onCreate reads the title and the learn type, starts KnowledgeListLoader only when a
 * current course exists, and then builds the list. The loader callback refills the static
 * knowledgeList that the adapter wraps. The list and the selected unit are static and exposed
 * through the getters, and onDestroy clears both. When the section screen returns a pos extra, the
 * unit at that position is opened again.
 */
package cn.talnono.question;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import adapter.UnitAdapter;
import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.domain.Knowledge;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleHomeFragment;
import util.KnowledgeListLoader;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * 知识点单元列表
 */
public class KnowledgePointUnitAct extends BaseActivity {

	/**
	 * The adapter shares this list by reference, so it is refilled in place and never replaced,
	 * which keeps the adapter showing the current data.
	 */
	private static List<Knowledge> knowledgeList = new ArrayList<Knowledge>();
	private static Knowledge selectedKnowledge;

	private UnitAdapter adapter;// 集合适配器

	private KnowledgeListLoader loader;// 加载知识点集合

	private ListView unitListView;// 知识点集合列表

	private String title;

	private TextView noDataView;// 无数据显示

	private final int defaultFlag = 1;

	private String learnType;// 从哪个学习模块中传过来

	private Course course;// 课程对象

	public static Knowledge getSelectedKnowledge() {
		return selectedKnowledge;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);

		initFromIntent(getIntent());
		// Without a current course nothing is loaded, and the list stays empty.
		if (null != course) {
			loader = new KnowledgeListLoader(this, learnType);
			loader.load(loadCallback);
		}

		initViews();
	}

	/**
	 * @function 销毁
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (loader != null) {
			loader.stop();
		}
		if (KnowledgePointUnitAct.knowledgeList != null) {
			KnowledgePointUnitAct.knowledgeList.clear();
		}
		// The selected unit is reset together with the list, so the getters return an empty list
		// and null after this screen is gone.
		KnowledgePointUnitAct.selectedKnowledge = null;
	}

	/**
	 * 数据加载的回调方法
	 */
	private KnowledgeListLoader.ListLoadCallback loadCallback = new KnowledgeListLoader.ListLoadCallback() {
		@Override
		public void onLoaded(List<Object> data) {

			// 重新填充数据
			knowledgeList.clear();
			// Each loaded item is cast to Knowledge. An empty result leaves the list cleared and
			// the adapter is not notified.
			for (Object item : data) {
				KnowledgePointUnitAct.knowledgeList.add(((Knowledge) item));
			}
			if (knowledgeList.size() > 0) {
				// 通知UI加载数据
				unitListView.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				unitListView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * @function 从Intent里初始化信息
	 * @param intent
	 */
	private void initFromIntent(Intent intent) {
		if (null != intent) {
			title = intent.getStringExtra("title");
			// The key read here is "LearnType" with a capital L, while the section screen receives
			// the value under "learnType".
			learnType = intent.getStringExtra("LearnType");
			course = App.getInstance().currentCourse;
		}
	}

	/**
	 * @function 初始化Views
	 */
	private void initViews() {

		setContentView(R.layout.activity_select_unit);

		// A title holding the literal text "null", in any case, is treated the same as no title.
		if (!TextUtils.isEmpty(title) && !"null".equalsIgnoreCase(title)) {
			TitleHomeFragment fragmentTitle = (TitleHomeFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
			fragmentTitle.setTitleText(title);
		}
		unitListView = (ListView) findViewById(R.id.list_unit);
		adapter = new UnitAdapter(context, R.layout.item_select_unit, knowledgeList);
		unitListView.setAdapter(adapter);
		unitListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Knowledge unit = adapter.getItem(position);
				openUnitSection(unit);
			}
		});

		// 数据为空
		noDataView = (TextView) findViewById(R.id.select_unit_no_data);
	}

	/**
	 * @function 打开具体的单元列表
	 * @param unit
	 */
	private void openUnitSection(Knowledge unit) {
		// 所点击的知识点
		selectedKnowledge = unit;
		Intent intent = new Intent(context, KnowledgePointUnitSectionAct.class);
		// 所点击知识点的那一条数据
		Gson gson = new Gson();
		// The whole unit is sent as JSON alongside its separate fields, and its node name becomes
		// the next screen's title.
		String knowledgeJson = gson.toJson(selectedKnowledge);
		String title = selectedKnowledge.getNodeName();
		intent.putExtra("Knowledgelist", knowledgeJson);
		intent.putExtra("nodeid", selectedKnowledge.getNodeId());
		intent.putExtra("kpcount", selectedKnowledge.getKpcount());
		intent.putExtra("chlidcount", selectedKnowledge.getChlidcount());
		intent.putExtra("unitid", selectedKnowledge.getUnitid());
		intent.putExtra("learnType", learnType);
		intent.putExtra("title", title);
		startActivityForResult(intent, 1);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 1:
				// 打开返回位置对应的单元
				if (data.hasExtra("pos")) {
					int pos = data.getIntExtra("pos", 0);
					Knowledge knowledge = adapter.getItem(pos);
					openUnitSection(knowledge);
				}
				break;
			default:
				break;
			}
		}
	}

	public static List<Knowledge> getKnowledgeList() {
		return knowledgeList;
	}

}
