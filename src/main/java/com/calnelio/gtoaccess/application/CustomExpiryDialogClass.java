/*
 * Shows a dialog with no title that cannot be cancelled by touching outside it. It holds an HTML
 * message with tappable links, an app icon, and two buttons labelled from constructor arguments.
 * onCreate binds the views, so tv, the buttons and app_icon stay null until the dialog is first
 * shown. appStatus decides what each button does. For 1 and 2, dismiss clears
 * GtoApplication.cDialog and closes. For 3 it closes and kills the process. OK opens a store page
 * through a chooser started from GtoApplication.GlobalActivity, clears cDialog and closes, and for
 * 3 also kills the process. Any other appStatus makes both buttons do nothing.
 */
package com.calnelio.gtoaccess.application;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gtoaccess.entrematic.R;

public class CustomExpiryDialogClass extends Dialog implements
        View.OnClickListener {

    public Context c;
    public Dialog d;
    public Button btn_dismiss, btn_ok;
    public ImageView app_icon;
    public String message, dismiss, ok;
    /**
     * Only the values 1, 2 and 3 select a behaviour in onClick.
     */
    public int appStatus;
    public TextView tv;
    public CustomExpiryDialogClass(Context c, String message, String dismiss, String ok,int appStatusval) {
        super(c);
        this.c = c;
        this.message = message;
        this.dismiss = dismiss;
        this.ok = ok;
        this.appStatus = appStatusval;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_dismiss:
                    // Statuses 1 and 2 run the same steps here and differ from 3 only in that 3
                    // ends the process.
                    if(appStatus == 1)
                    {
                        GtoApplication.cDialog=null;
                        dismiss();

                    }
                    else if(appStatus == 2)
                    {
                        GtoApplication.cDialog=null;
                        dismiss();
                    }
                    else if(appStatus == 3)
                    {
                        dismiss();

                        // killProcess normally ends the process at once. System.exit runs only if
                        // it returns, and any exception from either is swallowed.
                        try {
                            android.os.Process
                                    .killProcess(android.os.Process
                                            .myPid());
                            System
                                    .exit(0);
                        } catch (Exception e) {
                        }
                    }
                 break;
            case R.id.btn_ok:
                if(appStatus == 1)
                {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.niceforyou.nicego");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Intent chooser = Intent.createChooser(intent, "Open with");
                    // GtoApplication.GlobalActivity must be non-null here; the chooser is started
                    // with request code 0.
                    GtoApplication.GlobalActivity.startActivityForResult(chooser, 0);
                    GtoApplication.cDialog=null;
                    dismiss();

                }
                else if(appStatus == 2)
                {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.niceforyou.nicego");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Intent chooser = Intent.createChooser(intent, "Open with");
                    GtoApplication.GlobalActivity.startActivityForResult(chooser, 0);
                    GtoApplication.cDialog=null;
                    dismiss();
                }
                else if(appStatus == 3)
                {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.niceforyou.nicego");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    Intent chooser = Intent.createChooser(intent, "Open with");
                    GtoApplication.GlobalActivity.startActivityForResult(chooser, 0);
                    GtoApplication.cDialog=null;
                    dismiss();

                    // The process is killed right after the chooser is started, so the app does
                    // not go on running after a status 3 dialog.
                    try {
                        android.os.Process
                                .killProcess(android.os.Process
                                        .myPid());
                        System
                                .exit(0);
                    } catch (Exception e) {
                    }
                }

                break;
            default:
                break;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.banner_version);
            tv = (TextView) findViewById(R.id.versionupgrade_link);
            // The message is parsed as HTML, and LinkMovementMethod makes the links in it open on
            // tap.
            tv.setText(Html.fromHtml(message));
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            btn_dismiss = (Button) findViewById(R.id.btn_dismiss);
            btn_dismiss.setText(dismiss);

            btn_ok = (Button) findViewById(R.id.btn_ok);
            btn_ok.setText(ok);
            btn_dismiss.setOnClickListener(this);
            btn_ok.setOnClickListener(this);
            // Only touches outside the dialog are blocked. The back key can still cancel it, and
            // in that case this class does not clear GtoApplication.cDialog.
            this.setCanceledOnTouchOutside(false);

            app_icon = (ImageView) findViewById(R.id.app_icon);
            app_icon.setImageResource(R.drawable.entrematic_icon);
        }

    }
