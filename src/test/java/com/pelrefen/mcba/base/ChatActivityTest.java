/*
 * Robolectric tests that drive the chat flow end to end through TestHost, which takes server posts
 * and launches activities. Each test signs a user in through the main screen's chat link and
 * SignInActivity's form (signIn), then drives ChatActivity or AdminChatActivity. What reached the
 * server is checked through getList.php (messages), and what reached the screen through the list
 * adapters. AsyncTasks run in submit order on one background thread, and waitFor polls until a
 * background result shows. setUp clears the static Firebase sign-in and ChatActivity.running so
 * one test's state does not leak into the next.
 */
package com.pelrefen.mcba.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pelrefen.mcba.base.chat.AdminChatActivity;
import com.pelrefen.mcba.base.chat.ChatActivity;
import com.pelrefen.mcba.base.chat.ConversationItem;
import com.pelrefen.mcba.base.chat.GenericArrayListItem;
import com.pelrefen.mcba.base.data.ListBuilder;
import com.pelrefen.mcba.base.data.PhpInterface;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    private static final String EXPERT = "expert@mail.example";
    private TestHost host;
    /**
     * A single thread makes tasks finish in the order they were submitted, so an empty task
     * submitted later completes only after all earlier ones.
     */
    private final ExecutorService tasks = Executors.newSingleThreadExecutor(); // the AsyncTasks, in order

    @Before
    public void setUp() throws Exception {
        FirebaseAuth.getInstance().signOut();
        ChatActivity.running = false;
        host = new TestHost();
        // AsyncTask background work goes to this executor, so it runs on a real thread and the
        // tests wait for it with waitFor or an empty task.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void userChatsWithTheExpertThroughTheServer() throws Exception {
        // Registers the expert's email with a push id so the chat has a recipient. Without it the
        // chat shows its toast and closes, as withoutAnExpertTheChatSaysSoAndCloses checks.
        host.post("register.php", "action", "login", "email", EXPERT, "pushid", "expert-token");
        String user = "chat.user7@mail.example";
        ChatActivity chat = host.start(Robolectric.buildActivity(ChatActivity.class,
                signIn(host.launch().get(), user))).get();
        ListView list = chat.findViewById(R.id.list);
        // The no-op task can finish only after every task submitted before it, so get() returns
        // once the conversation's first load has run.
        tasks.submit(() -> { }).get(); // the conversation's first load is in before anything is sent
        TestHost.idle();

        // Empty text sends nothing, so after two clicks the server holds only "Hello", which is
        // why one message is awaited.
        send(chat, "");
        send(chat, "Hello");
        TestHost.waitFor(() -> messages(user).length() == 1);
        Date sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(messages(user).getJSONObject(0).getString("time"));
        // The server's time stamp must lie within 60000 ms of the test clock, so it has to come
        // from the moment of sending.
        assertTrue(Math.abs(sent.getTime() - System.currentTimeMillis()) < 60000);
        send(chat, "Anyone there?");
        TestHost.waitFor(() -> messages(user).length() == 2);
        assertEquals("Anyone there?", messages(user).getJSONObject(1).getString("message"));
        assertEquals(2, list.getAdapter().getCount());
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // The same two messages are also written to the Firebase database under messages/ and the
        // signed-in user's uid.
        assertEquals(2, FirebaseDatabase.getInstance().getReference().child("messages/" + uid).getChildren().size());

        // the expert answers; the chat push's broadcast makes the open chat reload from the server
        host.post("chatMessageInput.php", "sender_token", "expert-token", "message", "How can I help?",
                "conversation_id", messages(user).getJSONObject(0).getString("conversation_id"),
                "date", "2024-05-06 10:00:00");
        // The broadcast is sent by hand here; chatPushNotifiesAndReachesWhatIsOpen covers the path
        // through the messaging service.
        LocalBroadcastManager.getInstance(chat).sendBroadcast(new Intent(ChatActivity.BROADCAST_CHAT));
        TestHost.waitFor(() -> list.getAdapter().getCount() == 3);
        // Row 1 is the user's second message, laid out on the sent side; row 2 is the expert's
        // reply on the received side (see side()).
        assertEquals(Gravity.END, side(list, 1));
        assertEquals(Gravity.START, side(list, 2));
        assertEquals("How can I help?", ((TextView) row(list, 2).findViewById(R.id.message)).getText());

        shadowOf(chat).clickMenuItem(R.id.sign_out_menu); // the chat closes for the sign-in screen
        assertTrue(chat.isFinishing());
        // Signing out both finishes the chat and starts SignInActivity, read from the chat's next
        // started intent.
        assertEquals(SignInActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void repliesWithoutTheExpectedDataGiveNothing() throws Exception {
        // The list holds one item beforehand, so the test shows consumeData clears it, not merely
        // that it adds nothing, when the reply has only a result field.
        ArrayList<GenericArrayListItem> items = new ArrayList<>(List.of(new ConversationItem()));
        new ListBuilder<>(items).consumeData(new JSONObject("{\"result\":\"error\"}"));
        assertTrue(items.isEmpty());
        assertNull(new PhpInterface().getToken("user.one@mail.example")); // its server is not reachable here
    }

    @Test
    public void withoutAnExpertTheChatSaysSoAndCloses() {
        // No expert is registered in this test, and only create() is run before the toast and
        // finish are checked.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                signIn(host.launch().get(), "chat.user7b@mail.example")).create().get();
        assertEquals("The Expert has not been defined yet!", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void expertListsTheConversationsAndAnswersOne() throws Exception {
        String user = "chat.user8@mail.example";
        host.post("register.php", "action", "login", "email", user, "pushid", "user8-token",
                "first_name", "Sam", "last_name", "Reed");
        // The user's first message is posted before any chat is open, with the user's token as
        // sender and no conversation id.
        host.post("chatMessageInput.php", "sender_token", "user8-token", "message", "Open today?", "date", "2024-05-06 09:00:00");

        // the expert signs in on this device, so the device's token is the expert's
        ChatActivity first = Robolectric.buildActivity(ChatActivity.class,
                signIn(host.launch().get(), EXPERT)).create().get();
        // With the expert's email on this device, ChatActivity finishes at once and starts
        // AdminChatActivity, whose intent is taken from the next started activity.
        assertTrue(first.isFinishing());
        AdminChatActivity admin = host.start(Robolectric.buildActivity(AdminChatActivity.class,
                shadowOf(first).getNextStartedActivity())).get();
        RecyclerView conversations = admin.findViewById(R.id.recyclerView);
        // Waits for both the conversation row and the display name loaded for the user's email,
        // since the click and the name check below rely on both.
        TestHost.waitFor(() -> conversations.getAdapter().getItemCount() == 1
                && "Sam Reed".equals(Settings.getInstance().getDisplayNames().get(user)));
        // A RecyclerView creates no child views until it is measured and laid out, so a 480 by 800
        // pass is run by hand before getChildAt(0).
        conversations.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        conversations.layout(0, 0, 480, 800);
        View item = conversations.getChildAt(0);
        assertEquals(user, ((TextView) item.findViewById(R.id.textView)).getText().toString());
        item.performClick();

        ChatActivity chat = host.start(Robolectric.buildActivity(ChatActivity.class,
                shadowOf(admin).getNextStartedActivity())).get();
        ListView list = chat.findViewById(R.id.list);
        TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
        // The name view shows the first and last names registered for the user, padded with one
        // space on each side.
        assertEquals(" Sam Reed ", ((TextView) row(list, 0).findViewById(R.id.name)).getText().toString());
        send(chat, "Yes, until six.");
        TestHost.waitFor(() -> messages(user).length() == 2);
        JSONObject reply = messages(user).getJSONObject(1);
        assertEquals("Yes, until six.", reply.getString("message"));
        assertEquals("", reply.getString("author")); // the server's mark of the expert
    }

    @Test
    public void chatPushNotifiesAndReachesWhatIsOpen() throws Exception {
        // The service is created without any screen, and onMessageReceived is called directly with
        // built RemoteMessages.
        McbaFirebaseMessagingService service =
                Robolectric.buildService(McbaFirebaseMessagingService.class).create().get();
        List<Intent> updates = new ArrayList<>();
        // Registered on the application, so it counts conversation-list broadcasts across all
        // three cases; only the first case sends one, so the count stays at 1 at the end.
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates.add(intent);
            }
        }, new IntentFilter(AdminChatActivity.UPDATE_CONVERSATION_LIST));

        // nothing open: a notification, and the conversation list is told
        service.onMessageReceived(push("Are you there?"));
        TestHost.idle();
        // notified() reads notification id 1, so each of the three cases posts or replaces that
        // same notification.
        assertEquals("Are you there?", notified());
        assertEquals(1, updates.size());

        // main screen open: the chat is started
        MCBAActivity main = host.launch().get();
        // With the main screen up, the push starts ChatActivity instead of telling the
        // conversation list.
        service.onMessageReceived(push("Still there?"));
        assertEquals("Still there?", notified());
        assertEquals(ChatActivity.class.getName(),
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // chat open: it reloads the conversation from the server
        host.post("register.php", "action", "login", "email", EXPERT, "pushid", "expert-token");
        ChatActivity chat = host.start(Robolectric.buildActivity(ChatActivity.class,
                signIn(main, "chat.user9@mail.example"))).get();
        host.post("chatMessageInput.php", "sender_token", "expert-token", "message", "Welcome!",
                "recipient", FirebaseInstanceId.getInstance().getToken(), "date", "2024-05-06 11:00:00");
        service.onMessageReceived(push("Welcome!"));
        ListView list = chat.findViewById(R.id.list);
        // The push carries the text, but the list reaches one row only by reloading from the
        // server, since nothing was sent from this chat.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Welcome!", notified());
        assertEquals(1, updates.size());
    }

    /** Opens the chat from the main screen as a page link does and signs in through SignInActivity's form. */
    private Intent signIn(MCBAActivity main, String email) {
        // followLink must report the link as handled, or no ChatActivity is started to read below.
        assertTrue(TestHost.followLink(main, "mcba://chat"));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(main).getNextStartedActivity()).create().get();
        SignInActivity signIn = host.start(Robolectric.buildActivity(SignInActivity.class,
                shadowOf(chat).getNextStartedActivity())).get();
        int[] fields = {R.id.field_fname, R.id.field_lname, R.id.field_email, R.id.field_password,
            R.id.field_confirm_password};
        // Values pair with fields by position; the password and its confirmation match.
        String[] values = {"Pat", "Lee", email, "secret1", "secret1"};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) signIn.findViewById(fields[i])).setText(values[i]);
        }
        signIn.findViewById(R.id.email_create_account_button).performClick();
        // A successful account creation finishes the form. Its next started intent reopens the
        // chat and is returned for the caller to build.
        assertTrue(signIn.isFinishing());
        return shadowOf(signIn).getNextStartedActivity();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txt)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    private static View row(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /** START for the received layout, END for the sent one. */
    private static int side(ListView list, int i) {
        // The mask keeps only the horizontal part, START or END included, and drops the vertical
        // bits, so START combined with CENTER_VERTICAL still equals START.
        return ((LinearLayout) row(list, i)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK;
    }

    private String notified() {
        NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the extras key that NotificationCompat fills from setContentText.
        return shadowOf(nm).getNotification(1).extras.getCharSequence("android.text").toString();
    }

    private static RemoteMessage push(String message) {
        // Every push carries the same data apart from its message: type "activity_chat" with the
        // expert as sender and a fixed conversation id.
        return new RemoteMessage(Map.of("type", "activity_chat", "message", message, "date", "2024-05-06 11:00:00",
                "sender", EXPERT, "conversation_id", "1", "token", "expert-token", "photoURL", ""), null);
    }

    private JSONArray messages(String user) {
        try {
            // Checked exceptions cannot leave the waitFor lambdas, so any failure here is rethrown
            // as an AssertionError.
            return new JSONObject(host.post("getList.php", "list_type", "message_list", "user_email", user))
                    .getJSONArray("list");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
