/*
 * Static password helpers: regex checks for character classes feed a strength score and a validity
 * test, showPasswordStrength renders a score into an icon, a text and a divider, and a
 * process-wide slot remembers the last entered password for 15 minutes. Validity and the STRONG
 * score share one rule, at least six characters including a digit, so a valid password always
 * scores STRONG or EXCELLENT.
 */
package com.calnelio.gtoaccess.util;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.gtoaccess.entrematic.R;

import androidx.core.content.ContextCompat;

public class PasswordUtil
{
    /**
     * Length thresholds and strength codes shared by getPasswordStrength, isValidPassword and
     * showPasswordStrength.
     */
    public static final int PASSWORD_EXCELLENT_CHARACTERS = 10;
    public static final int PASSWORD_MINIMUM_CHARACTERS = 6;
    public static final int PASSWORD_STRENGTH_AVERAGE = 1;
    public static final int PASSWORD_STRENGTH_EXCELLENT = 3;
    public static final int PASSWORD_STRENGTH_NONE = -1;
    public static final int PASSWORD_STRENGTH_STRONG = 2;
    public static final int PASSWORD_STRENGTH_WEAK = 0;
    /**
     * Shared static state written by setLastUsedPassword; lastUsedTime is a System.nanoTime stamp,
     * with 0 meaning nothing is stored.
     */
    private static String lastUsedPassword = "";
    private static long lastUsedTime = 0;

    public static String getLastUsedPassword()
    {
        // Expiry is checked only when the password is read; nothing clears it in the background.
        if (lastUsedTime != 0)
        {
            // If it's been too long since we entered the password, forget it.
            if (System.nanoTime() - lastUsedTime > 900000000000L) // 15 minutes
            {
                lastUsedPassword = "";
                lastUsedTime = 0;
            }
        }

        return lastUsedPassword;
    }

    /**
     * Returns -1 for null or empty input. EXCELLENT needs all four character classes and at least
     * 10 characters, e.g. "Abc123!xyz"; otherwise a digit plus 6 characters gives STRONG, e.g.
     * "abc123"; anything else, e.g. "abcdefgh" or "abc12", is WEAK.
     */
    public static int getPasswordStrength(String password)
    {
        if (TextUtils.isEmpty(password))
        {
            return PasswordUtil.PASSWORD_STRENGTH_NONE;
        } else
        {
            boolean hasUppercase = PasswordUtil.hasUppercase(password);
            boolean hasLowercase = PasswordUtil.hasLowercase(password);
            boolean hasDigit = PasswordUtil.hasDigit(password);
            boolean hasSpecial = PasswordUtil.hasSpecial(password);

            if (hasUppercase && hasLowercase && hasDigit && hasSpecial && password.length() >= PASSWORD_EXCELLENT_CHARACTERS)
            {
                return PasswordUtil.PASSWORD_STRENGTH_EXCELLENT;
            } else if (hasDigit && (password.length() >= PASSWORD_MINIMUM_CHARACTERS))
            {
                return PasswordUtil.PASSWORD_STRENGTH_STRONG;
            }

            return PasswordUtil.PASSWORD_STRENGTH_WEAK;
        }
    }

    protected static boolean hasDigit(String password)
    {
        // matches must cover the whole string, so each pattern wraps its class in .* on both
        // sides.
        return password.matches(".*\\d.*");
    }

    protected static boolean hasLowercase(String password)
    {
        return password.matches(".*[a-z].*");
    }

    protected static boolean hasSpecial(String password)
    {
        // Any character outside ASCII letters and digits counts as special, including spaces and
        // accented letters.
        return password.matches(".*[^A-Za-z0-9].*");
    }

    protected static boolean hasUppercase(String password)
    {
        return password.matches(".*[A-Z].*");
    }

    /**
     * Same rule as the STRONG threshold: at least PASSWORD_MINIMUM_CHARACTERS and one digit; null
     * or empty fails.
     */
    public static boolean isValidPassword(String s)
    {
        if (TextUtils.isEmpty(s))
        {
            return false;
        } else if (s.length() < PASSWORD_MINIMUM_CHARACTERS)
        {
            return false;
        } else if (!PasswordUtil.hasDigit(s))
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * Both fields must be non-empty and equal, so two empty fields do not count as a match.
     */
    public static boolean matchPasswords(EditText e1, EditText e2)
    {
        String t1 = e1.getText().toString();
        String t2 = e2.getText().toString();

        if (!TextUtils.isEmpty(t1) && !TextUtils.isEmpty(t2))
        {
            return t1.equals(t2);
        } else
        {
            return false;
        }
    }

    public static void setLastUsedPassword(String lastUsedPassword)
    {
        // Null is stored as an empty string, and the new timestamp restarts the 15-minute window.
        PasswordUtil.lastUsedPassword = (lastUsedPassword == null ? "" : lastUsedPassword);
        PasswordUtil.lastUsedTime = System.nanoTime();
    }

    /**
     * A strength code not listed falls through the switch and leaves the views as they were.
     * STRONG and EXCELLENT share one icon and color and differ only in text.
     */
    public static void showPasswordStrength(Context context, int passwordStrength, ImageView passwordStrengthIconView, TextView passwordStrengthTextView, View passwordStrengthDivider)
    {

        switch (passwordStrength)
        {
            case PasswordUtil.PASSWORD_STRENGTH_AVERAGE:
                passwordStrengthIconView.setImageResource(R.drawable.average_password_indicator);
                passwordStrengthIconView.setVisibility(View.VISIBLE);
                passwordStrengthTextView.setText(R.string.password_strength_average);
                passwordStrengthTextView.setTextColor(ContextCompat.getColor(context, R.color.password_strength_average));
                passwordStrengthDivider.setVisibility(View.VISIBLE);

                break;

            case PasswordUtil.PASSWORD_STRENGTH_EXCELLENT:

                passwordStrengthIconView.setImageResource(R.drawable.strong_password_indicator);
                passwordStrengthIconView.setVisibility(View.VISIBLE);
                passwordStrengthTextView.setText(R.string.password_strength_excellent);
                passwordStrengthTextView.setTextColor(ContextCompat.getColor(context, R.color.password_strength_strong));
                passwordStrengthDivider.setVisibility(View.VISIBLE);

                break;

            case PasswordUtil.PASSWORD_STRENGTH_NONE:

                // NONE hides the icon and divider and blanks the text without changing its color.
                passwordStrengthIconView.setVisibility(View.GONE);
                passwordStrengthTextView.setText("");
                passwordStrengthDivider.setVisibility(View.GONE);

                break;

            case PasswordUtil.PASSWORD_STRENGTH_STRONG:

                passwordStrengthIconView.setImageResource(R.drawable.strong_password_indicator);
                passwordStrengthIconView.setVisibility(View.VISIBLE);
                passwordStrengthTextView.setText(R.string.password_strength_strong);
                passwordStrengthTextView.setTextColor(ContextCompat.getColor(context, R.color.password_strength_strong));
                passwordStrengthDivider.setVisibility(View.VISIBLE);

                break;

            case PasswordUtil.PASSWORD_STRENGTH_WEAK:

                passwordStrengthIconView.setImageResource(R.drawable.weak_password_indicator);
                passwordStrengthIconView.setVisibility(View.VISIBLE);
                passwordStrengthTextView.setText(R.string.password_strength_weak);
                passwordStrengthTextView.setTextColor(ContextCompat.getColor(context, R.color.password_strength_weak));
                passwordStrengthDivider.setVisibility(View.VISIBLE);

                break;
        }
    }
}
