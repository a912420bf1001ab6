/*
 * Shows one chat with a customer-service template. onCreate builds the list and input, keeps send
 * disabled and registers with Lorrolor.openChat, which answers through this class's successed or
 * failed. Incoming messages arrive on IM threads and are posted to the UI thread, while typed text
 * is published directly through NIMClient and echoed into the same list. onDestroy unregisters the
 * window so later messages are no longer delivered to it.
 */
package cn.lorrolor.chat;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import cn.lorrolor.R;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.inf.outer.LorrolorCoreCallback;
import cn.lorrolor.multilingual.NTMultilingualManger;
import cn.lorrolor.network.imInf.NIMClient;
import cn.lorrolor.network.message.NIMMessage;
import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.util.UUID;

/**
 * 客服聊天窗口：对话（自己发的与收到的文档消息）、输入框与发送按钮。
 * 发送按钮在 IM 连接可用之后才能用。
 */
public class NChatActivity extends Activity implements LorrolorCoreCallback {
    public static final String TEMPLATE_ID = "templateId";

    private String templateId;
    private ArrayAdapter<String> conversation;
    private EditText input;
    private Button send;

    @Override
    protected void attachBaseContext(Context newBase) {
        // getString and the layout resolve through the context the multilingual manager returns
        // for newBase.
        super.attachBaseContext(NTMultilingualManger.getInstance().attachBaseContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nt_chat);
        // Null when the starting intent has no such extra.
        templateId = getIntent().getStringExtra(TEMPLATE_ID);
        conversation = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.nt_chat_list)).setAdapter(conversation);
        input = findViewById(R.id.nt_chat_input);
        send = findViewById(R.id.nt_chat_send);
        // Stays disabled until successed runs, so nothing can be sent before a connection is up.
        send.setEnabled(false);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });
        // This comes last because openChat may call successed straight away, which reaches send on
        // the UI thread and needs the views to exist.
        Lorrolor.getInstance().openChat(this);
    }

    @Override
    protected void onDestroy() {
        Lorrolor.getInstance().closeChat(this);
        super.onDestroy();
    }

    /** 文本作为文档消息（6）发给客服模板；空文本不发送。 */
    private void sendText() {
        String text = input.getText().toString();
        if (TextUtils.isEmpty(text)) {
            return;
        }
        NIMMessage message = new NIMMessage();
        // Type 6 is the document message, and each send gets a new random message id.
        message.setType(6);
        message.setMessageid(UUID.randomUUID().toString());
        message.setTargetid(templateId);
        message.setContentString(text);
        NIMClient.getInstance().pulishMessage(GlobalUtilFactory.siteId, message);
        // The echo is added right after publishing and does not wait for any result.
        conversation.add(getString(R.string.nt_chat_me, text));
        input.setText("");
    }

    /** Called on an IM thread for each message received. */
    public void onReceiveMessage(final NIMMessage message) {
        // Only document messages are shown; an order message (5), for example, is dropped here.
        if (message.getType() != 6) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversation.add(getString(R.string.nt_chat_agent, message.getContentString()));
            }
        });
    }

    @Override
    public void successed() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                send.setEnabled(true);
            }
        });
    }

    @Override
    public void failed(int error) {
        // Only a notice is added; the send button is not enabled in this case.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversation.add(getString(R.string.nt_chat_connect_failed));
            }
        });
    }
}
