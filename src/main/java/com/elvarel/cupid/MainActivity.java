/*
 * Hub screen that switches between three lists by menu title. Conversations come from the local
 * database and show in a ListView; friends and requests come from the back end as JSON and show in
 * a RecyclerView. onResume reshows the current list and fetches both remote lists again. Each
 * reply builds a new adapter, and showAdapter attaches the one that matches the list in front.
 * Tapping a conversation opens ChattingActivity with that row's friend. A "Conservation" broadcast
 * reloads the conversations.
 */
package com.elvarel.cupid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.adapters.EngageAdapter;
import com.elvarel.cupid.adapters.NotiAdapter;
import com.elvarel.cupid.models.NotiModel;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The hub: conversations from the local Conservations table, friends and friend requests from the
 * back end, and the way to Cupid and the profile editor.
 */
public class MainActivity extends AppCompatActivity {

    // True while the conversations list shows in front.
    public static boolean isConservationFrag;
    SharedPreferences sharedPreferences;
    String userId, web_link, dbPath;
    /**
     * Kept across onPause, so onResume brings back the list that was last chosen. Starts as
     * "Chats".
     */
    String shown = "Chats";
    ListView lv_conservation;
    RecyclerView recyclerView;
    EditText et_search;
    SimpleCursorAdapter conservationAdapter;
    EngageAdapter engageAdapter;
    NotiAdapter notiAdapter;
    SQLiteDatabase db;

    final BroadcastReceiver conservationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadConservations();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        sharedPreferences = getSharedPreferences("GeneralData", MODE_PRIVATE);
        // A null default means a missing login sends an empty id, since $Http.field turns null
        // into "".
        userId = sharedPreferences.getString("userId", null);
        web_link = sharedPreferences.getString("webLink", "");
        // The same file that ChattingActivity opens.
        dbPath = getFilesDir().getPath() + "/databases/conservation.db";

        lv_conservation = findViewById(R.id.lv_conservation);
        recyclerView = findViewById(R.id.recycler_main);
        et_search = findViewById(R.id.et_search);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        conservationAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"fri_name", "msg_body"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        lv_conservation.setAdapter(conservationAdapter);
        // Positions map straight to cursor rows. getColumnIndexOrThrow throws if a row lacks
        // fri_id, fri_name, fri_image or token.
        lv_conservation.setOnItemClickListener((parent, view, position, id) -> {
            Cursor row = conservationAdapter.getCursor();
            row.moveToPosition(position);
            Intent intent = new Intent(this, ChattingActivity.class);
            intent.putExtra("fId", row.getString(row.getColumnIndexOrThrow("fri_id")));
            intent.putExtra("fName", row.getString(row.getColumnIndexOrThrow("fri_name")));
            intent.putExtra("fImage", row.getString(row.getColumnIndexOrThrow("fri_image")));
            intent.putExtra("token", row.getString(row.getColumnIndexOrThrow("token")));
            startActivity(intent);
        });

        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Until the friends list has loaded, typing does nothing.
                if (engageAdapter != null) engageAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(conservationReceiver, new IntentFilter("Conservation"));
        loadConservations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        show(shown);
        // Both lists are fetched on every resume, whichever one is showing. Each page takes a
        // different field name for the user id.
        getList("friends.php", "userid", true);
        getList("requests.php", "passive_id", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        isConservationFrag = false;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(conservationReceiver);
        // db stays null if the database file never existed while this screen was open.
        if (db != null) db.close();
        super.onDestroy();
    }

    private void loadConservations() {
        // The launch creates the file with its tables; until then there is nothing to show.
        if (db == null) {
            // openOrCreateDatabase would create an empty file here, and the Conservations query
            // would then throw.
            if (!new File(dbPath).exists()) return;
            db = SQLiteDatabase.openOrCreateDatabase(dbPath, null);
        }
        // Newest first by time. changeCursor closes the previous cursor.
        conservationAdapter.changeCursor(db.rawQuery("SELECT id AS _id, * FROM Conservations ORDER BY time DESC", null));
    }

    /**
     * page is appended to web_link, and idField names the POST field that carries userId. Replies
     * arrive on the main thread, so adapters can be replaced directly.
     */
    private void getList(String page, String idField, boolean isFriends) {
        new $Http($Http.RequesMethod.POST).url(web_link + page)
                .field(idField, userId)
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Expects an array of objects, each with active_id, active_name,
                            // active_image, token and seen. A non-array body or a missing key
                            // throws, and the whole reply is dropped, which keeps the old adapter.
                            // Network errors are ignored the same way.
                            JSONArray array = new JSONArray(response);
                            ArrayList<NotiModel> list = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject o = array.getJSONObject(i);
                                list.add(new NotiModel(o.getString("active_id"), o.getString("active_name"),
                                        o.getString("active_image"), o.getString("token"), o.getInt("seen")));
                            }
                            if (isFriends) {
                                engageAdapter = new EngageAdapter(MainActivity.this, list);
                                // A name still typed narrows the reloaded friends too.
                                engageAdapter.getFilter().filter(et_search.getText());
                            } else notiAdapter = new NotiAdapter(MainActivity.this, list);
                            // A list that arrives while another one is showing is kept, and it
                            // appears when show picks it.
                            showAdapter();
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
    }

    // Shows one of the lists: "Chats", "Friends" or "Requests".
    private void show(String list) {
        shown = list;
        // The search box only appears for "Friends".
        isConservationFrag = list.equals("Chats");
        lv_conservation.setVisibility(isConservationFrag ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(isConservationFrag ? View.GONE : View.VISIBLE);
        et_search.setVisibility(list.equals("Friends") ? View.VISIBLE : View.GONE);
        showAdapter();
    }

    private void showAdapter() {
        // Only "Friends" gets engageAdapter. Both "Requests" and "Chats" attach notiAdapter, and
        // under "Chats" the RecyclerView is hidden anyway.
        recyclerView.setAdapter(shown.equals("Friends") ? engageAdapter : notiAdapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Titles are matched as text in onOptionsItemSelected, so renaming one here means changing
        // it there too.
        menu.add("Chats");
        menu.add("Friends");
        menu.add("Requests");
        menu.add("Mr.Cupid");
        menu.add("Edit profile");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getTitle().toString()) {
            case "Mr.Cupid":
                startActivity(new Intent(this, CupidActivity.class));
                break;
            case "Edit profile":
                startActivity(new Intent(this, EditProfileActivity.class));
                break;
            // "Chats", "Friends" and "Requests" reach show. Clearing the search first fires
            // onTextChanged, which resets the friends filter to empty.
            default:
                et_search.setText("");
                show(item.getTitle().toString());
        }
        return super.onOptionsItemSelected(item);
    }
}
