/*
 * The app's launcher: sign in or register against the server, then the dashboard. A saved session
 * goes straight to MainActivity. The two mode buttons switch between the sign-in and register
 * panels. Both submit paths check for empty fields, show the spinner while the request runs, save
 * the token and user from the reply through SessionManager and open MainActivity; a refused request
 * shows the server's message in tvAuthError.
 */
package com.daldania.network;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private SessionManager session;
    private View panelLogin, panelRegister;
    private Button btnModeSignIn, btnModeRegister;
    private EditText etLoginUser, etLoginPass;
    private EditText etRegName, etRegUser, etRegPass, etRegPhone, etRegDistrict;
    private Spinner spRegRole;
    private TextView tvAuthError;
    private ProgressBar pbAuthLoading;

    /**
     * The roles a person can sign up as; the staff roles (service desk, NOC, admin) are set up on
     * the server. regRoleLabels runs parallel to regRoles, as the spinner shows the labels.
     */
    private final String[] regRoles = {"customer", "field", "vendor"};
    private final String[] regRoleLabels = {"Customer", "Field Engineer", "Vendor Partner"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(this);
        if (session.isLoggedIn()) { goToMain(); return; }

        setContentView(R.layout.activity_login);
        panelLogin      = findViewById(R.id.panelLogin);
        panelRegister   = findViewById(R.id.panelRegister);
        btnModeSignIn   = findViewById(R.id.btnModeSignIn);
        btnModeRegister = findViewById(R.id.btnModeRegister);
        etLoginUser     = findViewById(R.id.etLoginUser);
        etLoginPass     = findViewById(R.id.etLoginPass);
        etRegName       = findViewById(R.id.etRegName);
        etRegUser       = findViewById(R.id.etRegUser);
        etRegPass       = findViewById(R.id.etRegPass);
        etRegPhone      = findViewById(R.id.etRegPhone);
        etRegDistrict   = findViewById(R.id.etRegDistrict);
        spRegRole       = findViewById(R.id.spRegRole);
        tvAuthError     = findViewById(R.id.tvAuthError);
        pbAuthLoading   = findViewById(R.id.pbAuthLoading);

        spRegRole.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, regRoleLabels));

        btnModeSignIn.setOnClickListener(v -> showPanel(true));
        btnModeRegister.setOnClickListener(v -> showPanel(false));
        findViewById(R.id.btnLoginSubmit).setOnClickListener(v -> signIn());
        findViewById(R.id.btnRegSubmit).setOnClickListener(v -> register());
        findViewById(R.id.tvWhatsappSupport).setOnClickListener(v -> UiHelper.openWhatsApp(this, getString(R.string.hotline_phone)));
    }

    /**
     * The active mode button gets the filled style, the other the outline.
     */
    private void showPanel(boolean signIn) {
        panelLogin.setVisibility(signIn ? View.VISIBLE : View.GONE);
        panelRegister.setVisibility(signIn ? View.GONE : View.VISIBLE);
        btnModeSignIn.setBackgroundResource(signIn ? R.drawable.bg_btn_primary : R.drawable.bg_btn_outline);
        btnModeSignIn.setTextColor(Color.parseColor(signIn ? "#FFFFFF" : "#0369A1"));
        btnModeRegister.setBackgroundResource(signIn ? R.drawable.bg_btn_outline : R.drawable.bg_btn_primary);
        btnModeRegister.setTextColor(Color.parseColor(signIn ? "#0369A1" : "#FFFFFF"));
        tvAuthError.setVisibility(View.GONE);
    }

    private void signIn() {
        String user = etLoginUser.getText().toString().trim();
        String pass = etLoginPass.getText().toString();
        if (user.isEmpty() || pass.isEmpty()) { showError("Enter your username and password."); return; }
        Map<String, String> p = new HashMap<>();
        p.put("username", user);
        p.put("password", pass);
        authenticate("login", p);
    }

    private void register() {
        Map<String, String> p = new HashMap<>();
        p.put("full_name", etRegName.getText().toString().trim());
        p.put("username", etRegUser.getText().toString().trim());
        p.put("password", etRegPass.getText().toString());
        p.put("phone", etRegPhone.getText().toString().trim());
        p.put("service_districts", etRegDistrict.getText().toString().trim());
        if (p.containsValue("")) { showError("Fill in every field to register."); return; }
        p.put("role", regRoles[spRegRole.getSelectedItemPosition()]);
        authenticate("register", p);
    }

    /**
     * Both actions answer with the token and the user, which start the session.
     */
    private void authenticate(String action, Map<String, String> params) {
        tvAuthError.setVisibility(View.GONE);
        pbAuthLoading.setVisibility(View.VISIBLE);
        ApiClient.post(action, params, null, new ApiClient.Callback() {
            @Override public void onSuccess(JSONObject response) {
                pbAuthLoading.setVisibility(View.GONE);
                session.saveSession(response.optString("token"), response.optJSONObject("user"));
                Toast.makeText(LoginActivity.this, "Welcome, " + session.getFullName() + "!", Toast.LENGTH_SHORT).show();
                goToMain();
            }
            @Override public void onError(String message) {
                pbAuthLoading.setVisibility(View.GONE);
                showError(message);
            }
        });
    }

    private void showError(String message) {
        tvAuthError.setText(message);
        tvAuthError.setVisibility(View.VISIBLE);
    }

    private void goToMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
