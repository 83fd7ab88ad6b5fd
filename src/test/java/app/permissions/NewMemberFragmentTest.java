/*
 * Runs NewMemberFragment inside a Robolectric host activity. Each test fills the name and email
 * fields, clicks next, and checks either what the fragment hands to its listener or the text of
 * its error label.
 */
package app.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.gtoaccess.entrematic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewMemberFragmentTest {

    /**
     * Robolectric builds this activity by class, so it is public and static; the fragment reports
     * to it through the listener it implements.
     */
    public static class Host extends FragmentActivity implements NewMemberFragment.NewMemberListener {
        String handedOn;

        @Override
        public void onNewMemberInfoFragmentInteraction(int action, String firstName, String lastName, String email) {
            // Stays null until the fragment calls back, which is how the refusal tests tell that
            // nothing was handed on.
            handedOn = action + " " + firstName + " " + lastName + " " + email;
        }
    }

    private Host host;

    @Before
    public void showForm() {
        host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow attaches the fragment at once, so its views can be looked up right after.
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, NewMemberFragment.newInstance()).commitNow();
    }

    private void next(String email) {
        ((EditText) host.findViewById(R.id.txt_first_name)).setText("Ann");
        ((EditText) host.findViewById(R.id.txt_last_name)).setText("Lee ");
        ((EditText) host.findViewById(R.id.txt_email)).setText(email);
        host.findViewById(R.id.btn_next).performClick();
    }

    private String error() {
        return ((TextView) host.findViewById(R.id.lbl_error)).getText().toString();
    }

    @Test
    public void validEmailIsHandedOnToThePermissionStep() {
        next(" ann.lee@example.com ");
        assertEquals("1 Ann Lee ann.lee@example.com", host.handedOn);
    }

    @Test
    public void emptyEmailIsRefused() {
        next("");
        assertNull(host.handedOn);
        assertEquals(host.getString(R.string.new_member_email_empty), error());
    }

    @Test
    public void malformedEmailIsRefused() {
        next("ann.lee@");
        assertNull(host.handedOn);
        assertEquals(host.getString(R.string.new_member_email_invalid), error());
    }
}
