/*
 * Inflates the first-time layout and forwards a tap on its done button to the hosting activity,
 * which must implement FteListener.
 */
package fte;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gtoaccess.entrematic.R;

/**
 * First-time screen shown before the first site is set up; done hands over to the host.
 */
public class FteFragment extends Fragment {

    public interface FteListener {
        void onFteFragmentInteraction();
    }

    private FteListener listener;

    public FteFragment() {
    }

    public static FteFragment newInstance() {
        return new FteFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException when the host activity does not implement FteListener.
        listener = (FteListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fte, container, false);
        view.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null check covers a click that arrives after onDetach has cleared the
                // listener.
                if (listener != null)
                    listener.onFteFragmentInteraction();
            }
        });
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so the fragment keeps no reference to its former activity.
        listener = null;
    }
}
