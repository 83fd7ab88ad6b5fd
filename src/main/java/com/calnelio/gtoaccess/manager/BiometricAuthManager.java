package com.calnelio.gtoaccess.manager;

import android.content.Context;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.fragment.app.Fragment;

import com.gtoaccess.entrematic.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Responsible for launching biometric authentication dialogs and processing the results
 */
public class BiometricAuthManager {
    /**
     * The callback receives every result of prompts launched by processFingerprint().
     */
    public BiometricAuthManager(Fragment fragment,
                                Context context,
                                BiometricPrompt.AuthenticationCallback callback) {
        biometricManager = BiometricManager.from(context);
        this.fragment = fragment;
        this.callback = callback;
        this.context = context;
    }

    /**
     * Callback from authentication manager
     */
    private BiometricPrompt.AuthenticationCallback callback;

    private Context context;

    /**
     * Checks whether biometric authentication can be used
     */
    private BiometricManager biometricManager;

    /**
     * Parent fragment
     */
    private Fragment fragment;

    /**
     * Single-thread executor shared by every prompt of this manager
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();




    /**
     * Check if biometric authentication available
     *
     * @return true if yes
     */
    public boolean canAuthenticate() {
        // Any status other than BIOMETRIC_SUCCESS, such as no hardware or nothing enrolled,
        // returns false.
        return biometricManager.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Launch the authentication process.
     */
    public void processFingerprint() {
        // A new prompt is made on each call and uses the manager's single-thread executor. The
        // callback runs on that executor's thread, not the main thread.
        BiometricPrompt biometricPrompt = new BiometricPrompt(fragment, executor,
                callback);

        // A negative button text is required by the builder, since device credentials are not
        // allowed as a fallback here.
        BiometricPrompt.PromptInfo promptInfo =
                new BiometricPrompt.PromptInfo.Builder()
                        .setTitle(context.getString(R.string.touch_sensor))
                        .setNegativeButtonText(context.getString(R.string.button_cancel))
                        .build();
        biometricPrompt.authenticate(promptInfo);
    }
}
