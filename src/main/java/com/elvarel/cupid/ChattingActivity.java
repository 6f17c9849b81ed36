/*
 * Chat screen for one friend. It reads the friend from the intent extras and its own profile from
 * the GeneralData preferences, then lists that friend's Chats rows from conservation.db. Each row
 * shows the message, with "Me" or the friend's name below it. Sending stores the row locally,
 * writes it to Firebase, asks the back end to notify the friend's token, and reloads the list. A
 * local "Conservation" broadcast also triggers a reload.
 */
package com.elvarel.cupid;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvarel.cupid.app.AppHandler;
import com.google.firebase.database.FirebaseDatabase;

import java.util.HashMap;
import java.util.Map;

/**
 * The chat with one friend (extras fId, fName, fImage, token): the local Chats rows of that friend,
 * sending through Firebase Conservation/<fId>/<myId>; the launch's sync adds that friend's messages
 * to Chats.
 */
public class ChattingActivity extends AppCompatActivity {

    // The friend's id while the chat is in front, else null.
    public static String isChatting;
    String fId, fName, token;
    String myId, myName, myImage, myToken, web_link;
    SQLiteDatabase db;
    SimpleCursorAdapter adapter;
    EditText et_message;

    /**
     * Registered in onCreate and removed in onDestroy, so the list reloads even while the screen
     * is paused.
     */
    final BroadcastReceiver conservationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            load();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);
        Intent intent = getIntent();
        fId = intent.getStringExtra("fId");
        fName = intent.getStringExtra("fName");
        token = intent.getStringExtra("token");
        SharedPreferences sharedPreferences = getSharedPreferences("GeneralData", MODE_PRIVATE);
        myId = sharedPreferences.getString("userId", "");
        myName = sharedPreferences.getString("userName", "");
        myImage = sharedPreferences.getString("profileUrl", "");
        myToken = sharedPreferences.getString("token", "");
        web_link = sharedPreferences.getString("webLink", "");
        setTitle(fName);

        // Same file as MainActivity's dbPath. If the Chats table does not exist yet, the query in
        // load throws.
        db = SQLiteDatabase.openOrCreateDatabase(getFilesDir().getPath() + "/databases/conservation.db", null);
        // Starts with no cursor; load supplies one. The msg column goes to text1 and who goes to
        // text2.
        adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"msg", "who"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        ListView lv_chat = findViewById(R.id.lv_chat);
        lv_chat.setAdapter(adapter);
        et_message = findViewById(R.id.et_message);
        findViewById(R.id.bt_send).setOnClickListener(view -> send());

        LocalBroadcastManager.getInstance(this).registerReceiver(conservationReceiver, new IntentFilter("Conservation"));
        load();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set in onResume rather than onCreate, so coming back to this chat marks it as open
        // again.
        isChatting = fId;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isChatting = null;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(conservationReceiver);
        // Closes the last cursor before the database it reads from is closed.
        adapter.changeCursor(null);
        db.close();
        super.onDestroy();
    }

    private void send() {
        String message = et_message.getText().toString();
        // Empty text stops here, before anything is stored or sent. Whitespace-only text is not
        // empty, so it is sent.
        if (TextUtils.isEmpty(message)) return;
        // The same millisecond timestamp string is stored locally and in Firebase.
        String time = System.currentTimeMillis() + "";
        save(db, fId, myId, message, time, myImage);

        Map<String, Object> value = new HashMap<>();
        value.put("senderId", myId);
        value.put("message", message);
        value.put("time", time);
        value.put("userName", myName);
        value.put("imageUrl", myImage);
        value.put("token", myToken);
        value.put("seen", 0);
        // setValue replaces the single map at this path, so each send overwrites the previous
        // message there instead of adding to it. seen starts at 0.
        FirebaseDatabase.getInstance().getReference().child("Conservation").child(fId).child(myId).setValue(value);
        // Uses the friend's push token from the intent extra.
        AppHandler.sendNotification(myName, message, token, web_link);
        et_message.setText("");
        load();
    }

    // One message of the chat with chatRoom (the friend's id); the sync stores the friend's ones.
    static void save(SQLiteDatabase db, String chatRoom, String senderId, String message, String time, String imageUrl) {
        // Every row written here gets seen = 1.
        ContentValues content = new ContentValues();
        content.put("chatRoom", chatRoom);
        content.put("senderId", senderId);
        content.put("msg", message);
        content.put("time", time);
        content.put("imageUrl", imageUrl);
        content.put("seen", 1);
        db.insert("Chats", null, content);
    }

    /**
     * CursorAdapter needs an _id column, hence id AS _id. Ordering by id shows rows in insert
     * order. changeCursor closes the previous cursor.
     */
    private void load() {
        adapter.changeCursor(db.rawQuery("SELECT id AS _id, msg, CASE senderId WHEN ? THEN 'Me' ELSE ? END AS who"
                + " FROM Chats WHERE chatRoom=? ORDER BY id", new String[]{myId, fName, fId}));
    }
}
