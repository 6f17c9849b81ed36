/*
 * Shows another user's profile fetched from the server and offers actions that depend on a
 * relation code passed in the launching intent. onCreate reads the caller's id, user name and
 * server base link from preferences. setUpView then wires the views, picks the buttons to show
 * from that code and requests the profile. The response fills the texts and picture and stores the
 * name, image and token that later actions reuse. Button taps post accept, request, remove, seen
 * or report calls to scripts under the base link, and leaving may first show an interstitial ad
 * whose close handler finishes the activity.
 */
package com.elvarel.cupid;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.elvarel.cupid.app.AppHandler;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.Objects;

import me.myatminsoe.mdetect.MDetect;

import org.json.JSONObject;

public class ProfileActivity extends AppCompatActivity {
    /**
     * ownid is the signed-in user's id from preferences; userid is the profile being viewed, taken
     * from the intent extras.
     */
    String ownid, userid;
    /**
     * Push token of the viewed user. It is filled only once the profile response is parsed and
     * stays null until then, yet it is passed to notifications and the chat screen.
     */
    String passive_token;
    String imagePath;
    String currentUserName;
    String firstName,lastName,description;
    String web_link;
    TextView tv_name, tv_age, tv_interest, tv_live, tv_work, tv_des, tv_follower,tv_education;
    ImageView iv_profile;
    Button bt_like, bt_remove, bt_mail,bt_removeF,bt_report;
    SharedPreferences sharedPreferences;
    /**
     * Relation code from the intent. Per the branch comment, 1 means friend; the codes pick which
     * buttons show, what the like button sends and how exits behave. It becomes 3 after a friend
     * is removed.
     */
    int check ;
    ProgressBar pb;
    private InterstitialAd mInterstitialAd;
    /**
     * Set true only by the interstitial's load callback; both exit paths test it before showing
     * the ad.
     */
    boolean isAdLoaded=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        sharedPreferences = getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        ownid = sharedPreferences.getString("userId", null);
        // requireNonNull makes a launch without extras fail here. A missing int extra reads as 0,
        // which falls to the default branch of setUpView.
        userid = Objects.requireNonNull(getIntent().getExtras()).getString("userid");
        check = getIntent().getExtras().getInt("check");
        currentUserName = sharedPreferences.getString("userName",null);
        // Base for every script URL built in this class.
        web_link = sharedPreferences.getString("webLink","");

        MDetect.INSTANCE.init(this);

        // Must run after the preference and extra reads, because it uses check, both ids and
        // web_link at once to send requests.
        setUpView();

        //for ADS
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        AdView adView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        // The banner loads independently of the interstitial prepared by showADS.
        adView.loadAd(adRequest);

        // Starts loading the interstitial now so it may be ready by the time the user leaves.
        showADS();
    }

    private void setUpView () {
        iv_profile = findViewById(R.id.iv_profile);
        tv_name = findViewById(R.id.tv_name);
        tv_age = findViewById(R.id.tv_age);
        tv_interest = findViewById(R.id.tv_interest);
        tv_live = findViewById(R.id.tv_live_in);
        tv_work = findViewById(R.id.tv_work_at);
        tv_des = findViewById(R.id.tv_des);
        tv_follower = findViewById(R.id.tv_follow);
        bt_removeF = findViewById(R.id.bt_removeF);
        bt_like = findViewById(R.id.bt_like);
        bt_mail = findViewById(R.id.bt_next);
        bt_remove = findViewById(R.id.bt_remove);
        pb = findViewById(R.id.pb);
        tv_education = findViewById(R.id.tv_education);
        bt_report = findViewById(R.id.bt_report);

        // The spinner stays up until getUserData's callback hides it on success or error.
        pb.setVisibility(View.VISIBLE);

        //Buttons shown depending on the relation state
        if (check == 1) {  //friend
            bt_removeF.setVisibility(View.VISIBLE);
            bt_mail.setVisibility(View.VISIBLE);

        } else if (check == 5){
            bt_like.setVisibility(View.VISIBLE);
            bt_report.setVisibility(View.VISIBLE);

        } else if (check == 4) {
            bt_like.setVisibility(View.VISIBLE);
            bt_remove.setVisibility(View.VISIBLE);
            bt_like.setEnabled(false);
            bt_remove.setEnabled(false);

        } else{    //default-like
            bt_like.setVisibility(View.VISIBLE);
            bt_remove.setVisibility(View.VISIBLE);
            // Only the default branch reports the profile as seen, with the viewed user as passive
            // id and the caller as active id.
            seen(ownid,userid);
        }

        //Get data with Api and show user data
        getUserData();

        //bt actions
        bt_like.setOnClickListener(v -> {
            // The filled icon is set on every tap, before any request and whatever its outcome.
            // Bounds must be set because setCompoundDrawables uses the drawable's existing bounds.
            Drawable img = getResources().getDrawable( R.drawable.ic_fav_read );
            img.setBounds( 0, 0, 35, 35 );
            bt_like.setCompoundDrawables( img, null, null, null);

            // Code 2 accepts an incoming request, while codes 3 and 5 send a new one. Any other
            // code only changes the icon.
            if (check==2){
                acceptRequest(userid,ownid);
            }
            if (check==3 || check==5){
                sendRequest(userid,ownid);
            }
        });

        bt_remove.setOnClickListener(v -> {
            // The grey text is the only feedback, since removeRequest ignores its response.
            removeRequest(userid,ownid);
            bt_remove.setTextColor(Color.GRAY);
        });

        bt_removeF.setOnClickListener(v -> {
            //cancel_friend
            confirmRemoveFromFriend();
        });

        bt_mail.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this,ChattingActivity.class);
            intent.putExtra("fId",userid);
            intent.putExtra("fImage",imagePath);
            // firstName, lastName, imagePath and passive_token come from setUserData, so tapping
            // before the profile loads passes nulls.
            intent.putExtra("fName",firstName+" "+lastName);
            intent.putExtra("token",passive_token);
            startActivity(intent);
        });

        bt_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reportTheUser(userid);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation finishes at once for codes 4, 1 and 2. For any other code it shows a
        // loaded interstitial, and the ad's close handler finishes instead.
        if (id == android.R.id.home) {
            if (check != 4 && check !=1 && check !=2){
                if (isAdLoaded){
                    mInterstitialAd.show();
                }else {
                    finish();
                }
            }else {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void getUserData(){
        // Posts the viewed user's id to the profile script and hands the raw response string to
        // setUserData.
        new $Http($Http.RequesMethod.POST).url(web_link+"showprofile.php").field("userid",userid).execute(new $Http.Response() {
            @Override
            public void onResponse(String response) {
                setUserData(response);
                pb.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(String error) {
                pb.setVisibility(View.INVISIBLE);
                Toast.makeText(ProfileActivity.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void setUserData(String response){

        try {
            String born,interested,work,region,education,follow;

            // A non-JSON response or any missing key throws into the catch below. Fields and texts
            // set before the failure stay, and a generic toast is shown.
            JSONObject jsonObject = new JSONObject(response);
            //Getting data from json Object
            firstName = jsonObject.getString("first_name");
            lastName = jsonObject.getString("last_name");
            born = jsonObject.getString("born");
            interested = jsonObject.getString("interested");
            work = jsonObject.getString("work");
            region = jsonObject.getString("region");
            education = jsonObject.getString("education");
            description = jsonObject.getString("description");
            imagePath = jsonObject.getString("image");
            follow = jsonObject.getString("follower");
            passive_token = jsonObject.getString("token");

            //Set Text And Images
            tv_name.setText(AppHandler.setMyanmar(firstName+" "+lastName));
            tv_age.setText("Born in "+born);
            tv_interest.setText("Interested in "+interested);
            tv_work.setText("Work at " + work);
            tv_live.setText("Live in " + region + " Region");
            tv_des.setText(AppHandler.setMyanmar(description));
            tv_education.setText("Education - " +education);

            // Chooses singular or plural: "3" gives "3 likes", while "1" or "0" gives "1 like" or
            // "0 like". A non-numeric value throws here, after the texts above are already set.
            if (Integer.parseInt(follow) > 1){
                tv_follower.setText(follow + " likes");
            }else {
                tv_follower.setText(follow + " like");
            }

            // Fits the image into the view; a failed load shows the default account icon, and
            // neither callback adds anything.
            Picasso.get().load(imagePath).centerInside().fit().error(R.drawable.ic_baseline_account_circle_24).into(iv_profile, new Callback() {
                @Override
                public void onSuccess() {

                }

                @Override
                public void onError(Exception e) {
                }
            });

        }catch (Exception e){
            Toast.makeText(ProfileActivity.this, "Something went wrong", Toast.LENGTH_SHORT).show();
        }

        // The listener is attached even when parsing failed, so the photo screen may receive a
        // null imagePath.
        iv_profile.setOnClickListener(v -> {
            Intent intent = new Intent(ProfileActivity.this,PhotoActivity.class);
            intent.putExtra("image",imagePath);
            startActivity(intent);
        });

    }

    /**
     * pId is the viewed user and aId the caller, matching the passive and active field names sent.
     * Only a successful response sends the notification; errors are dropped.
     */
    private void acceptRequest(String pId,String aId){
        new $Http($Http.RequesMethod.POST).url(web_link+"accept.php")
                .field("passive_id" , pId)
                .field("active_id" , aId)
                .execute(new $Http.Response() {
            @Override
            public void onResponse(String response) {
                AppHandler.sendNotification("Cupid",currentUserName + " accepted your friend request",passive_token,web_link);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    /**
     * Shows the spinner, then on success toasts the server text, re-enables the like button and
     * notifies the viewed user through the token loaded earlier.
     */
    private void sendRequest(String pId,String aId){
        pb.setVisibility(View.VISIBLE);

        new $Http($Http.RequesMethod.POST).url(web_link+"request.php")
                .field("passive_id",pId)
                .field("active_id" , aId)
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {

                        Toast.makeText(ProfileActivity.this, response, Toast.LENGTH_SHORT).show();
                        bt_like.setEnabled(true);
                        pb.setVisibility(View.INVISIBLE);
                        AppHandler.sendNotification("Friend Request",currentUserName + " send you a friend request",passive_token,web_link);
                    }

                    @Override
                    public void onError(String error) {
                        pb.setVisibility(View.INVISIBLE);
                        Toast.makeText(ProfileActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void removeRequest(String pId,String aId){

        // Unlike the other calls, this is a GET with both ids appended to the query string.
        // Neither callback acts.
        new $Http($Http.RequesMethod.GET).url(web_link+"removerequest.php?" +
                "passive_id=" + pId +
                "&active_id=" + aId).execute(new $Http.Response() {
            @Override
            public void onResponse(String response) {

            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private void seen(String pId,String aId){

        // Posts the view with both callbacks empty, so the screen never learns whether it was
        // recorded.
        new $Http($Http.RequesMethod.POST).url(web_link+"seen.php")
                .field("passive_id" , pId)
                .field("active_id" , aId)
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {

                    }

                    @Override
                    public void onError(String error) {

                    }
                });
    }

    private void confirmRemoveFromFriend() {
        AlertDialog ad = new AlertDialog.Builder(ProfileActivity.this).create();
        ad.setTitle("Remove");
        ad.setIcon(R.mipmap.cupidmainicon);
        ad.setMessage("Do you really want to remove?");
        ad.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // After the removal call, the buttons swap back to the like and remove pair. check
                // becomes 3, so a later like sends a new request and back finishes without an ad.
                AppHandler.removeFriend(userid, ownid, web_link);
                Toast.makeText(getApplicationContext(),"removed",Toast.LENGTH_SHORT).show();
                bt_like.setVisibility(View.VISIBLE);
                bt_remove.setVisibility(View.VISIBLE);
                bt_removeF.setVisibility(View.GONE);
                bt_mail.setVisibility(View.GONE);
                check = 3;

            }
        });
        ad.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ad.dismiss();
            }
        });
        ad.show();
    }

    @Override
    public void onBackPressed() {

        // Codes 4, 1 and 3 finish directly; this set differs from the up button's, which includes
        // 2 instead of 3. Other codes show a loaded ad only when the current millisecond count is
        // even: at 1234 ms the ad shows, and at 1235 the default back runs.
        if (check == 4 || check ==1 || check ==3){
         finish();
        }else {
            if (isAdLoaded && (System.currentTimeMillis() %2 ==0)){
                mInterstitialAd.show();
            }else {
                super.onBackPressed();
            }
        }
    }

    private void showADS(){
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        // onAdLoaded flips isAdLoaded, and onAdClosed finishes the activity, which is how both
        // exit paths end after the ad is dismissed.
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                isAdLoaded=true;
            }

            @Override
            public void onAdClosed() {
                finish();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // A failed load leaves isAdLoaded false, so both exit paths simply finish.
                super.onAdFailedToLoad(loadAdError);
            }
        });
    }

    private void reportTheUser(String uID){
        pb.setVisibility(View.VISIBLE);

        // Sends the viewed user's id with the current epoch milliseconds as text. The reply or
        // error is toasted, and the spinner is hidden either way.
        new $Http($Http.RequesMethod.POST).url(web_link+"report.php")
                .field("userid",uID)
                .field("time",System.currentTimeMillis()+"")
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        pb.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(),response,Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onError(String error) {
                        pb.setVisibility(View.GONE);
                        Toast.makeText(getApplicationContext(),error,Toast.LENGTH_SHORT).show();
                    }
                });
    }

}
