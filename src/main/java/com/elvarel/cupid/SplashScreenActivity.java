package com.elvarel.cupid;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvarel.cupid.utils.NotificationUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;

import org.json.JSONObject;

/**
 * Launch screen. It refreshes the web link and update info, prepares the local SQLite file, starts
 * syncing conversations, and routes onward after two seconds.
 */
public class SplashScreenActivity extends AppCompatActivity {

    SQLiteDatabase db;
    String userId;
    String dbdir;
    String dbPath;
    Boolean checkLogin;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * Static so it persists across instances of this screen. The check in createDatabases uses it
     * so only one listener is attached per process.
     */
    public static ValueEventListener mListener;
    private DatabaseReference dbc;
    private DatabaseReference dbWeb;
    String web_link;
    final String dbName="conservation.db";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        sharedPreferences=getSharedPreferences("GeneralData",MODE_PRIVATE);
        userId=sharedPreferences.getString("userId",null);
        checkLogin=sharedPreferences.getBoolean("autoLogin",false);
        // Read before getAppDataFromFirebase stores a fresh value, so this launch uses the
        // previously saved link.
        web_link=sharedPreferences.getString("webLink","");
        editor=sharedPreferences.edit();
        //getting weblink from firebase
        getAppDataFromFirebase();
        //assign dbc
        dbc= FirebaseDatabase.getInstance().getReference().child("Conservation");
        //get the path of database
        dbdir=this.getFilesDir().getPath()+"/databases/";
        // For example, filesDir + "/databases/conservation.db".
        dbPath=dbdir+ dbName;

        //get update data
        //this will help to check if there is any update available or not
        if (checkLogin)
            getUpdateData();

        //splash
        Thread thread=new Thread(){
            @Override
            public void run() {
                super.run();
                try {
                    //leave the splash screen after two seconds
                    sleep(2000);
                    // Runs on this background thread after the delay. goSomeWhere already calls
                    // finish itself.
                    goSomeWhere();
                    finish();
                }catch (InterruptedException e){
                    e.printStackTrace();
                }
            }
        };
        thread.start();

        //creating database if not have
        createDatabases();

        //get FCM token id
        FirebaseInstallations.getInstance().getId();
        FirebaseMessaging.getInstance().subscribeToTopic("users");
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w("ContentValues", "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                        // Get new FCM registration token
                        String token = task.getResult();
                        // The token is saved in preferences for use elsewhere.
                        editor.putString("token",token);
                        editor.apply();
                    }
                });

    }

    private void getAppDataFromFirebase(){
        dbWeb = FirebaseDatabase.getInstance().getReference().child("web");
        dbWeb.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot datasnapshot) {
                String weblink=datasnapshot.child("weblink").getValue(String.class);
                // A missing "weblink" node yields null here.
                editor.putString("webLink",weblink);
                editor.apply();
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    private void createDatabases(){
        File dbFile=new File(dbdir);
        if (!dbFile.exists()){
            // mkdir creates only the last directory; the files directory above it already exists.
            dbFile.mkdir();
        }
        //if database is not available then create
        File f=new File(dbPath);
        // Tables are created only when the file is absent, so an existing file keeps its old
        // schema. On that first run no fetch is started.
        if (!f.exists()){
            //creating or open database
            db=SQLiteDatabase.openOrCreateDatabase(dbPath,null);
            //creating conservation table
            db.execSQL("Create Table Conservations (id INTEGER PRIMARY KEY, fri_id TEXT," +
                    "fri_name TEXT, fri_image TEXT,msg_body TEXT,time TEXT,senderId TEXT,seen INTEGER,token TEXT)");
            //creating message table
            db.execSQL("Create Table Chats (id INTEGER PRIMARY KEY,chatRoom TEXT, senderId TEXT," +
                    "msg TEXT,time TEXT,imageUrl TEXT,seen INTEGER)");
        }
        else{
            // Skips attaching a second listener if one is already registered.
            if (checkLogin && mListener==null)
                fetchConservation(userId);
        }

    }

    private void goSomeWhere(){
        // checkLogin comes from the "autoLogin" preference.
        if (checkLogin){
            Intent intent=new Intent(this,MainActivity.class);
            startActivity(intent);
        }
        else {
            Intent intent=new Intent(this,SignUpActivity.class);
            startActivity(intent);
        }
        finish();
    }

    //get update data
    private void getUpdateData(){
        new $Http($Http.RequesMethod.POST)
                .url(web_link + "/versions/version_2_05.php")
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        // The raw body is saved even if it is not JSON.
                        editor.putString("updateData",response);
                        editor.apply();
                        try {
                            JSONObject jsonObject=new JSONObject(response);
                            String check=jsonObject.getString("available");
                            // parseBoolean returns true only for "true", ignoring case. The flag
                            // is written only when the body parses and contains "available".
                            editor.putBoolean("update",Boolean.parseBoolean(check));
                            editor.apply();
                        }catch (Exception e){
                        }
                    }
                    @Override
                    public void onError(String response) {
                    }
                });

    }


    /**
     * Matches on fri_id. Rows whose fri_id was replaced by the block branch no longer match their
     * sender. It reads through makeConservation's open handle.
     */
    private boolean isConservationExist(String fri_id){
        String checkIdQuery="SELECT*FROM Conservations WHERE fri_id=?";
        try (Cursor res=db.rawQuery(checkIdQuery,new String[]{fri_id})) {
            return res.getCount() > 0;
        }
    }

    private void fetchConservation(String userId){
        // Fires once with the current data and again on every change, for as long as it stays
        // attached. Each child is one sender.
        mListener=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot ds : snapshot.getChildren()) {
                    try {
                        String senderId = ds.child("senderId").getValue(String.class);
                        String message=ds.child("message").getValue(String.class);
                        String time = ds.child("time").getValue(String.class);
                        String userName = ds.child("userName").getValue(String.class);
                        String imageUrl = ds.child("imageUrl").getValue(String.class);
                        String token = ds.child("token").getValue(String.class);
                        // A missing "seen" or a null message throws. The catch skips only this
                        // child, so the remaining children are still stored.
                        long isSeen=(Long) ds.child("seen").getValue();

                        //adding conservation list into database if not do already
                        if (!message.equals("") && !imageUrl.equals(""))
                            makeConservation(message,senderId,time,userName,imageUrl,userId,token,(int)isSeen);
                    }catch (Exception e){}
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        //listen for new conservation values of this user
        dbc.child(userId).addValueEventListener(mListener);
    }

    /**
     * Upserts one Conservations row per sender, keyed by fri_id = senderId.
     * Each message but a block also goes into the sender's Chats.
     */
    private void makeConservation(String message,String senderId,String time,String userName,String imageUrl,
                                  String myId,String token,int seenState){
        db=SQLiteDatabase.openOrCreateDatabase(dbPath,null);

        //if id already available then update else insert
        if (isConservationExist(senderId)){
            //block5241 means the user is blocked by some one
            if (!message.equals("block5241")){
                ContentValues content=new ContentValues();
                content.put("fri_name",userName);
                content.put("fri_image",imageUrl);
                content.put("msg_body",message);
                content.put("time",time);
                content.put("token",token);
                content.put("seen",seenState);
                db.update("Conservations",content,"fri_id=?",new String[]{senderId});
                addToChats(message,senderId,time,imageUrl);

                updateConservationRealtime();
            }
            else{
                //add blocked message
                ContentValues content=new ContentValues();
                content.put("fri_name","Cupid User");
                content.put("fri_image",imageUrl);
                content.put("msg_body",userName+" blocked you");
                content.put("time",time);
                content.put("token","");
                content.put("seen",seenState);
                // After this update the row no longer has the sender's id, so a later message from
                // that sender is inserted as a new row.
                content.put("fri_id","5241");
                db.update("Conservations",content,"fri_id=?",new String[]{senderId});

                //notifying for updating Conservation
                updateConservationRealtime();
            }

            //if there is an image url than delete the entries from firebase
            if (!imageUrl.equals(""))
                deleteConservationOnFirebase(myId,senderId);
        }

        else{
            //new sender: insert unless it is a block message
            if (!message.equals("block5241")){
                ContentValues content=new ContentValues();
                content.put("fri_id",senderId);
                content.put("fri_name",userName);
                content.put("fri_image",imageUrl);
                content.put("msg_body",message);
                content.put("time",time);
                content.put("senderId",senderId);
                content.put("token",token);
                content.put("seen",seenState);
                //inserting data if this id is not available
                db.insert("Conservations",null,content);
                addToChats(message,senderId,time,imageUrl);

                //notifying for updating Conservation
                updateConservationRealtime();

                //delete the stored entries from firebase
                if (!imageUrl.equals(""))
                    deleteConservationOnFirebase(myId,senderId);

                //if the app is in foreground and the user is not chatting with that person than notify
                if (!NotificationUtils.isAppIsInBackground(getApplicationContext()) && !senderId.equals(ChattingActivity.isChatting)){
                    //play notification sound
                    NotificationUtils notificationUtils=new NotificationUtils(getApplicationContext());
                    notificationUtils.playNotificationSound();
                    //if conservation fragment is not visible than toast
                    if (!MainActivity.isConservationFrag)
                        Toast.makeText(getApplicationContext(), userName + " sent a message", Toast.LENGTH_SHORT).show();
                }
            }
        }
        db.close();
    }

    //the sender's chat gets every synced message once, as the listener may deliver it again
    private void addToChats(String message,String senderId,String time,String imageUrl){
        if (DatabaseUtils.queryNumEntries(db,"Chats","chatRoom=? AND senderId=? AND time=?",new String[]{senderId,senderId,time})==0)
            ChattingActivity.save(db,senderId,senderId,message,time,imageUrl);
    }

    private void deleteConservationOnFirebase(String myId,String friendId){
        //now deleting the snapshot from firebase because their values are saved to conservation database
        dbc.child(myId).child(friendId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                for (DataSnapshot ds:snapshot.getChildren()){
                    ds.getRef().removeValue();
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
                Log.e("ContentValues", "onCancelled", databaseError.toException());
            }
        });
    }

    private void updateConservationRealtime(){
        // notifying that a new conservation is received
        Intent intent=new Intent("Conservation");
        // Any receiver registered for action "Conservation" on the local manager reloads its list.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
