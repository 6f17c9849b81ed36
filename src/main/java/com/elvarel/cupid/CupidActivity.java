/*
 * Runs a chat-like matchmaking screen: one shared list of messages, fetched user profiles and
 * native ads is appended to and shown by a RecyclerView. On start it reads the signed-in user from
 * the GeneralData preferences and, if online, posts to cupidmsg.php for pending request and accept
 * entries. NEXT posts to showuser.php for one profile using the current gender filter. LIKE posts
 * a request for the last shown profile to request.php, then sends a push notification and fetches
 * the next profile. Every seventh NEXT or LIKE click also loads a native ad, and the menu sets the
 * filter or opens a separate search screen.
 */
package com.elvarel.cupid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.elvarel.cupid.adapters.RecyclerViewAdapter;
import com.elvarel.cupid.app.AppHandler;
import com.elvarel.cupid.models.MainUserModel;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import me.myatminsoe.mdetect.MDetect;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows no history on its own: every row is appended to recyclerViewItems, and the adapter is
 * notified after each append, so the list only grows while the activity lives.
 */
public class CupidActivity extends AppCompatActivity{
    private static final String AD_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    /**
     * Passed to loadAds as the number of native ads asked for in each ad batch.
     */
    public static final int number_of_ads = 1;
    RecyclerView recyclerView;
    RecyclerView.Adapter adapter;
    SharedPreferences sharedPreferences;
    /**
     * passive_id and passive_token describe the last profile shown and are what LIKE acts on;
     * passive_id stays null until a profile parses, and is reset to null when a fetch yields no
     * result.
     */
    String active_id,passive_id,active_name,passive_token,active_image;
    Button bt_next,bt_like;
    /**
     * Sent as the "searching" field of showuser.php; the menu sets it to "male", "female" or ""
     * (all).
     */
    String searching = "";
    String web_link;
    AdLoader adLoader;
    /**
     * Holds MainUserModel rows and UnifiedNativeAd objects mixed together; the adapter is given
     * this same list, so any change must be followed by a notify call.
     */
    final List<Object> recyclerViewItems = new ArrayList<>();
    final List<UnifiedNativeAd> nativeAds = new ArrayList<>();
    /**
     * Counts NEXT and LIKE clicks since the last ad load; values 0 to 5 do the normal action and 6
     * triggers an ad load and a reset to 0.
     */
    int listCount = 0;

    ProgressBar pb;
    Boolean update;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cupid);
        // Throws if the activity theme provides no action bar, so the layout theme must keep one.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        sharedPreferences = getSharedPreferences("GeneralData",MODE_PRIVATE);
        // active_id and active_name are null if no user was stored, and then "null" is sent to the
        // server and shown in the greeting.
        active_id = sharedPreferences.getString("userId",null);
        active_name = sharedPreferences.getString("userName",null);
        active_image = sharedPreferences.getString("profileUrl",null);
        update = sharedPreferences.getBoolean("update",false);
        // Every endpoint URL is this prefix plus a script name; with the default "" the URL is
        // just the script name.
        web_link = sharedPreferences.getString("webLink","");

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {

            }
        });

        setTitle("Mr.Cupid");
        // Views must be bound here before any network callback touches pb, the buttons or the
        // adapter.
        setUpView();
        MDetect.INSTANCE.init(this);


    }

    private void setUpView(){

        bt_like = findViewById(R.id.bt_like);
        bt_next = findViewById(R.id.bt_next);
        recyclerView = findViewById(R.id.recycler_main);
        pb = findViewById(R.id.pb_loading);

        bt_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isOnline()) {
                    // Example: starting at 0, clicks with listCount 0 through 5 each fetch a user,
                    // leaving it at 6; the seventh click takes the else branch, so one ad load
                    // replaces every seventh fetch.
                    if (listCount<6){
                        getUserData();
                        listCount++;
                    }
                    else {
                        // No profile is fetched on this click; a profile is only fetched here if
                        // the ad fails to load (see onAdFailedToLoad).
                        loadNativeAds();
                        // Runs right after the load is started, so it empties ads from the
                        // previous batch before the new ad's callback adds to the list.
                        nativeAds.clear();
                        listCount = 0;
                    }

                } else {
                    setCustomMsg("Check your Internet Connection");
                }

            }
        });

        bt_like.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isOnline()) {
                    if (listCount<6){
                        sendRequest();
                        listCount++;
                    }
                    else {
                        sendRequest();
                        loadNativeAds();
                        nativeAds.clear();
                        listCount = 0;
                    }
                } else {
                    setCustomMsg("Check your Internet Connection");
                }
            }
        });


        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        adapter = new RecyclerViewAdapter(this, recyclerViewItems, new RecyclerViewAdapter.Callback() {
            @Override
            public void onCategoryClick(String filterCondition) {

            }

        });
        recyclerView.setAdapter(adapter);


        // Greeting is added before getCupidMsg, so it is always the first row.
        setCustomMsg("Hi "+active_name+"\n"+"I am Cupid. I will find the right partner for you. Click NEXT to get your new partner. If you like, click LIKE to send request.\n\n" +
                "Sexual Contents are not allowed in Cupid. Please Click REPORT for sexual contents");


        if(isOnline()) {
            getCupidMsg();
        } else {
            setCustomMsg("Check your Internet Connection");
        }
    }

    private void getCupidMsg(){
        pb.setVisibility(View.VISIBLE);
        // Pending entries are fetched for the signed-in user, who is sent as passive_id (the user
        // being asked).
        new $Http($Http.RequesMethod.POST).url(web_link+"cupidmsg.php")
                .field("passive_id",active_id)
                .execute(new $Http.Response[]{
                        new $Http.Response() {
                            @Override
                            public void onResponse(String response) {
                                pb.setVisibility(View.GONE);
                                setCupidMsg(response);
                            }

                            @Override
                            public void onError(String error) {
                                pb.setVisibility(View.GONE);
                                Toast.makeText(CupidActivity.this,error,Toast.LENGTH_SHORT).show();
                            }
                        }
                });
    }

    /**
     * Parses two arrays from the same JSON reply: "request" rows are added with type 2 and
     * "accept" rows with type 3, each using the entry's token as the third argument and its
     * active_id as the id.
     */
    private void setCupidMsg(String data){

        // A reply without "request", or with a bad entry, is ignored here; rows parsed before the
        // failure stay in the list.
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray request_data = jsonObject.getJSONArray("request");
            for (int i=0;i<request_data.length();i++){
                JSONObject request = request_data.getJSONObject(i);
                String first_name = request.getString("first_name");
                String last_name = request.getString("last_name");
                String user_id = request.getString("active_id");
                String image = request.getString("image");
                String push_id = request.getString("token");

                String name = first_name +" "+last_name;


                recyclerViewItems.add(new MainUserModel(image,name,push_id,user_id,2));


            }
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(recyclerViewItems.size());
        }
        catch (Exception e){

        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray request_data = jsonObject.getJSONArray("accept");
            for (int i=0;i<request_data.length();i++){
                JSONObject request = request_data.getJSONObject(i);
                String first_name = request.getString("first_name");
                String last_name = request.getString("last_name");
                String user_id = request.getString("active_id");
                String image = request.getString("image");
                String push_id = request.getString("token");

                String name = first_name +" "+last_name;

                recyclerViewItems.add(new MainUserModel(image,name,push_id,user_id,3));


            }
            adapter.notifyDataSetChanged();
            recyclerView.smoothScrollToPosition(recyclerViewItems.size());
        }
        catch (Exception e){
            // Only a failure reading "accept" (for example when the key is absent) falls back to
            // fetching a first profile; a reply that has both arrays fetches none.
            getUserData();
        }


    }

    private void getUserData(){
        // Both buttons stay disabled until either callback runs, so a second fetch cannot start
        // from a click meanwhile.
        bt_like.setEnabled(false);
        bt_next.setEnabled(false);
        pb.setVisibility(View.VISIBLE);
        new $Http($Http.RequesMethod.POST).url(web_link+"showuser.php")
                .field("searching",searching)
                .field("userid",active_id)
                .execute(new $Http.Response[]{
                        new $Http.Response() {
                            @Override
                            public void onResponse(String response) {
                                showUserInList(response);
                                pb.setVisibility(View.GONE);
                                bt_like.setEnabled(true);
                                bt_next.setEnabled(true);
                            }

                            @Override
                            public void onError(String error) {
                                pb.setVisibility(View.GONE);
                                bt_like.setEnabled(true);
                                bt_next.setEnabled(true);
                                Toast.makeText(CupidActivity.this,error,Toast.LENGTH_SHORT).show();
                            }
                        }
                });
    }

    /**
     * Builds a multi-line profile text from the reply fields, e.g. born "25" and region "X" give
     * "Age 25, Live in X" as its first line, then interest, education, work and description lines.
     */
    private void showUserInList(String data){
        try {
            JSONObject user_data = new JSONObject(data);
            // passive_id is set before the other fields are read, so a later missing field still
            // lands in the catch, which clears it again.
            passive_id = user_data.getString("userid");
            String first_name = user_data.getString("first_name");
            String last_name = user_data.getString("last_name");
            String born = user_data.getString("born");
            String interested = user_data.getString("interested");
            String work = user_data.getString("work");
            String region = user_data.getString("region");
            String follower = user_data.getString("follower");
            String education = user_data.getString("education");
            passive_token = user_data.getString("token");
            String caption = user_data.getString("description");
            String image = user_data.getString("image");


            String name = first_name +" "+last_name;
            String age = "Age "+born;
            String live_in = "Live in "+region;
            String interestedin = "Interested in "+interested;
            String edu = "Education - "+ education;
            String work_at = "Work at "+work;

            String profile = age+", "+live_in+"\n"+interestedin+"\n"+edu+"\n"+work_at+"\n"+caption;

            recyclerViewItems.add(new MainUserModel(image,name,profile,passive_id,1));
            adapter.notifyItemInserted(recyclerViewItems.size()-1);
            recyclerView.smoothScrollToPosition(recyclerViewItems.size());


        }
        catch (Exception e){
            // Clearing the id makes the next LIKE show a hint instead of sending a request to a
            // stale user.
            passive_id = null;
            setCustomMsg("No result! Please try again");
        }
    }

    private void setCustomMsg(String msg){
        // Messages reuse type 1 with empty image, name and id, so the adapter tells them apart
        // from profiles only by those empty values.
        recyclerViewItems.add(new MainUserModel("","",msg,"",1));
        adapter.notifyItemInserted(recyclerViewItems.size()-1);
        recyclerView.smoothScrollToPosition(recyclerViewItems.size());
    }

    /**
     * The progress bar shown here is hidden only by insertAdsMenuItem when at least one ad
     * arrived; on failure getUserData's callbacks hide it.
     */
    private void loadNativeAds() {
        bt_like.setEnabled(false);
        bt_next.setEnabled(false);
        pb.setVisibility(View.VISIBLE);
        AdLoader.Builder builder = new AdLoader.Builder(this, AD_UNIT_ID);
        adLoader =
                builder.forUnifiedNativeAd(
                        new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                            @Override
                            public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                                nativeAds.add(unifiedNativeAd);
                                bt_like.setEnabled(true);
                                bt_next.setEnabled(true);
                                // With number_of_ads at 1 the loader has usually finished by now;
                                // the check keeps insertion until all ads of the batch are in.
                                if (!adLoader.isLoading()) {
                                    insertAdsMenuItem();
                                }
                            }
                        })
                        .withAdListener(
                                new AdListener() {
                                    @Override
                                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                                        super.onAdFailedToLoad(loadAdError);
                                        // A failed ad load falls back to the profile fetch that
                                        // the seventh NEXT click skipped.
                                        getUserData();
                                        if (!adLoader.isLoading()) {
                                            insertAdsMenuItem();
                                        }
                                    }
                                })
                        .build();

        adLoader.loadAds(new AdRequest.Builder().build(), number_of_ads);
    }


    private void insertAdsMenuItem() {
        // Returns without touching the progress bar or adapter when the batch brought no ads.
        if (nativeAds.size() <= 0) {
            return;
        }
        // Ads are appended as plain objects after the existing rows; nativeAds is not cleared
        // here, so it is emptied only by the next click that starts a load.
        for (UnifiedNativeAd ad : nativeAds) {
            recyclerViewItems.add(ad);
        }
        pb.setVisibility(View.GONE);
        adapter.notifyDataSetChanged();
        recyclerView.smoothScrollToPosition(recyclerViewItems.size());
    }

    private void sendRequest(){
        // No profile has been shown yet, or the last fetch found none.
        if (passive_id == null) {
            setCustomMsg("Click NEXT to get your new partner.");
            return;
        }
        pb.setVisibility(View.VISIBLE);
        // Red text marks a request in flight; both callbacks set it back to white.
        bt_like.setTextColor(Color.RED);
        bt_like.setEnabled(false);
        bt_next.setEnabled(false);
        new $Http($Http.RequesMethod.POST).url(web_link+"request.php")
                .field("passive_id",passive_id)
                .field("active_id",active_id)
                .execute(new $Http.Response[]{
                        new $Http.Response() {
                            @Override
                            public void onResponse(String response) {
                                // Fetches the next profile before the notification is sent.
                                getUserData();
                                bt_like.setTextColor(Color.WHITE);
                                Toast.makeText(CupidActivity.this,response,Toast.LENGTH_SHORT).show();
                                bt_like.setEnabled(true);
                                bt_next.setEnabled(true);
                                // Uses passive_token from the profile that was liked; the new
                                // fetch above only replaces it once its reply arrives.
                                AppHandler.sendNotification("Friend Request",active_name+" send you a friend request",passive_token,web_link);
                            }

                            @Override
                            public void onError(String error) {
                                pb.setVisibility(View.GONE);
                                bt_like.setTextColor(Color.WHITE);
                                bt_like.setEnabled(true);
                                bt_next.setEnabled(true);
                                Toast.makeText(CupidActivity.this,error,Toast.LENGTH_SHORT).show();
                            }
                        }
                });
    }

    //===============================CREATE AND SELECT MENU====================================//
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // These titles are matched as literal strings in onOptionsItemSelected, so a title changed
        // here must be changed there too.
        menu.add("Search more").setIcon(R.drawable.ic_search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("Search only boys");
        menu.add("Search only girls");
        menu.add("Search all");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //================Back button=================//
        if (item.getItemId()==android.R.id.home)
            finish();
        else {
            // Matches on the visible title because the items are added without ids; an unmatched
            // title does nothing.
            switch (item.getTitle().toString()) {
                case "Search more":
                    startActivity(new Intent(CupidActivity.this,SingleSearchingActivity.class));
                    break;
                case "Search only boys":
                    // The filter only affects later showuser.php requests; nothing is refetched
                    // when it changes.
                    searching = "male";
                    Toast.makeText(getApplicationContext(), "Search only boys", Toast.LENGTH_SHORT).show();
                    break;
                case "Search only girls":
                    searching = "female";
                    Toast.makeText(getApplicationContext(), "Search only girls", Toast.LENGTH_SHORT).show();
                    break;
                case "Search all":
                    searching="";
                    Toast.makeText(getApplicationContext(), "Search all", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }


    //====================TEST ONLINE================
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) CupidActivity.this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Throws if the connectivity service is unavailable; a null network counts as offline,
        // while a connection still being set up counts as online.
        NetworkInfo netInfo = Objects.requireNonNull(cm).getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
}
