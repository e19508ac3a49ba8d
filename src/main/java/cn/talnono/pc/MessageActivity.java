/*
 * Lists the locally stored push messages and offers an edit mode for selecting and deleting them.
 * initViews loads the messages from MessageDao, reverses them and shows them through
 * MessageSelectAdapter. That adapter's isEditing flag and checkedStates array are driven by the
 * title bar's right button and by the bottom bar's select-all and delete buttons. Tapping a row
 * marks the loaded messages read, sets needsRefresh and opens MessageActivityContent; onResume
 * reloads the list from the DAO when that flag is set. Deleting writes to the DAO first and then
 * rebuilds the list from a fresh read.
 */
package cn.talnono.pc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.talnono.R;
import cn.talnono.alipush.MessageDao;
import cn.talnono.alipush.MessageEntity;
import cn.talnono.main.BaseActivity;
import cn.talnono.main.TitleBackFragment;

import com.networkbench.agent.impl.instrumentation.NBSEventTraceEngine;

import java.util.ArrayList;
import java.util.Collections;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout bottomBar;
    private ListView messageList;
    private MessageSelectAdapter messageAdapter;
    private MessageDao messageDao;
    private ArrayList<MessageEntity> messages;
    /**
     * Records whether the last select-all press checked every row; it decides both the value
     * written on the next press and the button label.
     */
    private boolean allSelected = false;
    private Button selectAllButton;
    private Button deleteButton;
    private TextView titleView;
    /**
     * Set once the rows have been marked read, telling onResume to reload from the DAO.
     */
    private boolean needsRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_message);
        initViews();
    }

    private void initViews() {

        TitleBackFragment fragment = (TitleBackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        // Kept so the delete handler can set the label back to the edit text once the list becomes
        // empty.
        titleView = fragment.getRightText();

        messageList = (ListView) findViewById(R.id.act_message_listview);
        // The empty-state image replaces the list whenever the adapter has no rows.
        messageList.setEmptyView(findViewById(R.id.notice_none_img));
        bottomBar = (LinearLayout) findViewById(R.id.act_message_bottom);
        selectAllButton = (Button) findViewById(R.id.act_message_btn_all_select);
        deleteButton = (Button) findViewById(R.id.act_message_btn_delete);
        selectAllButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        messageDao = new MessageDao(this);
        messages = messageDao.getAll();
        // Rows are shown in the reverse of the DAO's order. Every reload repeats this step so that
        // indices into messages match adapter rows and checkedStates slots.
        Collections.reverse(messages);
        messageAdapter = new MessageSelectAdapter(this, 0, messages);
        fragment.setRightButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NBSEventTraceEngine.onClickEventEnter(view, this);
                // Edit mode is not opened when no messages are loaded, so the bottom bar does not
                // appear over an empty list.
                if(messages == null){
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                if(messages.size() == 0){
                    showMessage("数据为空，无法编辑！");
                    NBSEventTraceEngine.onClickEventExit();
                    return;
                }
                // Each press toggles edit mode, relabels the button and shows or hides the bottom
                // bar; notifyDataSetChanged redraws the rows so the adapter can reflect the new
                // mode.
                messageAdapter.isEditing = !messageAdapter.isEditing;
                if (messageAdapter.isEditing) {
                    ((TextView) view).setText("取消");
                    messageAdapter.notifyDataSetChanged();
                    bottomBar.setVisibility(View.VISIBLE);
                } else {
                    ((TextView) view).setText("编辑");
                    messageAdapter.notifyDataSetChanged();
                    bottomBar.setVisibility(View.GONE);
                }
                NBSEventTraceEngine.onClickEventExit();
            }
        }, "编辑");

        messageList.setAdapter(messageAdapter);
        messageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                NBSEventTraceEngine.onItemClickEnter(view, position, this);
                try {
                    // Every loaded message is marked read and written back, whichever row was
                    // tapped. An exception stops the loop and skips setting needsRefresh, but the
                    // content screen still opens.
                    for (int j = 0; j < messages.size(); j++) {
                        MessageEntity messageEntity = messages.get(j);
                        messageEntity.setRead(true);
                        messageDao.update(messageEntity);
                    }
                    needsRefresh = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(MessageActivity.this, MessageActivityContent.class);
                MessageActivity.this.startActivity(intent);
                NBSEventTraceEngine.onItemClickExit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsRefresh && messageAdapter != null && messageDao != null) {
            // clear empties the adapter's own backing list, which at first is the same object as
            // messages, before the fresh list from the DAO is copied in. After the first reload,
            // the field and the adapter hold separate lists with the same entries.
            messageAdapter.clear();
            messages = messageDao.getAll();
            Collections.reverse(messages);
            messageAdapter.addAll(messages);
            messageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        NBSEventTraceEngine.onClickEventEnter(v, this);
        switch (v.getId()) {
            case R.id.act_message_btn_all_select:
                try {
                    if(messageAdapter != null && messageAdapter.checkedStates != null) {
                        // Every slot is set to the opposite of allSelected, and then the flag
                        // flips. Starting from false, all rows become checked and the label
                        // changes to the deselect-all text.
                        for (int i = 0; i < messageAdapter.checkedStates.length; i++) {
                            messageAdapter.checkedStates[i] = !allSelected;
                        }
                        allSelected = !allSelected;
                        selectAllButton.setText(allSelected ? "全不选" : "全选");
                        messageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.act_message_btn_delete:
                try {
                    if(messageAdapter == null || messageAdapter.checkedStates == null){
                        break;
                    }

                    if(messages != null){
                        for (int i = 0; i < messageAdapter.checkedStates.length; i++) {
                            if (messageAdapter.checkedStates[i] && messageDao != null) {
                                // checkedStates may be longer than messages, so the loop stops at
                                // the first checked slot past the end. For example, with 3
                                // messages and slots 0 and 2 checked, messages 0 and 2 are
                                // deleted.
                                if(i == messages.size()){
                                    break;
                                }
                                Log.i("MessageActivity", "Delete " + i);
                                // Deletion goes by index into messages, which matches the adapter
                                // row because both hold the same reversed order.
                                messageDao.del(messages.get(i));
                            }
                        }
                        for (int i = 0; i < messageAdapter.checkedStates.length; i++) {
                            // Checks are cleared before the reload so that no stale selection
                            // carries over to rows that shift into deleted positions.
                            messageAdapter.checkedStates[i] = false;
                        }
                        allSelected = false;
                        selectAllButton.setText("全选");
                        messages = messageDao.getAll();
                        Collections.reverse(messages);
                        messageAdapter.clear();
                        messageAdapter.addAll(messages);
                        // When nothing is left, edit mode ends and the bottom bar and button label
                        // are reset, matching the state the right-button listener produces when
                        // editing is cancelled.
                        if (messages.size() == 0) {
                            messageAdapter.isEditing = false;
                            if (bottomBar != null) {
                                bottomBar.setVisibility(View.GONE);
                            }
                            titleView.setText("编辑");
                        }
                        messageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        NBSEventTraceEngine.onClickEventExit();
    }

}
