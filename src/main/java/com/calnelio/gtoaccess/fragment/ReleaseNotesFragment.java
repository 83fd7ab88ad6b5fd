/*
 * Shows the release notes screen and tells the host activity when its OK button is pressed; the
 * host must implement OnFragmentInteractionListener, or attaching throws.
 */
package com.calnelio.gtoaccess.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.gtoaccess.entrematic.R;

public class ReleaseNotesFragment extends Fragment {

    private OnFragmentInteractionListener listener;

    public ReleaseNotesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ReleaseNotesFragment.
     */
    public static ReleaseNotesFragment newInstance() {
        return new ReleaseNotesFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that does not implement the listener makes the cast fail, and it is
            // rethrown with a message naming the context.
            listener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_release_notes, container, false);
        rootView.findViewById(R.id.notes_ok_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is cleared in onDetach, so a click arriving after detach is
                // ignored.
                if (listener != null) {
                    listener.onReleaseNotesFragmentInteraction();
                }
            }
        });
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Implemented by the host activity, which decides what happens once the notes have been
     * acknowledged.
     */
    public interface OnFragmentInteractionListener {
        void onReleaseNotesFragmentInteraction();
    }
}
