/*
 * Shows a full-screen promotional image read from a file path in the intent. Tapping the image
 * opens the download link in a browser with the device id added, and the close button just
 * finishes the activity. Creating the window records the current time, which keeps
 * GumpPreference.isShowExchange false for the next day. When the window is destroyed, a host
 * activity left in receiveAct is passed to GumpSDK.start once.
 */
package com.lormebex.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;

import com.lormebex.sdk.utils.ResUtil;
import com.lormebex.sdk.utils.Utils;

public class ExchangeWindow extends Activity
{
    private ImageView img;
    private ImageView close;
    /**
     * Static hand-off slot that other code may fill; onDestroy consumes it and clears it so the
     * start call runs only once.
     */
    public static Activity receiveAct;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(GumpSDK.getSettings().isScreenLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ResUtil.getLayoutId(getApplicationContext(), "ex_win"));
        img = findViewById(ResUtil.getId(getApplicationContext(), "web"));
        close = findViewById(ResUtil.getId(getApplicationContext(), "close"));
        Intent intent = getIntent();
        String bitmapPath = intent.getStringExtra("bitmap");
        final String downUrl = intent.getStringExtra("downUrl");
        // decodeFile returns null when the path cannot be decoded, in which case the image view
        // stays blank but still responds to taps.
        Bitmap bitmap = BitmapFactory.decodeFile(bitmapPath);
        img.setImageBitmap(bitmap);
        img.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The device id is joined with "&", so downUrl is expected to already contain a
                // query string.
                Uri content_url = Uri.parse(downUrl + "&deviceId=" + Utils.getDeviceId());
                intent.setData(content_url);
                // FLAG_ACTIVITY_NEW_TASK opens the link in its own task, separate from this
                // window, which then finishes.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        });
        close.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // The time is stored on creation, not on close, so just opening the window starts the
        // 24-hour quiet period checked by isShowExchange.
        GumpPreference.getPreference(this).setShowExchangeTime(System.currentTimeMillis());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if(receiveAct != null){
            // Starting the SDK only after the window has gone lets the exchange image appear
            // before the host's normal flow resumes.
            GumpSDK.start(receiveAct);
            receiveAct = null;
        }
    }
}
