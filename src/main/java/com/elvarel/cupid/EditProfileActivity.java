/*
 * Lets a signed-in user edit their first and last name, description, four dropdown choices and
 * profile picture, then posts them to editprofile.php under the stored web link. onCreate builds
 * the views and listeners in setUpView, asks for storage permissions and reads userId and webLink
 * from the GeneralData preferences. The save button checks connectivity before EditProfile sends
 * the request. A picked image passes through onActivityResult, which shows the bitmap and records
 * a file path that EditProfile attaches when it is not empty. doAsResult parses the reply and
 * writes the returned id, name and image URL back to the same preferences.
 */
package com.elvarel.cupid;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;

import me.myatminsoe.mdetect.MDetect;
import me.myatminsoe.mdetect.Rabbit;

import org.json.JSONObject;

public class EditProfileActivity extends AppCompatActivity {

    /**
     * imagePath starts empty, so EditProfile skips the file upload until an image has been picked.
     */
    String first_name, last_name, description,imagePath="";
    /**
     * Both are read from preferences in onCreate. userid is null if no userId was saved. web_link
     * defaults to empty, which leaves the request URL as just editprofile.php.
     */
    String userid, web_link;
    private CircleImageView iv_profile;
    ProgressBar pb;
    EditText tv_first_name, tv_last_name, tv_description;
    TextView tv_error;
    Uri imageUri;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    /**
     * The permission request and the image-pick intent both use this code; each arrives in its own
     * callback.
     */
    final int storageRequestCode = 123;
    /**
     * Index 0 of each array is a Default entry, which the spinner listeners turn into an empty
     * string rather than sending the word itself.
     */
    public static final String[] work = new String[]{"Default","Student", "Government", "Private Company", "Own Business", "No Job"};
    public static final String[] education = new String[]{"Default","Primary School", "Middle School", "High School", "University", "Graduated" };
    public static final String[] region = new String[]{"Default","Yangon", "Mandalay", "Magway", "Sagaing","Bago", "Ayeyarwaddy", "Taninthayi", "Kachin","Kayah", "Kayin", "Chin", "Mon","Rahine", "Shan"};
    public static final String[] interesting = new String[]{"Default","Acrobatics", "Acting", "Animation", "Baking","Blogging", "Candle making",
            "Candy making", "Cheesemaking", "Clothesmaking", "Coffee roasting","Computer programming", "Cooking", "Couponing", "Dance","Drama", "Drawing",
            "Drinking","Fantasy sports","Fashion","Fashion design","Fishkeeping", "Filmmaking", "Flower arranging","Games", "Glassblowing", "Graphic design",
            "Gymnastics", "Hacking", "Home improvement", "Houseplant care","Hunting", "Ice skating", "Jewelry making","Journaling", "Juggling", "Karaoke",
            "Karate", "Knitting", "Lock picking","Wild Rift mobile LOL", "Listening to music", "Listening to podcasts","Machining", "Magic",
            "Makeup Mazes", "Mobile Legend","Nail art", "Needlepoint Origami", "Painting","Photography", "Playing musical instruments", "PUBG Mobile",
            "Rapping","Reading","Robot", "Sewing","Sex","Shoemaking","Singing", "Sketching", "Soapmaking","Social media", "Stand-up comedy", "Table tennis",
            "Tarot","Traveling","TitTok","Videography", "Video gaming", "Watching movies","Watching television","Weight training","Winemaking", "Writing", "Yoga"};
    /**
     * These hold the spinner choices and are filled by the listeners: an empty string for Default,
     * otherwise the chosen label.
     */
    String W_work,E_education,R_region,interested;
    Button bt;
    String facebook;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        setUpView();
        // Both storage permissions are requested every time the screen is created; the outcome
        // arrives in onRequestPermissionsResult with the same request code.
        ActivityCompat.requestPermissions(EditProfileActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, storageRequestCode);
        // setUpView runs first but only registers listeners. Those listeners read userid, web_link
        // and editor only when clicked, and by then this block has run.
        sharedPreferences = this.getSharedPreferences("GeneralData", Context.MODE_PRIVATE);
        userid = sharedPreferences.getString("userId", null);
        web_link = sharedPreferences.getString("webLink","");
        editor = sharedPreferences.edit();
    }

    private void setUpView(){
        pb=findViewById(R.id.pb_signup);
        Spinner sp_education = findViewById(R.id.sp_education);
        Spinner sp_interested = findViewById(R.id.sp_interested);
        Spinner sp_region = findViewById(R.id.sp_region);
        Spinner sp_work = findViewById(R.id.sp_work);
        tv_first_name=findViewById(R.id.tv_first_Name);
        tv_last_name=findViewById(R.id.tv_last_name);
        tv_description=findViewById(R.id.tv_description);
        iv_profile = findViewById(R.id.iv_profile);
        tv_error=findViewById(R.id.tv_error);
        bt=findViewById(R.id.bt_signUp);

        // Dismisses the keyboard while the screen is built; hidekeyboard handles the case where no
        // view has focus.
        hidekeyboard(EditProfileActivity.this);
        pb.setVisibility(View.INVISIBLE);
        // Tapping the avatar opens the image picker, and the result comes back through
        // onActivityResult.
        iv_profile.setOnClickListener(view -> setImage());

        sp_education.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, education));
        sp_education.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the Default entry, so the field is cleared; any other position
                // maps straight to its array label, for example position 4 gives University.
                if (i==0){
                    E_education="";
                }else {
                    E_education = education[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_region.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, region));
        sp_region.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The same rule applies here: position 1 yields Yangon, and position 0 yields an
                // empty region.
                if (i==0){
                    R_region="";
                }else {
                    R_region = region[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_interested.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, interesting));
        sp_interested.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only one interest can be held at a time; position 0 clears it.
                if (i==0){
                    interested="";
                }else {
                    interested = interesting[i];
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        sp_work.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, work));
        sp_work.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i==0){
                    W_work="";
                }else {
                    W_work = work[i];
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        bt.setOnClickListener(view -> {
            // The progress bar is shown before the connectivity check. It is hidden again on the
            // offline branch, or later by EditProfile's callbacks once the request finishes.
            pb.setVisibility(View.VISIBLE);
            tv_error.setVisibility(View.INVISIBLE);
            if (isOnline()){
                EditProfile();
            }else {
                pb.setVisibility(View.INVISIBLE);
                tv_error.setVisibility(View.VISIBLE);
                tv_error.setText(R.string.check_connection);
            }
        });
    }

    /**
     * ACTION_PICK with an image MIME type lets the user choose a picture; onActivityResult does
     * not look at the request code.
     */
    private void setImage() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, storageRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than OK, including a cancelled pick, only shows a toast and leaves the
        // earlier imageUri and imagePath as they were.
        if (resultCode == RESULT_OK) {
            try {
                imageUri = data.getData();
                // The bitmap is decoded from the content stream for display only; the upload uses
                // the path from RealPathUtil, not this bitmap.
                InputStream inputStream = getContentResolver().openInputStream(imageUri);
                Bitmap image = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
                iv_profile.setImageBitmap(image);
                // EditProfile later attaches this path as the myfile part.
                imagePath = RealPathUtil.getRealPath(this, imageUri);

            } catch (IOException e) {
                // If opening or closing the stream fails, the user sees a toast. When the failure
                // comes before the image view or imagePath is set, they keep their previous
                // values.
                e.printStackTrace();
                Toast.makeText(this, "Something went wrong", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, "You haven't picked Image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == storageRequestCode) {
            // The permissions count as denied unless the result array holds exactly two grants; an
            // empty array, for example, fails the length check.
            if (grantResults.length != 2 || grantResults[0] != PackageManager.PERMISSION_GRANTED ||
                    grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                // If the system would still show a rationale, the user can be asked again, so only
                // a short reminder appears; otherwise the user is pointed to the phone settings.
                if (ActivityCompat.shouldShowRequestPermissionRationale(EditProfileActivity.this,
                        Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.
                        shouldShowRequestPermissionRationale(EditProfileActivity.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    Toast.makeText(EditProfileActivity.this, "Storage permission is required.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(EditProfileActivity.this, "Allow storage permission in your phone setting.",
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Takes any Activity as input, so it reads none of this screen's fields.
     */
    public static void hidekeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // With nothing focused, a new detached View is created so that getWindowToken can still be
        // called; a detached view returns a null token.
        if (view == null) {
            view = new View(activity);
        }
        //noinspection ConstantConditions
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

    }

    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // requireNonNull throws if no connectivity service is returned. A null active network
        // counts as offline, and a network that is still connecting counts as online.
        NetworkInfo netInfo = Objects.requireNonNull(cm).getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    private void EditProfile(){
        tv_error.setVisibility(View.INVISIBLE);
        // The text is read when the button is clicked, so the latest edits are the ones sent.
        first_name=tv_first_name.getText().toString();
        last_name=tv_last_name.getText().toString();
        description=tv_description.getText().toString();

        $Http $h = new $Http($Http.RequesMethod.POST);
        // The name fields and the description pass through changeUnicode; the spinner values are
        // sent exactly as the listeners stored them.
        $h.url(web_link + "editprofile.php")
                .field("userid", userid)
                .field("first_name",changeUnicode(first_name))
                .field("last_name",changeUnicode(last_name))
                .field("description",changeUnicode(description))
                .field("interested",interested)
                .field("education",E_education)
                .field("work",W_work)
                .field("region",R_region);
        // A file is attached only when a picture was picked while this activity has been alive.
        if (!imagePath.isEmpty()) {
            $h.file("myfile", imagePath);
        }
        $h.execute(new $Http.Response[]{new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        // The progress bar is hidden on both outcomes; on error, the raw error
                        // text is shown in tv_error.
                        doAsResult(response);
                        pb.setVisibility(View.INVISIBLE);
                    }

                    @Override
                    public void onError(String error) {
                        pb.setVisibility(View.INVISIBLE);
                        tv_error.setVisibility(View.VISIBLE);
                        tv_error.setText(error);
                    }
                }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void doAsResult(String res) {
        try {
            JSONObject jsonObject = new JSONObject(res);
            // Success is marked by a userid key. Any other JSON, a missing field, or text that is
            // not JSON ends in the same failure toast.
            if (jsonObject.has("userid")) {
                String f_name = jsonObject.getString("first_name");
                String l_name = jsonObject.getString("last_name");
                String userId = jsonObject.getString("userid");
                String imageUrl = jsonObject.getString("image");
                // These overwrite the values LoginActivity saved. userName becomes the first and
                // last name joined by one space, so Aye and Win give Aye Win.
                editor.putString("userId",userId);
                editor.putString("userName",f_name+" "+l_name);
                editor.putString("profileUrl",imageUrl);
                editor.apply();

                Toast.makeText(getApplicationContext(),"Saved all changes",Toast.LENGTH_SHORT).show();

            }else {
                Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){
            Toast.makeText(getApplicationContext(),"Something went wrong",Toast.LENGTH_SHORT).show();
        }
    }

    private String changeUnicode(String s){
        // Returns the text unchanged when MDetect reports Unicode; otherwise the text is converted
        // with Rabbit.zg2uni before it is sent.
        if (MDetect.INSTANCE.isUnicode()){
            return s;
        }else {
            return Rabbit.zg2uni(s);
        }
    }
}
