/*
 * Shows the first sign-up screen, with the licence terms and an e-mail field. Accept reports
 * ACTION_ACCEPT with the trimmed e-mail, and back reports ACTION_DECLINE with a null e-mail. Both
 * go to the host activity's TermsConditionsFragmentListener, which is held only between onAttach
 * and onDetach.
 */
package account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.gtoaccess.entrematic.R;

/**
 * First sign-up screen: the licence terms and the e-mail of the new account. Accept continues with
 * the e-mail, decline goes back.
 */
public class TermsConditionsFragment extends Fragment {

    public static final int ACTION_DECLINE = 0;
    public static final int ACTION_ACCEPT = 1;

    public interface TermsConditionsFragmentListener {
        void onTermsConditionsFragmentInteraction(int action, String email);
    }

    private TermsConditionsFragmentListener listener;

    public TermsConditionsFragment() {
    }

    public static TermsConditionsFragment newInstance() {
        return new TermsConditionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements
        // TermsConditionsFragmentListener.
        listener = (TermsConditionsFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_terms_conditions, container, false);
        // Declared final so the anonymous click listener can read it when accept is pressed.
        final EditText emailField = (EditText) view.findViewById(R.id.txt_email);

        view.findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTermsConditionsFragmentInteraction(ACTION_ACCEPT, emailField.getText().toString().trim());
            }
        });
        view.findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A decline sends null for the e-mail, so the host must not treat the second
                // argument as present.
                if (listener != null)
                    listener.onTermsConditionsFragmentInteraction(ACTION_DECLINE, null);
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a click arriving after detach is ignored by the null checks above.
        listener = null;
    }
}
