/*
 * Signs a user in by posting email and password to login.php under the webLink stored in the
 * GeneralData preferences. onCreate builds the views through setUpView, then opens those
 * preferences, which Login uses when the button is clicked. A reply with an error key shows that
 * message in tv_error. A reply with a go key stores the user's id, name and profile URL, sets
 * autoLogin and opens MainActivity.
 */
package com.elvarel.cupid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    ProgressBar pb;
    boolean checkLogin;
    Button bt_login;
    TextView tv_error;
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setUpView();
        // These load after setUpView, which only registers listeners; Login reads them later, when
        // the button is clicked.
        sharedPreferences=this.getSharedPreferences("GeneralData",Context.MODE_PRIVATE);
        editor=sharedPreferences.edit();
    }

    private void setUpView(){
        TextView tv_goSignUp = findViewById(R.id.tv_goSignUp);
        TextView tv_forgetPassword = findViewById(R.id.tv_forgetPassword);
        EditText et_email = findViewById(R.id.et_email);
        EditText et_password = findViewById(R.id.et_password);
        tv_error = findViewById(R.id.tv_error);
        bt_login = findViewById(R.id.bt_login);
        pb = findViewById(R.id.pb_login);
        pb.setVisibility(View.INVISIBLE);

        bt_login.setOnClickListener(view -> {
            String email=et_email.getText().toString();
            String password=et_password.getText().toString();
            // Both fields must be non-empty before any request is made; otherwise only a message
            // appears.
            if (!TextUtils.isEmpty(email)&&!TextUtils.isEmpty(password)){
                Login(email,password);
            }else {
                tv_error.setText("Please enter your email and password...");
            }
        });

        tv_goSignUp.setOnClickListener(view -> {
            // finish closes the login screen, so pressing Back from sign-up does not come back
            // here.
            startActivity(new Intent(LoginActivity.this,SignUpActivity.class));
            finish();
        });
    }

    private void Login(String email,String password){
        // Clears any earlier message before the request starts.
        tv_error.setText("");
        pb.setVisibility(View.VISIBLE);

        new $Http($Http.RequesMethod.POST).url(sharedPreferences.getString("webLink", "") + "login.php").field("email", email)
                .field("password",password)
                .execute(new $Http.Response[]{new $Http.Response() {
                    @Override
                    public void onResponse(String response) {
                        pb.setVisibility(View.INVISIBLE);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // The error and go keys are checked separately, so a reply holding
                            // both shows the message and still signs the user in.
                            if (jsonObject.has("error")) {
                                String error = jsonObject.getString("error");
                                tv_error.setText(error);
                            }
                            if (jsonObject.has("go")) {
                                // A missing userId, profileUrl or name throws, and the catch shows
                                // the exception text as a toast.
                                String userId = jsonObject.getString("userId");
                                String profileUrl = jsonObject.getString("profileUrl");
                                String name = jsonObject.getString("name");
                                editor.putString("userName", name);
                                editor.putString("userId", userId);
                                editor.putString("profileUrl", profileUrl);
                                // autoLogin is set here, together with the user data, only after a
                                // reply carrying the go key.
                                editor.putBoolean("autoLogin", true);
                                editor.apply();
                                Intent intent=new Intent(LoginActivity.this,MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        }catch (Exception e){
                            Toast.makeText(LoginActivity.this.getApplicationContext(),e.toString(),Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onError(String error) {
                        // A network error only hides the progress bar; tv_error stays blank, since
                        // it was cleared when the request started.
                        pb.setVisibility(View.INVISIBLE);
                    }
                }
        });
    }
}
