/*
 * Collects a new user's profile from text fields, six spinners, a picked image and an agreement
 * checkbox, then posts it to the server and handles the JSON reply. onCreate starts a one-shot
 * database read for the base web link, builds the views and their listeners, asks for storage
 * permissions and loads the saved token. Spinner listeners keep the selection fields current, so
 * the sign-up handler only reads the text fields before validating. A valid form goes to SignUp,
 * whose reply reaches doAsResult; on success that stores the user's identity in shared preferences
 * and opens MainActivity. SignUp builds its URL from web_link, which is set only when the database
 * read returns.
 */
package com.elvarel.cupid;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.app.ActivityCompat;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Objects;

import me.myatminsoe.mdetect.MDetect;
import me.myatminsoe.mdetect.Rabbit;

import org.json.JSONObject;

/**
 * Its fields are shared state: the listeners, the image picker and the dialog write them, and
 * SignUp reads them all when it builds the request.
 */
public class SignUpActivity extends AppCompatActivity {

   /**
    * Filled once by setYear before the birth-year adapter wraps it; born is looked up here by
    * spinner index, so the list and the adapter must keep the same order.
    */
   private final ArrayList<Integer> year = new ArrayList<>();

    Uri imageUri;
    private CircleImageView iv_profile;
    ImageView iv_setProfile;
    EditText tv_first_name, tv_last_name, tv_description,et_phone;
    TextView tv_error;
    Button bt;
    ProgressBar pb;
    /**
     * Set from the checkbox's starting state in setUpView, then only by confirmAgreement's dialog;
     * formValidation reads this flag, not the checkbox.
     */
    boolean isAgree;

    /**
     * The spinner-backed fields stay null until their spinner reports a selection. ivName starts
     * empty, so formValidation fails until onActivityResult stores a picked Uri; imagePath is the
     * value SignUp passes as the upload file.
     */
    String first_name, last_name, description, born, interested, ivName = "", imagePath = "", E_education, R_region, W_work, G_gender,phone;
    /**
     * One code serves both the permission request and the image pick request; onActivityResult
     * does not check it, so any OK result is handled as a picked image.
     */
    final int storageRequestCode = 123;

    /**
     * firebaseToken comes from the "token" preference and is sent as the "token" field; web_link
     * is the base URL SignUp prefixes to its endpoint.
     */
    String firebaseToken, web_link;

    AppCompatCheckBox checkBox;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        // MDetect must be initialised before changeUnicode asks it whether the device text is
        // Unicode.
        MDetect.INSTANCE.init(this);

        getAppDataFromFirebase();
        setUpView();
        // Both storage permissions are asked for at once, so onRequestPermissionsResult expects
        // two results under the same code.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);

        sharedPreferences = getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        // Falls back to an empty string when no token is saved, and that empty value is sent as it
        // is.
        firebaseToken = sharedPreferences.getString("token", "");
        editor = sharedPreferences.edit();

    }

    /**
     * Each array backs one spinner, and its listener maps the chosen position straight to the
     * element at that index, so the adapter and the listener must use the same array.
     */
    final String[]
            work = {"Student", "Government", "Private Company", "Own Business", "No Job"},
            gender = {"Male", "Female"}, education = {"Primary School", "Middle School", "High School", "University", "Graduated"},
            region = {"Yangon", "Mandalay", "Magway", "Sagaing", "Bago", "Ayeyarwaddy", "Taninthayi", "Kachin", "Kayah", "Kayin", "Chin", "Mon", "Rahine", "Shan"},
            interesting = {
                    "Acrobatics",
                    "Acting",
                    "Animation",
                    "Baking",
                    "Blogging",
                    "Candle making",
                    "Candy making",
                    "Cheesemaking",
                    "Clothesmaking",
                    "Coffee roasting",
                    "Computer programming",
                    "Cooking",
                    "Couponing",
                    "Dance",
                    "Drama",
                    "Drawing",
                    "Drinking",
                    "Fantasy sports",
                    "Fashion",
                    "Fashion design",
                    "Fishkeeping",
                    "Filmmaking",
                    "Flower arranging",
                    "Games",
                    "Glassblowing",
                    "Graphic design",
                    "Gymnastics",
                    "Hacking",
                    "Home improvement",
                    "Houseplant care",
                    "Hunting",
                    "Ice skating",
                    "Jewelry making",
                    "Journaling",
                    "Juggling",
                    "Karaoke",
                    "Karate",
                    "Knitting",
                    "Lock picking",
                    "Listening to music",
                    "Listening to podcasts",
                    "Machining",
                    "Magic",
                    "Makeup Mazes",
                    "Mobile Legend",
                    "Nail art",
                    "Needlepoint Origami",
                    "PUBG Mobile",
                    "Painting",
                    "Photography",
                    "Playing musical instruments",
                    "Rapping",
                    "Reading",
                    "Robot",
                    "Sewing",
                    "Sex",
                    "Shoemaking",
                    "Singing",
                    "Sketching",
                    "Soapmaking",
                    "Social media",
                    "Stand-up comedy",
                    "Table tennis",
                    "Tarot",
                    "Traveling",
                    "TitTok",
                    "Videography",
                    "Video gaming",
                    "Watching movies",
                    "Watching television",
                    "Weight training",
                    "Winemaking",
                    "Writing",
                    "Yoga"};

    private void setUpView() {
        pb = findViewById(R.id.pb_signup);
        Spinner sp_birth_year, sp_education, sp_interested, sp_region, sp_gender, sp_work;

        sp_birth_year = findViewById(R.id.sp_birth_year);
        sp_education = findViewById(R.id.sp_education);
          sp_interested = findViewById(R.id.sp_interested);
        sp_region = findViewById(R.id.sp_region);
        sp_gender = findViewById(R.id.sp_gender);
        sp_work = findViewById(R.id.sp_work);

        tv_first_name = findViewById(R.id.tv_first_Name);
        tv_last_name = findViewById(R.id.tv_last_name);
        tv_description = findViewById(R.id.tv_description);

        iv_profile = findViewById(R.id.iv_profile);
        iv_setProfile = findViewById(R.id.iv_setProfile);

        tv_error = findViewById(R.id.tv_error);
        et_phone = findViewById(R.id.et_phone);

        bt = findViewById(R.id.bt_signUp);

        checkBox = findViewById(R.id.check_agreement);
        // Finishing here takes this screen off the back stack, so back from the login screen does
        // not return to the half-filled form.
        findViewById(R.id.tv_goLogin).setOnClickListener(view -> {
            startActivity(new Intent(SignUpActivity.this, LoginActivity.class));
            finish();
        });

        // Must run before the birth-year adapter is built on the same list, or the spinner starts
        // empty.
        setYear();

        hidekeyboard(this);

        pb.setVisibility(View.INVISIBLE);
        iv_profile.setOnClickListener(view -> setImage());
        iv_setProfile.setOnClickListener(view -> setImage());

        // The checkbox click also toggles the box by itself; isAgree changes only through the
        // dialog buttons, and the dialog's cancel listener puts the box back to match it.
        isAgree = checkBox.isChecked();
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                confirmAgreement();

            }
        });

        // The list holds Integers; the selection is turned into text when born is set.
        sp_birth_year.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, year));

        sp_birth_year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Concatenating with an empty string gives the year as text; with current year Y,
                // position 0 gives born = Y-18.
                born = year.get(i) + "";

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        sp_education.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, education));
        sp_education.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                E_education = education[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_region.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, region));
        sp_region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                R_region = region[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_interested.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, interesting));
        sp_interested.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                interested = interesting[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_gender.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, gender));
        sp_gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                G_gender = gender[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_work.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, work));
        sp_work.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                W_work = work[i];
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Read the texts at click time, then clear the previous error so formValidation builds a
        // fresh message.
        bt.setOnClickListener(view -> {
            first_name = tv_first_name.getText().toString();
            last_name = tv_last_name.getText().toString();
            description = tv_description.getText().toString();
            phone = et_phone.getText().toString();
            tv_error.setVisibility(View.INVISIBLE);
            tv_error.setText("");
            // isOnline is checked at click time and passed in, so connectivity at the moment of
            // the tap decides the result.
            if (formValidation(first_name, last_name, description,phone, isOnline(), ivName, isAgree)) {
                SignUp();
            }
        });

    }

    /**
     * Reads "web"/"weblink" once and copies it into the "webLink" preference. If the read is
     * cancelled, nothing is done and web_link keeps its previous value, null on first launch.
     */
    private void getAppDataFromFirebase() {
        FirebaseDatabase.getInstance().getReference()
                .child("web").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

                web_link = (String) dataSnapshot.child("weblink").getValue();

                editor.putString("webLink", web_link);
                editor.apply();

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Every check runs instead of stopping at the first failure, so each empty field gets its red
     * hint at once. The empty-field checks call showErrorMsg, which replaces the error text, and
     * the later checks append to it. For example, an empty first name with no picked image gives
     * the generic form message followed by a new line and "Select your profile picture".
     */
    private boolean formValidation(String firstname, String lastname, String description,String phone, boolean isOnline, String ivName, boolean isAgree) {
        boolean result = true;

        if (firstname.isEmpty()) {
            tv_error.setVisibility(View.VISIBLE);
            tv_first_name.setHint("Enter your first name");
            tv_first_name.setHintTextColor(Color.RED);
            result = false;
            showErrorMsg();
        }
        if (lastname.isEmpty()) {
            tv_error.setVisibility(View.VISIBLE);
            tv_last_name.setHint("Enter your last name");
            tv_last_name.setHintTextColor(Color.RED);
            result = false;
            showErrorMsg();
        }
        if (description.isEmpty()) {
            tv_error.setVisibility(View.VISIBLE);
            tv_description.setHint("Write something on your mind");
            tv_description.setHintTextColor(Color.RED);
            result = false;
            showErrorMsg();
        }

        if(phone.isEmpty()){

            tv_error.setVisibility(View.VISIBLE);
            et_phone.setText("");
            et_phone.setHint("Enter your phone number");
            et_phone.setHintTextColor(Color.RED);
            result = false;
            showErrorMsg();
        }

        // These three checks only append a line and never reset the text, so their order sets the
        // order of the messages.
        if (!isOnline) {
            tv_error.setVisibility(View.VISIBLE);
            tv_error.append("\nCheck your internet connection");
            result = false;
        }

        if (ivName.isEmpty()) {
            tv_error.setVisibility(View.VISIBLE);
            tv_error.append("\nSelect your profile picture");
            result = false;
        }

        if (!isAgree) {
            tv_error.setVisibility(View.VISIBLE);
            tv_error.append("\nMake sure agreement with the terms and policys");
            result = false;
        }

        return result;
    }

    /**
     * setText replaces anything already in tv_error, so calling it more than once for several
     * empty fields still leaves a single copy of the message.
     */
    private void showErrorMsg() {
        tv_error.setText(R.string.some_errors_check_out_your_sign_up_form);
        tv_error.setVisibility(View.VISIBLE);
    }

    /**
     * With current year Y the loop adds Y-18 down to 1974, newest first, so it holds Y-1991
     * entries. It adds nothing once Y-18 is 1973 or less, and a second call would add the years
     * again.
     */
    private void setYear() {
        Calendar cal = Calendar.getInstance();
        int y = cal.get(Calendar.YEAR);

        for (int i = y - 18; i > 1973; i--) {
            year.add(i);
        }
    }

    private void setImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, storageRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {

            try {
                imageUri = data.getData();
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                // BitmapFactory.decodeStream returns null for data it cannot decode, in which case
                // setImageBitmap leaves the view without an image.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                iv_profile.setImageBitmap(bitmap);
                // Set only after the bitmap stream opened. An IOException skips this, so
                // a failed pick does not count as picked.
                ivName = imageUri.toString();
                // Taken after ivName, so an earlier IOException leaves both unchanged.
                imagePath = RealPathUtil.getRealPath(this, imageUri);

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == storageRequestCode && (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                Toast.makeText(this, "Storage permission is required.", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Allow storage permission in your phone setting.", Toast.LENGTH_SHORT).show();
            }
        }

    }


    /**
     * Static so any activity can use it. When nothing has focus it makes a detached View so the
     * token lookup is not done on null.
     */
    public static void hidekeyboard(Activity activity) {

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Counts a connecting network as online; Objects.requireNonNull throws if the connectivity
     * service is not available.
     */
    private boolean isOnline() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();

        return networkInfo != null && networkInfo.isConnectedOrConnecting();

    }


    /**
     * Shows the progress bar, then sends every field together with the image at imagePath. Only
     * the names and the description pass through changeUnicode; phone and the spinner values are
     * sent as they are. The URL is web_link followed directly by "newsignup.php", so the stored
     * link must already end with a path separator.
     */
    private void SignUp() {

        pb.setVisibility(View.VISIBLE);

        new $Http($Http.RequesMethod.POST)
                .url(web_link+"newsignup.php")
                .field("first_name", changeUnicode(first_name))
                .field("last_name", changeUnicode(last_name))
                .field("phone",phone)
                .field("gender",G_gender)
                .field("description", changeUnicode(description))
                .field("born",born)
                .field("interested",interested)
                .field("education",E_education)
                .field("work",W_work)
                .field("region",R_region)
                .field("token", firebaseToken)
                .file("myfile", imagePath)
                .execute(new $Http.Response[]{new $Http.Response() {
                    @Override
                    public void onResponse(String result) {

                        // The progress bar is not hidden on this path. On success the activity
                        // finishes; a reply that can't be read hides it; otherwise it stays visible.
                        doAsResult(result);
                    }

                    @Override
                    public void onError(String error) {
                        // Hides the progress bar, puts the error text in tv_error and also shows
                        // it as a toast.
                        pb.setVisibility(View.INVISIBLE);
                        tv_error.setText(error);
                        Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();

                    }
                }});

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * The server reply is JSON. A "phone" key carries a message shown as the phone hint. A "go"
     * key means success and must come with "userId" and "profileUrl". A missing key or unparsable
     * body throws into the catch, which hides the progress bar and toasts an error.
     */
    private void doAsResult(String result) {

        try {
            JSONObject obj = new JSONObject(result);

            // A "phone" key does not stop processing: with no "go" key the else branch below also
            // sets the generic error text.
            if(obj.has("phone")){
                tv_error.setVisibility(View.VISIBLE);
                String p = obj.getString("phone");
                et_phone.setText("");
                et_phone.setHint(p);
                et_phone.setHintTextColor(Color.RED);

            }

            if (obj.has("go")) {
                // getString throws JSONException when a key is missing, which sends a "go" reply
                // without "userId" or "profileUrl" into the catch.
                String userId = obj.getString("userId");
                String ppUrl = obj.getString("profileUrl");

                Intent intent = new Intent(this, MainActivity.class);

                // These preferences, with autoLogin set to true, hold the new user's identity
                // together with the "webLink" and "token" values already stored in the same file.
                editor.putString("userId", userId);
                editor.putString("profileUrl", ppUrl);
                editor.putBoolean("autoLogin", true);
                editor.putString("userName",first_name+" "+ last_name);
                editor.putString("phone",phone);
                editor.apply();

                startActivity(intent);
                // Finishing removes the sign-up screen, so back from MainActivity does not return
                // to it.
                finish();
            }else {

                tv_error.setText(R.string.some_errors_check_out_your_sign_up_form);
                tv_error.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            pb.setVisibility(View.INVISIBLE);
            Toast.makeText(getApplicationContext(), "Something went wrong", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Returns the text unchanged when MDetect reports Unicode; otherwise passes it through
     * Rabbit.zg2uni before it is sent.
     */
    private String changeUnicode(String text) {
        if (MDetect.INSTANCE.isUnicode()) {
            return text;
        } else {
            return Rabbit.zg2uni(text);

        }
    }


    /**
     * Only the positive button sets both the checkbox and isAgree to true; the negative button
     * clears both, so the box and the flag always end up matching.
     */
    public void confirmAgreement() {

        AlertDialog ad = new AlertDialog.Builder(this).create();
        ad.setTitle("Agreement");
        ad.setIcon(R.mipmap.cupidmainicon);
        ad.setMessage("Sexual contents are not allowed.\n\nYou must be over 18 years old.\n\nMake sure your are using network provided time in Date and Time Setting of your phone.");

        ad.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkBox.setChecked(true);
                isAgree = true;
            }
        });

        ad.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                checkBox.setChecked(false);
                isAgree = false;
                ad.dismiss();
            }
        });

        // Back or an outside tap changes nothing, so the box shows isAgree again.
        ad.setOnCancelListener(dialogInterface -> checkBox.setChecked(isAgree));

        ad.show();
    }

}
