/*
 * Checks where a launcher start of the drive menu leads: with no signed-in driver the menu is
 * already finishing and the welcome screen with its sign-in and sign-up buttons is reached from
 * it, while after signIn() the menu stays open and shows its pager.
 */
package com.lantara.driver.template;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lantara.driver.template.driveMenu.DriveMenuActivity;

import org.junit.Test;

/** J1: the app starts as its host starts it and sends a signed-out driver to the welcome screen. */
public class StartTest extends AppTest {

    @Test
    public void signedOutDriverLandsOnWelcomeScreen() {
        DriveMenuActivity main = launch(DriveMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A signed-out start must not leave the menu showing; isFinishing() true means it has
        // already handed over.
        assertTrue(main.isFinishing());
        AuthenticateActivity welcome = follow(main, AuthenticateActivity.class);
        assertNotNull(welcome.findViewById(R.id.signin_button));
        assertNotNull(welcome.findViewById(R.id.signup_button));
    }

    @Test
    public void signedInDriverLandsOnMainScreen() throws Exception {
        signIn();
        DriveMenuActivity main = launch(DriveMenuActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A signed-in start keeps the menu alive, so the pager view must be present.
        assertFalse(main.isFinishing());
        assertNotNull(main.findViewById(R.id.vp_drive_menu));
    }
}
