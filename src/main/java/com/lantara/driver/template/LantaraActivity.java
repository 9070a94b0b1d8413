/*
 * Base activity that checks the session on every creation and sets up a shared toolbar. onCreate
 * calls validateUser, which moves a signed-in user off the authenticate, login and signup screens
 * to the drive menu. It moves a signed-out user from any other screen to authentication after
 * clearing the user and going offline. setContentView looks up the toolbar once the layout is set,
 * and setToolbarBack relies on that lookup.
 */
package com.lantara.driver.template;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.lantara.android.shared.util.SessionUtils;
import com.lantara.android.shared.util.UserUtils;
import com.lantara.driver.template.driveMenu.DriveMenuActivity;
import com.lantara.driver.template.utils.DriverUtils;

public class LantaraActivity extends AppCompatActivity {

    private static final String TAG = "LantaraActivity";
    private IDialogAcknowledgedListener currentListener;
    protected ConnectivityManager connectivityManager;
    protected NetworkInfo wifiInfo, mobileInfo;
    private boolean connected = false;
    private boolean gpsEnabled = false;
    private boolean networkEnabled = false;

    @Override
    public void onCreate(Bundle bundle){
        super.onCreate(bundle);
        validateUser();
    }



    /**
     * Screens that match the session state, signed in on a normal screen or signed out on an auth
     * screen, are left alone. Code in a subclass's onCreate after super.onCreate still runs even
     * when this has called finish.
     */
    public void validateUser(){
        if(SessionUtils.hasActiveAccount(this)){
            if(this instanceof AuthenticateActivity
                    || this instanceof LoginActivity
                    || this instanceof SignupActivity){
                Intent intent = new Intent(this, DriveMenuActivity.class);
                // CLEAR_TASK only takes effect together with NEW_TASK; together they drop the
                // whole back stack so Back cannot return to the screen just left.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }
        else if(!(this instanceof AuthenticateActivity)
                && !(this instanceof LoginActivity)
                && !(this instanceof SignupActivity)) {
            // The user is cleared and the driver marked offline before leaving, so no online state
            // outlives the session.
            UserUtils.invalidateUser(this);
            DriverUtils.setOffline(this);

            Intent intent = new Intent(this, AuthenticateActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void setContentView(int layoutId) {
        // The toolbar lookup must follow super.setContentView, since findViewById finds nothing
        // before the layout is set.
        super.setContentView(layoutId);
        getActionBarToolbar();
    }

    /**
     * Returns null when the layout has no tb_lantara. Calling setToolbarBack then throws
     * NullPointerException.
     */
    protected Toolbar getActionBarToolbar() {
        // Caches the toolbar after the first successful lookup; a miss leaves the field null and
        // is retried on the next call.
        if (mActionBarToolbar == null) {
            mActionBarToolbar = (Toolbar) findViewById(R.id.tb_lantara);
            if (mActionBarToolbar != null) {
                try {
                    // setSupportActionBar throws when the window already has an action bar from
                    // the theme; that throw is ignored and the toolbar is still returned.
                    setSupportActionBar(mActionBarToolbar);
                } catch (Throwable ignored) {
                }
            }
        }
        return mActionBarToolbar;
    }

    protected void setToolbarBack(){
        getActionBarToolbar().setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        getActionBarToolbar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    public interface IDialogAcknowledgedListener {
        void DialogAcknowledged();
    }

    protected Toolbar mActionBarToolbar;

}
