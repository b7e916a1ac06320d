/*
 * Shows one of two screens, chosen by the "isBecomeVip" intent extra. The remove-ads screen offers
 * sharing to Facebook or a button that reopens this same activity in subscription mode. The
 * subscription screen lets the user pick one of three plan layouts and starts a purchase for the
 * matching subscription id. The field selected holds the view id of the highlighted plan, and the
 * click handlers, the animations and the purchase button all share it. Child-activity results go
 * to the share manager and the billing manager. A successful share is reported to the server in
 * the background, and an "ok" reply marks the user subscribed and closes the screen.
 */
package com.minenor.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.share.model.ShareLinkContent;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.BillingManager;
import com.minenor.managers.RequestManager;
import com.minenor.managers.ShareDialogManager;
import com.minenor.strategies.managers.BillingManagerStrategy;
import com.minenor.util.Functions;
import com.minenor.util.PreferencesHelper;

import hugo.weaving.DebugLog;

import org.json.JSONObject;

public class RemoveAdsActivity extends AppCompatActivity implements ShareDialogManager.IShareFacebookCallback
{
    /**
     * Vertical margin of an unselected plan layout. A selected plan animates it down to zero.
     */
    private static final int ITEM_MARGIN = 20;
    /**
     * Length of the select and deselect animations, in milliseconds, as passed to
     * Animation.setDuration.
     */
    private static final long ANIMATION_TIME = 250;

    ShareLinkContent content;

    RelativeLayout twelveMonths;

    RelativeLayout oneMonth;

    Button becomeVip;

    RelativeLayout sixMonths;

    LinearLayout removeBySharing;

    private ShareDialogManager shareDialogManager;

    /**
     * Holds the view id of the highlighted plan layout, not an index. It starts as the six-month
     * layout in initBecomeVip and decides which subscription id the purchase button uses.
     */
    int selected;

    private View.OnClickListener onClickMonths = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            // Clicking the plan that is already selected does nothing, so it is not animated
            // again.
            if (clickedIsDiferentOfSelected(v.getId()))
            {
                select((RelativeLayout) v);
                // collapseOldSelected must run before setSelected, because it reads the previous
                // id. In the other order it would collapse the plan that was just clicked.
                collapseOldSelected();
                setSelected(v.getId());
            }
        }
    };

    private boolean clickedIsDiferentOfSelected(int id)
    {
        return (id != selected);
    }

    private void setSelected(final int id)
    {
        selected = id;
    }

    private void collapseOldSelected()
    {
        // Any id other than the three plan layouts matches no case and changes nothing.
        switch (selected)
        {
            case R.id.oneMonthLAyout:
                deselect(oneMonth);
                break;
            case R.id.sixMonthLayout:
                deselect(sixMonths);
                break;
            case R.id.twelveMonthsLayout:
                deselect(twelveMonths);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Functions.canScreenCapture(this, PreferencesHelper.readBoolean(this, "sexy", false));
        // When the extra is absent it defaults to false, which gives the remove-ads screen.
        boolean isBecomeVip = getIntent().getBooleanExtra("isBecomeVip", false);
        if(isBecomeVip)
        {
            initBecomeVip();
        }
        else
        {
            initRemoveAds();
        }
        // Runs after either init method, because it looks up mToolbar in the layout that was just
        // set.
        initToolbar();
    }

    private void initBecomeVip()
    {
        setContentView(R.layout.become_vip_activity);
        oneMonth = (RelativeLayout) findViewById(R.id.oneMonthLAyout);
        sixMonths = (RelativeLayout) findViewById(R.id.sixMonthLayout);
        twelveMonths = (RelativeLayout) findViewById(R.id.twelveMonthsLayout);
        becomeVip = (Button) findViewById(R.id.becomeVip);

        // The six-month plan is the default. Calling setSelected(true) on its view matches this
        // state without running an animation.
        selected = R.id.sixMonthLayout;
        oneMonth.setOnClickListener(onClickMonths);

        sixMonths.setOnClickListener(onClickMonths);
        sixMonths.setSelected(true);

        twelveMonths.setOnClickListener(onClickMonths);

        becomeVip.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Indexes 0, 1 and 2 of getSuscriptionIds are used for the one-, six- and
                // twelve-month layouts.
                switch (selected)
                {
                    case R.id.oneMonthLAyout:
                        BillingManager.getInstance().purchaseSubscription(RemoveAdsActivity.this, BillingManagerStrategy.getSuscriptionIds()[0]);
                        Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->RemoveAdsActivity 1 month selected");
                        break;
                    case R.id.sixMonthLayout:
                        BillingManager.getInstance().purchaseSubscription(RemoveAdsActivity.this, BillingManagerStrategy.getSuscriptionIds()[1]);
                        Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->RemoveAdsActivity 6 months selected");
                        break;
                    case R.id.twelveMonthsLayout:
                        BillingManager.getInstance().purchaseSubscription(RemoveAdsActivity.this, BillingManagerStrategy.getSuscriptionIds()[2]);
                        Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->RemoveAdsActivity 12 months selected");
                        break;
                }
            }
        });
    }

    private void initRemoveAds()
    {
        setContentView(R.layout.remove_ads_activity);
        becomeVip = (Button) findViewById(R.id.becomeVip);
        removeBySharing = (LinearLayout) findViewById(R.id.removeBySharing);

        becomeVip.setOnClickListener(new View.OnClickListener()
        {
            @DebugLog
            @Override
            public void onClick(View view)
            {
                // Opens a new instance of this activity with the extra set to true, so the new
                // instance shows the plan picker.
                Intent intent = new Intent(RemoveAdsActivity.this, RemoveAdsActivity.class);
                intent.putExtra("isBecomeVip",true);

                // This screen closes in onActivityResult when the child returns a result code
                // equal to this same number.
                startActivityForResult(intent, 2017);
            }
        });

        // The manager is created only in remove-ads mode, so in subscription mode
        // shareDialogManager stays null.
        shareDialogManager = new ShareDialogManager();
        shareDialogManager.onCreate(this, this);

        removeBySharing.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                shareDialogManager.show("any title","any description");
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The null check is needed because in subscription mode no share manager exists.
        if(shareDialogManager != null)
        {
            shareDialogManager.onActivityResult(requestCode, resultCode, data);
        }
        // Request code of the billing purchase flow
        if (requestCode == 32459)
        {
            BillingManager.getInstance().handleActivityResult(requestCode,resultCode, data);
        }
        // This tests resultCode, not requestCode.
        if (resultCode == 2017)
        {
            Crashlytics.log(Log.DEBUG, "REMOVE_ADS", "--->onActivityResult resultCode:" + resultCode);
            finish();
        }
    }

    @Override
    public void onShareSuccess(String postId)
    {
        Toast.makeText(RemoveAdsActivity.this, this.getResources().getString(R.string.success), Toast.LENGTH_SHORT).show();
        Crashlytics.log(Log.DEBUG, "FB_SHARE", "--->OnShareSuccess postId:" + postId);
        // The upload's success is what grants the benefit. The toast above only confirms the share
        // itself.
        uploadSuccessfulFacebookShare(postId);
    }

    @DebugLog
    private void uploadSuccessfulFacebookShare(final String postId)
    {
        // The request runs off the UI thread. onPostExecute runs back on the UI thread, where
        // finish and Toast are called.
        AsyncTask<Void, Void, JSONObject> task = new AsyncTask<Void, Void, JSONObject>()
        {
            @Override
            protected JSONObject doInBackground(Void... params)
            {
                return RequestManager.getInstance().sendShareFBPostID(postId);
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject)
            {
                super.onPostExecute(jsonObject);
                // Both checks must hold: the object must be non-empty and "success" must equal
                // "ok" exactly. For example, {"success":"OK"} fails the case-sensitive equals, and
                // a missing field makes optString return "", so the error branch runs.
                if (jsonObject.length() > 0 && "ok".equals(jsonObject.optString("success")))
                {
                    BillingManager.getInstance().setSubscribedByFacebookShare(true);
                    finish();
                    Crashlytics.log(Log.DEBUG, "USER_VIP", "--->Ads should be hidden now by fb share");
                }
                else
                {
                    Toast.makeText(MyApplication.getContext(), MyApplication.getContext().getString(R.string.error_during_operation), Toast.LENGTH_LONG).show();
                }
            }

        };
        task.execute();
    }

    private void select(final RelativeLayout v)
    {
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                // The margin shrinks from 20 to 0 over the animation. At interpolatedTime 0.5 it
                // is 20 - 10 = 10.
                int margin = (int) (ITEM_MARGIN - (ITEM_MARGIN * interpolatedTime));
                // The background and selected state are set again on every frame, not just once at
                // the start.
                v.setBackground(getResources().getDrawable(R.drawable.filled_rectangle));
                LinearLayout.LayoutParams relativeParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                // Only the top and bottom margins are animated. The left and right margins are
                // kept as they are.
                relativeParams.setMargins(relativeParams.leftMargin, margin, relativeParams.rightMargin, margin);
                v.setLayoutParams(relativeParams);
                v.setSelected(true);
            }
        };
        a.setDuration(ANIMATION_TIME);
        v.startAnimation(a);

    }

    private void deselect(final RelativeLayout v)
    {
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t)
            {
                v.setBackground(getResources().getDrawable(R.drawable.unfilled_rectangle));
                LinearLayout.LayoutParams relativeParams = (LinearLayout.LayoutParams) v.getLayoutParams();
                // This is the reverse of select: the margin grows from 0 to 20. At
                // interpolatedTime 0.25 it is (int) 5.0 = 5.
                relativeParams.setMargins(relativeParams.leftMargin, (int) (ITEM_MARGIN * interpolatedTime), relativeParams.rightMargin, (int) (ITEM_MARGIN * interpolatedTime));
                v.setLayoutParams(relativeParams);
                v.setSelected(false);
            }
        };
        a.setDuration(ANIMATION_TIME);
        v.startAnimation(a);
    }

    private void initToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        try
        {
            // Any Throwable thrown here is logged and then swallowed, so the screen still opens.
            // The null check below decides whether the up button is wired.
            setSupportActionBar(toolbar);
        }
        catch (Throwable t)
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->RemoveAdsActivity  initToolbar MENUBUILDER ERROR");
        }


        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The toolbar's up arrow behaves like the back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    onBackPressed();
                }
            });
        }
        else
        {
            Crashlytics.log(Log.ERROR, "FUCK", "--->ACTIONBAR NULO WTF");
        }
    }
}
