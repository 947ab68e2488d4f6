package com.zenvavan.glocomgo.ui.login;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvavan.glocomgo.App;
import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.pw.PwService;
import com.zenvavan.glocomgo.pw.model.LoginResponse;
import com.zenvavan.glocomgo.pw.model.PwEvents;
import com.zenvavan.glocomgo.ui.main.MainActivity;
import com.zenvavan.glocomgo.utils.Logger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Sign-in: saves e-mail and password in the profile, then ResolveDnsEvent (PwService looks up the
 * PBX by the e-mail's domain and saves it) -> DnsResolutionDone -> the service is started and
 * connects -> LoginSuccessful opens MainActivity, a refused login shows the server's message.
 */
public class LoginActivity extends AppCompatActivity {
    public static final String TAG = LoginActivity.class.getSimpleName();

    private EditText email;
    private EditText password;
    private TextView status;
    private boolean bound;

    // Binding creates PwService (it subscribes ResolveDnsEvent) without connecting with a server
    // that is not resolved yet; only a start connects.
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            resolveDns();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        email = findViewById(R.id.login_email);
        password = findViewById(R.id.login_password);
        status = findViewById(R.id.login_status);
        email.setText(App.app.profile.getEmail());
        findViewById(R.id.login_sign_in).setOnClickListener(v -> signIn());
    }

    @Override
    protected void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (bound) {
            unbindService(connection);
        }
        super.onDestroy();
    }

    void signIn() {
        String e = email.getText().toString().trim();
        String p = password.getText().toString();
        // The server is looked up by what follows the '@', so something must stand on both sides.
        int at = e.indexOf('@');
        if (at < 1 || at == e.length() - 1 || p.isEmpty()) {
            status.setText(R.string.login_enter_credentials);
            return;
        }
        Logger.d(TAG, "signIn " + e);
        App.app.profile.setEmail(e).setPassword(p).save();
        status.setText(R.string.login_finding_server);
        if (App.app.pwService != null) {
            resolveDns();
        } else if (!bound) {
            bound = bindService(new Intent(this, PwService.class), connection, BIND_AUTO_CREATE);
        }
    }

    private void resolveDns() {
        PwEvents.ResolveDnsEvent event = new PwEvents.ResolveDnsEvent();
        event.emailAddress = App.app.profile.getEmail();
        EventBus.getDefault().post(event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.DnsResolutionDone event) {
        Logger.d(TAG, "DnsResolutionDone success=" + event.success);
        if (!event.success) {
            status.setText(R.string.login_server_not_found);
            return;
        }
        status.setText(R.string.login_signing_in);
        // Started (not only bound) so that it outlives this screen; RetryLogin connects now to
        // the server just saved.
        startService(new Intent(this, PwService.class));
        EventBus.getDefault().post(new PwEvents.RetryLogin());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LoginResponse response) {
        if (!response.isSuccessful()) {
            Logger.d(TAG, "login refused " + response.getErrorCode() + " " + response.getErrorMessage());
            status.setText(getString(R.string.login_refused_, response.getErrorMessage(), response.getErrorCode()));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginFailed event) {
        status.setText(event.getMessage());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(PwEvents.LoginSuccessful event) {
        Logger.d(TAG, "LoginSuccessful");
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
