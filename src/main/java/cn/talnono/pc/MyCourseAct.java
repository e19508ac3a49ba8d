/*
 * Shows the user's available and expired courses in two list sections. onCreate sends two
 * requests, flag 0 for available and flag 1 for expired, and onResponse tells the replies apart by
 * that flag. Each branch parses the val[0].data array into Course objects and stores them in a
 * list held by App. It then builds a CourseAdapter over that list and shows the section, or hides
 * the section when the list is empty. The two replies are handled independently, so they may
 * arrive in either order.
 */
package cn.talnono.pc;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;
import cn.talnono.domain.Course;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCourseAct extends BaseActivity implements View.OnClickListener {

	private ListView unavailableList;
	private ListView availableList;
	/**
	 * Created in onResponse for flag 1; it stays null until an expired reply with at least one
	 * course arrives.
	 */
	private CourseAdapter unavailableAdapter;
	/**
	 * Created in onResponse for flag 0 when the available list is non-empty, and replaced on every
	 * such reply.
	 */
	private CourseAdapter availableAdapter;
	private View availableLayout;
	private View expiredLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.addActivity(this);
		initView();
		// Two separate requests are sent; the flag given to each one (0 or 1) is what routes its
		// reply to the matching branch of onResponse.
		loadAvailableCourses();
		loadUnavailableCourses();
	}

	private void initView() {
		setContentView(R.layout.activity_my_course);
		TitleBackFragment titleBackFragment = (TitleBackFragment) getSupportFragmentManager()
				.findFragmentById(R.id.fragment_title);
		// The menu button is hidden on this screen, although onClick still handles its id by going
		// back.
		titleBackFragment.setMenuVisible(false);
		availableLayout = findViewById(R.id.lyt_available);
		expiredLayout = findViewById(R.id.lyt_unavailable);
	}

	@Override
	public void onClick(View v) {
		NBSEventTraceEngine.onClickEventEnter(v, this);
		
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			onBackPressed();
			break;
		default:
			break;
		}
		NBSEventTraceEngine.onClickEventExit();
	}

	private void loadAvailableCourses() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getInstance(context).getSessionid());
		params.put("uid", App.getInstance(context).getUid());
		// Asks for the first page with up to 100 entries; no later pages are requested, so courses
		// beyond 100 are not loaded.
		params.put("pagesize", "100");
		params.put("pagecurrent", "1");
		requestData("https://api2.talnono.cn/Api/mycourse.ashx", params, 0);
	}

	private void loadUnavailableCourses() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sessionid", App.getInstance(context).getSessionid());
		params.put("uid", App.getInstance(context).getUid());
		params.put("pagesize", "100");
		params.put("pagecurrent", "1");
		requestData("https://api2.talnono.cn/Api/mycourse_expired.ashx", params, 1);
	}

	@Override
	protected void onResponse(JSONObject json, int flag) {
		super.onResponse(json, flag);
		switch (flag) {
		case 0:
			// Both endpoints answer with a val array whose first object holds data. When data is
			// absent, parsing is skipped and App's list keeps its previous contents.
			JSONArray list = json.optJSONArray("val").optJSONObject(0)
					.optJSONArray("data");
			if (list != null) {
				int num = list.length();
				// Cleared only once a data array is present, so a reply replaces the list rather
				// than appending to it.
				App.getInstance(context).getAvailableCourses().clear();
				for (int i = 0; i < num; i++) {
					JSONObject obj = list.optJSONObject(i);
					Course c = new Course();
					c.setEndTime(obj.optString("endtime"));
					c.setAgreementId(obj.optString("agreementid"));
					c.setCurState(obj.optString("curstate"));
					c.setStudyTime(obj.optString("studytime"));
					c.setCourseId(obj.optInt("courseid"));
					c.setCourseType(obj.optString("coursetype"));
					c.setRemainderTime(obj.optString("remaindertime"));
					c.setCourseName(obj.optString("coursename"));
					c.setIsvideo(obj.optString("isvideo"));
					c.setIsyearsquestion(obj.optString("isyearsquestion"));
					App.getInstance(context).getAvailableCourses().add(c);
				}
			}
			// Decides visibility from App's list after parsing, so a reply without data can still
			// show courses kept from an earlier reply.
			if (App.getInstance(context).getAvailableCourses().size() > 0) {
				availableList = (ListView) findViewById(R.id.list_available_course);
				availableAdapter = new CourseAdapter(context, 0, App.getInstance(context)
						.getAvailableCourses());
				availableList.setAdapter(availableAdapter);
				availableLayout.setVisibility(View.VISIBLE);
			} else {
				availableLayout.setVisibility(View.GONE);
			}
			break;
		case 1:
			JSONArray expiredCourses = json.optJSONArray("val").optJSONObject(0)
					.optJSONArray("data");
			if (expiredCourses != null) {
				int num = expiredCourses.length();
				// Same replace-on-reply rule as the available branch, applied to App's expired
				// list.
				App.getInstance(context).getUnAvailableCourses().clear();
				for (int i = 0; i < num; i++) {
					JSONObject obj = expiredCourses.optJSONObject(i);
					Course c = new Course();
					c.setEndTime(obj.optString("endtime"));
					c.setAgreementId(obj.optString("agreementid"));
					c.setCurState(obj.optString("curstate"));
					c.setStudyTime(obj.optString("studytime"));
					c.setCourseId(obj.optInt("courseid"));
					c.setCourseType(obj.optString("coursetype"));
					c.setRemainderTime(obj.optString("remaindertime"));
					c.setCourseName(obj.optString("coursename"));
					// Expired entries set the same fields as available ones except isvideo and
					// isyearsquestion, which are left unset here.
					App.getInstance(context).getUnAvailableCourses().add(c);
				}
			}
			if (App.getInstance(context).getUnAvailableCourses().size() > 0) {
				unavailableList = (ListView) findViewById(R.id.list_unavailable_course);
				// Type 1 gives expired rows the lighter text colors in getView.
				unavailableAdapter = new CourseAdapter(context, 1, App.getInstance(
						context).getUnAvailableCourses());
				unavailableList.setAdapter(unavailableAdapter);
				unavailableList
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								NBSEventTraceEngine.onItemClickEnter(view, position, this);
								NBSEventTraceEngine.onItemClickExit();
							}
						});
				expiredLayout.setVisibility(View.VISIBLE);
			} else {
				expiredLayout.setVisibility(View.GONE);
			}
			break;
		}
	}

	public class CourseAdapter extends ArrayAdapter<Course> {

		/**
		 * Row style: 0 gives the darker available colors, and any other value gives the lighter
		 * expired colors.
		 */
		int type;

		public CourseAdapter(Context context, int resource, List<Course> objects) {
			super(context, resource, objects);
			// The constructor's second argument serves as the style flag. ArrayAdapter also
			// receives it as a layout id, but getView is overridden and inflates item_my_course
			// itself, so the superclass never uses that id for rows.
			this.type = resource;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflates only when no recycled row is offered; otherwise the ViewHolder from the tag
			// is reused.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.item_my_course, null);
				holder.titleView = (TextView) convertView
						.findViewById(R.id.itemTitle);
				holder.typeView = (TextView) convertView
						.findViewById(R.id.itemType);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.titleView.setText(this.getItem(position).getCourseName());
			holder.typeView.setText(this.getItem(position).getCourseType());
			// Colors are set on every call, because a recycled row could otherwise keep colors
			// from an earlier binding.
			if (type == 0) {
				holder.titleView.setTextColor(Color.parseColor("#000000"));
				holder.typeView.setTextColor(Color.parseColor("#666460"));
			} else {
				holder.titleView.setTextColor(Color.parseColor("#666460"));
				holder.typeView.setTextColor(Color.parseColor("#9A9691"));
			}
			return convertView;
		}

		class ViewHolder {
			TextView titleView;
			TextView typeView;
		}
	}

}
