/*
 * Lets the user set search filters (an age range from two seek bars, four list choices, a gender
 * and a phone number), posts them to the server's searching.php, and opens the matched profile.
 * setUpView binds the widgets and installs listeners that copy each choice into this activity's
 * fields, so those fields hold the latest selection whenever the search button is tapped. search
 * reads all the fields at once, shows the progress bar and branches on the reply: a JSON object
 * with a "false" key shows a no-result message, a reply that is not JSON is passed on as a user id
 * to ProfileActivity, and an error message is shown as received. onCreate reads the server base
 * address before setUpView wires the button, so every search sees it.
 */
package com.elvarel.cupid;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Objects;

import org.json.JSONObject;

public class SingleSearchingActivity extends AppCompatActivity {

    /**
     * Base address read once in onCreate from the "GeneralData" preferences; with the empty
     * default the request URL is just "searching.php".
     */
    String web_link;
    SharedPreferences sharedPreferences;
    AppCompatSeekBar sb_from,sb_to;
    TextView tv_to,tv_from,tv_result;
    EditText et_search_phone;
    /**
     * Filter values sent with each search; each is null until its spinner's listener first runs,
     * and an empty string when the first entry is chosen.
     */
    String E_education,R_region,interested,W_work,G_gender;
    /**
     * Entries shown in the gender spinner; the listener indexes this same array, so the value sent
     * is the displayed text, except position 0, which is sent as an empty string.
     */
    final String[] gender={"Default","Male","Female"};
    Button btSearch;
    ProgressBar pb;
    /**
     * toAge starts at 100 although both bars stop at 99, so a search made before the "to" bar
     * moves asks for ages up to 100; fromAge starts at 0, the bar's lowest position.
     */
    int toAge=100,fromAge=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_searching);
        sharedPreferences=getSharedPreferences("GeneralData",MODE_PRIVATE);
        web_link=sharedPreferences.getString("webLink","");
        // requireNonNull throws here if the theme gives no action bar, since the next line also
        // relies on it.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        // Enable the Up button
        getSupportActionBar().setHomeButtonEnabled(true);

        setUpView();
        // The completion callback is empty, so the banner request below does not wait for
        // initialization to finish.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        AdView adView=findViewById(R.id.adView);
        AdRequest adRequest=new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void setUpView(){
        Spinner sp_education,sp_region,sp_interested,sp_work,sp_gender;
        sp_education=findViewById(R.id.sp_education);
        sp_interested=findViewById(R.id.sp_interested);
        sp_region=findViewById(R.id.sp_region);
        sp_work=findViewById(R.id.sp_work);
        sp_gender=findViewById(R.id.sp_gender);
        sb_from=findViewById(R.id.from_sb);
        sb_to=findViewById(R.id.to_sb);
        tv_from=findViewById(R.id.tv_from);
        tv_to=findViewById(R.id.tv_to);
        tv_result=findViewById(R.id.tv_result);
        btSearch=findViewById(R.id.bt_search);
        et_search_phone=findViewById(R.id.et_search_phone);
        pb=findViewById(R.id.pb);

        // Both bars run from 0 to 99; the labels show a number only after a bar first changes.
        sb_from.setMax(99);
        sb_to.setMax(99);
        sb_from.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                fromAge =seekBar.getProgress();
                tv_from.setText(""+ fromAge);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        sb_to.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                toAge =seekBar.getProgress();
                tv_to.setText(""+ toAge);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //setting education
        sp_education.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, EditProfileActivity.education));
        sp_education.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the list's first entry, treated as no filter and sent as an empty
                // string; any other position reads the same EditProfileActivity array the adapter
                // shows, so the value matches the chosen text.
                if (position==0)
                    E_education ="";
                else
                    E_education = EditProfileActivity.education[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //setting preferred region
        sp_region.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, EditProfileActivity.region));
        sp_region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule as education: the first entry becomes an empty string.
                if (position==0)
                    R_region = "";
                else
                    R_region = EditProfileActivity.region[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //setting interest
        sp_interested.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, EditProfileActivity.interesting));
        sp_interested.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule: the first entry becomes an empty string.
                if (position==0)
                    interested = "";
                else
                    interested = EditProfileActivity.interesting[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //setting work
        sp_work.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, EditProfileActivity.work));
        sp_work.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Same rule: the first entry becomes an empty string.
                if (position==0)
                    W_work = "";
                else
                    W_work = EditProfileActivity.work[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        //setting gender
        sp_gender.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_dropdown_item_1line, gender));
        sp_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For example, choosing "Female" gives position 2 and sends "Female", while
                // "Default" at position 0 sends an empty string.
                if (position==0)
                    G_gender = "";
                else
                    G_gender = gender[position];

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each tap starts a new request, and the fields are read at tap time, so the latest
        // selections are sent.
        btSearch.setOnClickListener(view -> search());


    }

    //options menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes this screen and returns to whatever opened it; super is still called
        // for every item.
        if (item.getItemId()==android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void search(){
        // The bar is hidden again when the reply or the error arrives.
        pb.setVisibility(View.VISIBLE);
        // Ages go out as decimal text, and the phone box is sent as typed, which is an empty
        // string if left blank.
        new $Http($Http.RequesMethod.POST)
                .url(web_link+"searching.php")
                .field("gender",G_gender)
                .field("fromAge",fromAge +"")
                .field("toAge", toAge +"")
                .field("interested",interested)
                .field("education", E_education)
                .field("work", W_work)
                .field("region", R_region)
                .field("phone",et_search_phone.getText().toString())
                .execute(new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        pb.setVisibility(View.GONE);
                        try {
                            // Only a parse failure leads to the profile; a JSON reply without a
                            // "false" key matches neither branch, so the bar is hidden and nothing
                            // else changes.
                            JSONObject jsonObject=new JSONObject(response);
                            if (jsonObject.has("false")){
                                tv_result.setText("No result! Please try again");
                            }
                        }catch (Exception e){
                            // a non-JSON response is the found user's id
                            Intent intent=new Intent(SingleSearchingActivity.this,ProfileActivity.class);
                            // The whole raw reply becomes the "userid" extra, with "check" set to
                            // 3 alongside it.
                            intent.putExtra("userid",response);
                            intent.putExtra("check",3);
                            startActivity(intent);
                        }
                    }

                    @Override
                    public void onError(String response) {
                        pb.setVisibility(View.GONE);
                        // The error text replaces any earlier result message in the same view.
                        tv_result.setText(response);
                    }
                });

    }
}
