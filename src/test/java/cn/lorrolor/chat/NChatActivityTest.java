/*
 * Drives the chat window end to end: opened from the Cordova plug-in's startChat, sending texts to
 * the test servers and showing agent replies. It runs once over MQTT push, once by pull with the
 * broker address blanked, and once where no server answers. The private chat helper holds the
 * shared send-and-receive checks. tearDown puts the broker address back and logs out, since one
 * test blanks it and the SDK state outlives each test.
 */
package cn.lorrolor.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.lorrolor.R;
import cn.lorrolor.StandIn;
import cn.lorrolor.account.XNAccountManager;
import cn.lorrolor.api.Lorrolor;
import cn.lorrolor.manager.SDKCoreManager;
import cn.lorrolor.multilingual.LocaleUtils;
import cn.lorrolor.network.connFactory.NConnFactory;
import cn.lorrolor.start.CordovaCalls;

import com.quanotra.cordova.QuanotraLorrolorCustomerService.QuanotraLorrolorCustomerService;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class NChatActivityTest {
    /**
     * Using the plug-in's site id keeps chats started through Cordova and those started directly
     * on the same site.
     */
    private static final String SITE = QuanotraLorrolorCustomerService.siteId;
    private final StandInServers servers = StandIn.SERVERS;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SDKCoreManager.getInstance().getServer("test").put("im_mqtt_server", StandIn.SETTINGS.getProperty("im_mqtt_server"));
        Lorrolor.getInstance().logout();
    }

    @Test
    public void startChatOpensTheWindowForTheTemplateInTheSavedLanguage() {
        LocaleUtils.saveUserLocale(app, Locale.ENGLISH);
        CordovaCalls calls = CordovaCalls.open();
        // The reply ends with the plug-in's string result, which the bridge prefixes with s.
        assertTrue(calls.call("QuanotraLorrolorCustomerService", "startChat", "[]").endsWith(" s打开客服聊天框"));
        Intent started = shadowOf(calls.getActivity()).getNextStartedActivity();
        assertEquals(NChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(QuanotraLorrolorCustomerService.templateId, started.getStringExtra(NChatActivity.TEMPLATE_ID));

        NChatActivity window = Robolectric.buildActivity(NChatActivity.class, started).setup().get();
        // The saved English locale must reach the window's configuration, and each label is
        // compared with its resource as resolved in that locale.
        assertEquals("en", window.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(window.getString(R.string.nt_chat_title), ((TextView) window.findViewById(R.id.nt_chat_title)).getText());
        assertEquals(window.getString(R.string.nt_chat_hint), ((EditText) window.findViewById(R.id.nt_chat_input)).getHint());
        Button send = window.findViewById(R.id.nt_chat_send);
        assertEquals(window.getString(R.string.nt_chat_send), send.getText());
        // The tests use the send button's enabled state as the sign that the window has connected.
        StandIn.await("the window connects", send::isEnabled);
    }

    @Test
    public void chatsOverMqtt() throws Exception {
        servers.pullIntervalMillis = 60000; // so that the reply can only come by push
        try {
            chat("tpl-mqtt");
        } finally {
            // Restores the one-second pull interval that the other tests rely on.
            servers.pullIntervalMillis = 1000;
        }
        String broker = StandIn.SETTINGS.getProperty("im_mqtt_server");
        // The MQTT connection is registered under a connect key derived from the broker URL.
        // Logout must end the server session and remove that key.
        assertNotNull(NConnFactory.getConnectionByConnectkey(NConnFactory.getConnectkeyByUrl(broker)));
        String ntid = XNAccountManager.getInstance().ntid;
        Lorrolor.getInstance().logout();
        StandIn.await("the session ends", () -> !servers.hasLiveSession(SITE, ntid));
        assertNull(NConnFactory.getConnectkeyByUrl(broker));
    }

    @Test
    public void chatsByPullWithoutBroker() throws Exception {
        Lorrolor.getInstance().initSDK(app, SITE);
        SDKCoreManager.getInstance().getServer("test").put("im_mqtt_server", "");
        // These are the MQTT clients connected before the chat. Afterwards none may be new, so the
        // chat must have gone by pull alone.
        Set<String> clients = servers.connectedMqttClients();
        chat("tpl-pull");
        assertTrue(clients.containsAll(servers.connectedMqttClients()));
    }

    @Test
    public void saysSoInTheWindowWhenItCannotConnect() throws Exception {
        Lorrolor.getInstance().initSDK(app, SITE);
        // With the servers stopped, the window is opened with no template id and must show exactly
        // one failure line and keep send disabled.
        servers.stop();
        try {
            NChatActivity window = Robolectric.buildActivity(NChatActivity.class, new Intent(app, NChatActivity.class)).setup().get();
            ListAdapter conversation = ((ListView) window.findViewById(R.id.nt_chat_list)).getAdapter();
            StandIn.await("the failure shows", () -> conversation.getCount() == 1);
            assertEquals(window.getString(R.string.nt_chat_connect_failed), conversation.getItem(0));
            assertFalse(window.findViewById(R.id.nt_chat_send).isEnabled());
        } finally {
            servers.start();
        }
    }

    /**
     * Opens the window for a template, sends two texts, has the agent answer twice, and checks
     * both sides in order, on the server and in the list.
     */
    private void chat(String template) throws Exception {
        Lorrolor.getInstance().initSDK(app, SITE);
        Intent intent = new Intent(app, NChatActivity.class).putExtra(NChatActivity.TEMPLATE_ID, template);
        NChatActivity window = Robolectric.buildActivity(NChatActivity.class, intent).setup().get();
        EditText input = window.findViewById(R.id.nt_chat_input);
        Button send = window.findViewById(R.id.nt_chat_send);
        StandIn.await("the connection is up", send::isEnabled);

        // A click with empty input must send nothing; otherwise the server's document list and the
        // four list rows below would hold an extra entry.
        send.performClick();
        input.setText("第一句");
        send.performClick();
        assertEquals("", input.getText().toString());
        input.setText("第二句");
        send.performClick();
        // The server records documents per site and template, in arrival order.
        StandIn.await("both texts reach the server", () -> servers.documents(SITE, template).size() >= 2);
        assertEquals(Arrays.asList("第一句", "第二句"), servers.documents(SITE, template));

        // Replies are published with the visitor's ntid as target, which is how they reach this
        // window.
        StandIn.reply(SITE, XNAccountManager.getInstance().ntid, "您好");
        StandIn.reply(SITE, XNAccountManager.getInstance().ntid, "再见");
        ListAdapter conversation = ((ListView) window.findViewById(R.id.nt_chat_list)).getAdapter();
        // Four rows: the two sent texts formatted with nt_chat_me, then the two replies formatted
        // with nt_chat_agent.
        StandIn.await("both replies show", () -> conversation.getCount() == 4);
        assertEquals(Arrays.asList(window.getString(R.string.nt_chat_me, "第一句"), window.getString(R.string.nt_chat_me, "第二句"),
                window.getString(R.string.nt_chat_agent, "您好"), window.getString(R.string.nt_chat_agent, "再见")),
                Arrays.asList(conversation.getItem(0), conversation.getItem(1), conversation.getItem(2), conversation.getItem(3)));
    }
}
