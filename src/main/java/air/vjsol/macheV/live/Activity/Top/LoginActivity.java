package air.vjsol.macheV.live.Activity.Top;

import air.vjsol.macheV.live.Activity.BaseActivity;
import air.vjsol.macheV.live.Fragment.Top.LoginFragment;
import air.vjsol.macheV.live.Fragment.Top.RegistrationFragment;
import air.vjsol.macheV.live.MainApplication;
import air.vjsol.macheV.live.R;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Hosts the login page ("tab" 1) or the registration page ("tab" 0) in R.id.container. The
 * registration fragments swap each other into the same container, and every fragment closes this
 * activity after it has saved the login.
 */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // On a re-creation the fragment manager restores the page that was showing.
        if (savedInstanceState == null) {
            Fragment fragment = getIntent().getIntExtra("tab", 1) == 0 ? new RegistrationFragment() : new LoginFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        }
    }

    /**
     * The SNS flows start their activities on this activity (1 nickname, 2 LINE, 64206 Facebook,
     * any other Twitter), so their results are handed to the page showing in the container.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) fragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * When opened from a viewer screen, a login saved before closing tells that screen to enter the
     * room again.
     */
    @Override
    public void finish() {
        if ("viewer".equals(getIntent().getStringExtra("referrer")) && MainApplication.preferencesManager.isUserLoggedIn()) {
            MainApplication.appData.setHasLoggedInInsideBroadcast(true);
        }
        super.finish();
    }
}
