/*
 * Lists the payees saved for the current user and lets the user wipe them. The payees are kept in
 * a preferences file named after the uid, as three comma-joined strings (names, account numbers
 * and types) whose entries line up by index. When all three strings exist, they are split and
 * zipped into one row per index for a SimpleAdapter, and the list replaces the empty view. When
 * any of them is missing, the layout's own visibility is left as it is. The clear button empties
 * the whole file and switches back to the empty view.
 */
package cn.talnono.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.talnono.App;
import cn.talnono.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectPayee extends cn.talnono.main.BaseActivity {

	private TextView emptyView;
	private TextView clearButton;
	private ListView payeeList;

	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rebate_selectpayee);

		emptyView = (TextView) findViewById(R.id.rebate_selectpayee_none);
		clearButton = (TextView) findViewById(R.id.rebate_selectpayee_listview_clear);
		payeeList = (ListView) findViewById(R.id.rebate_selectpayee_listview);

		// Adding the uid to the file name gives each account its own payee list.
		prefs = getSharedPreferences("selectPayee"
				+ App.getAccount(this).getUid(), MODE_PRIVATE);

		String payNames = prefs.getString("getPayName", null);
		String accountNumbers = prefs.getString("getAccountNumber", null);
		String accountTypes = prefs.getString("getAccountType", null);

		// All three strings are needed to build a row; if any is missing, nothing is bound.
		if (payNames != null && accountNumbers != null
				&& accountTypes != null) {

			String[] pnArray = payNames.split(",");
			String[] anArray = accountNumbers.split(",");
			String[] atArray = accountTypes.split(",");

			emptyView.setVisibility(View.GONE);
			payeeList.setVisibility(View.VISIBLE);
			clearButton.setVisibility(View.VISIBLE);

			List<Map<String, String>> data = new ArrayList<Map<String, String>>();
			// Uses the shortest of the three arrays so that no index runs past an array, e.g. 3
			// names, 2 numbers and 3 types: 3 < 2 is false, giving 2, and min(2, 3) = 2 rows.
			int size = pnArray.length == anArray.length ? pnArray.length
					: (pnArray.length < anArray.length ? pnArray.length
							: anArray.length);
			size = Math.min(size, atArray.length);

			for (int i = 0; i < size; i++) {
				Map<String, String> row = new HashMap<String, String>();
				row.put("PayName", pnArray[i]);
				row.put("AccountNumber", anArray[i]);
				row.put("AccountType", atArray[i]);
				data.add(row);
			}
			// The three keys are bound in order to the name, number and type views of each item.
			SimpleAdapter adapter = new SimpleAdapter(this, data,
					R.layout.rebate_selectpayee_listview_item, new String[] {
							"PayName", "AccountNumber", "AccountType" },
					new int[] { R.id.rebate_selectpayee_listview_item_payname,
							R.id.rebate_selectpayee_listview_item_accountnumber,
							R.id.rebate_selectpayee_listview_item_accounttype });
			payeeList.setAdapter(adapter);
		}

		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// clear() removes every key in this user's file, not just the payee strings, and
				// commit() writes the change synchronously.
				prefs.edit().clear().commit();
				emptyView.setVisibility(View.VISIBLE);
				payeeList.setVisibility(View.GONE);
				clearButton.setVisibility(View.GONE);
			}
		});

	}
}
