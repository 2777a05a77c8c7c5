/*
 * Robolectric tests of the parental-control password form, reached from the dashboard menu the way
 * a user reaches it. openForm seeds an account, clicks the menu entry and builds the activity from
 * the intent that the click started. submit fills the three fields, clears their old errors,
 * presses Update and reads back each field's error. The tests check a successful change against
 * PasswordStore and the order in which failures are reported.
 */
package app.settings.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvizo.xtreamproiptv.activities.DashboardActivity;
import com.zenvizo.xtreamproiptv.activities.ParentalControlActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.Screens;
import app.data.PasswordStore;
import shotime.stream.com.R;

@RunWith(RobolectricTestRunner.class)
public class ParentalPasswordFragmentTest {

    /** Opens the form the way a user does: the dashboard's "Parental control" entry. */
    private static Activity openForm() {
        Screens.saveAccount("http://127.0.0.1:1", "pw", "Demo User", "xtream code api");
        Screens.clickMenu(Robolectric.buildActivity(DashboardActivity.class).setup().get(), "Parental control");
        // getNextStartedActivity removes and returns the intent that the click asked for, so the
        // form gets whatever extras the dashboard supplied.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(ParentalControlActivity.class, started).setup().get();
    }

    /** Fills the three fields, presses Update and gives back the error each field shows. */
    private static String[] submit(Activity form, String oldPassword, String newPassword, String confirm) {
        int[] ids = {R.id.etOldPassword, R.id.etNewPassword, R.id.etConfirmPassword};
        String[] values = {oldPassword, newPassword, confirm};
        for (int i = 0; i < ids.length; i++) {
            EditText field = form.findViewById(ids[i]);
            field.setText(values[i]);
            // Clearing the error first means that any error present after the click can only come
            // from this submission.
            field.setError(null);
        }
        form.findViewById(R.id.btn_positive).performClick();
        // Lets work posted by the click, such as the toast, run before the errors are read.
        ShadowLooper.idleMainLooper();
        String[] errors = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            CharSequence error = ((EditText) form.findViewById(ids[i])).getError();
            errors[i] = error == null ? null : error.toString();
        }
        return errors;
    }

    @Test
    public void changesThePasswordWhenTheOldOneMatches() {
        Activity form = openForm();
        // This is the update variant of the form: a single Update button, with the negative button
        // hidden.
        assertEquals("Update", ((Button) form.findViewById(R.id.btn_positive)).getText().toString());
        assertEquals(View.GONE, form.findViewById(R.id.btn_negative).getVisibility());

        String[] errors = submit(form, PasswordStore.DEFAULT_PASSWORD, "4321", "4321");

        // All three entries are null, so no field shows an error after a valid change.
        assertEquals(3, java.util.Arrays.stream(errors).filter(e -> e == null).count());
        assertEquals("Password updated", ShadowToast.getTextOfLatestToast());
        assertEquals("4321", new PasswordStore(form).getPassword(""));
        // Once the password is 4321, the old default no longer matches, and the old-password field
        // reports it.
        assertEquals("Invalid password", submit(form, PasswordStore.DEFAULT_PASSWORD, "1111", "1111")[0]);
        // Changing again from 4321 shows that the old field is checked against the stored value.
        submit(form, "4321", "1111", "1111");
        assertEquals("1111", new PasswordStore(form).getPassword(""));
    }

    @Test
    public void checksRunInOrderAndShowTheFirstFailureOnItsField() {
        Activity form = openForm();

        assertEquals("Required", submit(form, "", "1", "1")[0]);
        assertEquals("Required", submit(form, "0000", "", "")[1]);
        String[] confirmMissing = submit(form, "0000", "1", "");
        // Only the first failing check is shown, so the old field stays clear while confirm
        // reports Required.
        assertNull(confirmMissing[0]);
        assertEquals("Required", confirmMissing[2]);
        // The mismatch is reported even though bad is also wrong, so matching is checked before
        // the old password.
        assertEquals("Passwords do not match", submit(form, "bad", "1", "2")[2]);
        assertEquals("Invalid password", submit(form, "bad", "1", "1")[0]);
        // No toast at all means that none of the failing submissions showed the success message.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(PasswordStore.DEFAULT_PASSWORD, new PasswordStore(form).getPassword(""));
    }
}
