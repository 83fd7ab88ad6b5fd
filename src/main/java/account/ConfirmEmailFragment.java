/*
 * Shows the last sign-up screen, whose done button reports to the host activity through
 * ConfirmEmailFragmentListener. The fragment holds that listener only between onAttach and
 * onDetach.
 */
package account;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gtoaccess.entrematic.R;

/**
 * Last sign-up screen: asks the new user to confirm the e-mail address, then returns to the login.
 */
public class ConfirmEmailFragment extends Fragment {

    public interface ConfirmEmailFragmentListener {
        void onConfirmEmailFragmentInteraction();
    }

    private ConfirmEmailFragmentListener listener;

    public ConfirmEmailFragment() {
    }

    public static ConfirmEmailFragment newInstance() {
        return new ConfirmEmailFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the host activity does not implement
        // ConfirmEmailFragmentListener, so any activity showing this fragment must implement it.
        listener = (ConfirmEmailFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_confirm_email, container, false);
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check drops a click that arrives after onDetach has cleared the
                // listener.
                if (listener != null)
                    listener.onConfirmEmailFragmentInteraction();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to an activity it has left.
        listener = null;
    }
}
