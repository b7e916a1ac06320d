/*
 * Lists the users that the logged-in user has blocked and lets them unblock one after confirming.
 * Pages are loaded by RequestUsersTasks into blockedUsersArrayList, and the adapter reads that
 * same list by position, so every change to the list is followed by notifyDataSetChanged. An
 * unblock sends an authenticated DELETE request through Volley and removes the row once the server
 * responds. Between onStart and onStop, a local broadcast receiver shows an
 * IncomingCallDialogFragment for "PRIVATE_CALL_KEY" and dismisses it on a "CALL_END" from the same
 * caller.
 */
package com.minenor.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.dialogs.IncomingCallDialogFragment;
import com.minenor.dialogs.UserBigAvatarDialog;
import com.minenor.interfaces.EmptyList;
import com.minenor.interfaces.Pageable;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.UserManager;
import com.minenor.repository.UserRepository;
import com.minenor.tasks.RequestUsersTasks;
import com.minenor.util.Functions;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.UserEndlessRecyclerViewScrollListener;
import com.minenor.util.UserListItemWithTrashViewHolder;
import com.minenor.util.awesomethings.DrawableAwesome;

import hugo.weaving.DebugLog;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import org.json.JSONObject;

public class BlockedUsersActivity extends FooterBannerActivity implements Pageable,
		EmptyList {

	private ProgressBar blockedUsersProgressBar;
	/**
	 * The same list instance is filled by RequestUsersTasks, read by the adapter and shrunk by
	 * unblockUserGivenMongoId.
	 */
	private ArrayList<User> blockedUsersArrayList = new ArrayList<>();
	private RecyclerView recyclerBlockedList;
	private BlockedUsersListAdapter mAdapter;
	/**
	 * Created once on the first onStart and reused. It is registered in onStart and unregistered
	 * in onStop.
	 */
	private BroadcastReceiver privateCallsBroadcastReceiver;//RECEIVER OF CALLS
	private UserEndlessRecyclerViewScrollListener scrollListener;
	//Blocked users vars
	private String loggedUserID;
	/**
	 * Holds the most recently shown call dialog, so a later CALL_END broadcast can check whether
	 * it is still showing and whom it belongs to.
	 */
	private IncomingCallDialogFragment incomingCallDialog;
	private LinearLayout connectionErrorMessageLayout;
	/**
	 * Keeps only one unblock confirmation open at a time. It is set false when a dialog opens and
	 * set true again on "No", on cancel, and on the request's success or error.
	 */
	private boolean freeToShowDialog = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blocked_users);
		Functions.canScreenCapture(this, PreferencesHelper.readBoolean(BlockedUsersActivity.this, "sexy", false));
		initToolbar();

		//init recyclerview
		recyclerBlockedList= findViewById(R.id.recycler_blocked_list);
		recyclerBlockedList.setHasFixedSize(true);
		recyclerBlockedList.setLayoutManager(new LinearLayoutManager(this));
		//Init progressbar
		blockedUsersProgressBar =  findViewById(R.id.progress_circular_bloqueados);

		connectionErrorMessageLayout = findViewById(R.id.sorry);

		TextView retryButton = findViewById(R.id.retry_textview_button);
		MyApplication.setTypeface(this,Typeface.ITALIC,retryButton,
				(TextView) findViewById(R.id.no_blocked_users_big_textview),
				(TextView) findViewById(R.id.could_not_connect_to_server_text_view));

		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Crashlytics.log(Log.DEBUG, "FUCK", "--->Blocked list Retry click");
				// This click only hides the error layout; it starts no new request.
				connectionErrorMessageLayout.setVisibility(View.INVISIBLE);
			}
		});

		loggedUserID = getIntent().getStringExtra("ID_USUARIO_LOGUEADO");

        Crashlytics.log(Log.DEBUG, "FUCK", "--->Viewing blocked by " + loggedUserID);

        // finish() only schedules the close, so the adapter setup and the first page request below
        // still run in this onCreate call.
        if (loggedUserID == null) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->Blocked users activty loggedUserID == null");
            Toast.makeText(this, getString(R.string.no_logged_user), Toast.LENGTH_SHORT).show();
            finish();
        }
		mAdapter = new BlockedUsersListAdapter();
		recyclerBlockedList.setAdapter(mAdapter);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerBlockedList.setItemAnimator(itemAnimator);
		// The endless-scroll listener calls onLoadMore as the list nears its end, and each call
		// requests one more page into the shared list.
		scrollListener = new UserEndlessRecyclerViewScrollListener(recyclerBlockedList.getLayoutManager()) {
			@Override
			public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
				// Aquí vamos a añadir otra página más de usuarios
				getNextPage();
			}
		};
		recyclerBlockedList.addOnScrollListener(scrollListener);
		// The UserManager page reset happens before the first getNextPage call of this screen.
		UserManager.getInstance().resetPage();
        getNextPage();
		MyApplication.getInstance().reportNewScreenToAnalytics("Settings -> Usuarios Bloqueados");
	}

	@Override
	@DebugLog
	public void getNextPage() {
		// The task receives the list to fill and the BLOCKED kind. The callback ignores its users
		// argument and just refreshes the adapter from the shared list, then hides the spinner.
		RequestUsersTasks task = new RequestUsersTasks(blockedUsersArrayList, UserRepository.KIND.BLOCKED,
				new RequestUsersTasks.onFinishTask() {
					@Override
					public void onFinish(List users) {
						// notify adapter
						mAdapter.notifyDataSetChanged();
						if(blockedUsersProgressBar!= null)
							blockedUsersProgressBar.setVisibility(View.GONE);
					}
				});
		task.execute();
	}

	@DebugLog
	private void registerPrivateCallsBroadcastReceivers(){
		if(privateCallsBroadcastReceiver==null){
            privateCallsBroadcastReceiver = new BroadcastReceiver() {
                @DebugLog
                @Override
                public void onReceive(Context context, Intent intent) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->BlockedUsersActivity BROADCAST onReceive");
                    //for internal call
                    if (intent.getAction().equals("PRIVATE_CALL_KEY")) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->PRIVATE BlockedUsersActivity PRIVATE_CALL_KEY BROADCAST RECEIVED");
                        try{
                            // A new dialog replaces the stored reference each time. The sender
                            // name, avatar, id, QB id and country extras are copied into its
                            // arguments, and it is made non-cancelable so the user must answer it.
                            incomingCallDialog = new IncomingCallDialogFragment();
                            Bundle args = new Bundle();

                            args.putString("sender_name", intent.getStringExtra("sender_name"));
                            args.putString("sender_avatar_url", intent.getStringExtra("sender_avatar_url"));
                            args.putString("sender_id", intent.getStringExtra("sender_id"));
                            args.putString("sender_qb_id", intent.getStringExtra("sender_qb_id"));
                            args.putString("sender_country", intent.getStringExtra("sender_country"));

                            incomingCallDialog.setCancelable(false);
                            incomingCallDialog.setArguments(args);


                            incomingCallDialog.show(getFragmentManager(), "InternalcallDialog");
                        }catch (IllegalStateException ise){
                            Crashlytics.log(Log.ERROR, "FUCK", "--->BlockedUsersActivity onReceive InternalcallDialog IllegalStateException:" + ise);
                            ise.printStackTrace();
                        }
                    }
                    //Private call end broadcast
                    else if (intent.getAction().equals("CALL_END")) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->BlockedUsersActivity BROADCAST PRIVATE_CALL_END_KEY");
                        handleEndCallBroadcast(intent);
                    }
                }
            };
        }
		// The same receiver is registered under two filters.
		// LocalBroadcastManager.unregisterReceiver removes every registration of a receiver, so
		// the single call in onStop clears both.
		LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver,new IntentFilter("PRIVATE_CALL_KEY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver,new IntentFilter("CALL_END"));

	}

	/**
	 * Handles the broadcast of an ending call: dismisses the incoming call dialog
	 * if it belongs to the same caller.
	 * @param intent The Intent received from LocalBroadcastManager that holds the MongoID of the caller
	 */
	private void handleEndCallBroadcast(Intent intent) {

		String pushSenderMongoID = intent.getStringExtra("sender_id");

		if(isIncomingCallDialogShowing()){

			// Compares the dialog's caller id with the broadcast's "sender_id". A CALL_END from
			// any other caller leaves the current dialog open.
			if(incomingCallDialog.getCallerMongoID().equals(pushSenderMongoID)){
				//everything fine
				Crashlytics.log(Log.DEBUG,"CALL-PRIVATE","--->handleEndCallBroadcast with CallDialog->DISMISS");
				//dismiss dialog
				incomingCallDialog.dismissAllowingStateLoss();
				Toast.makeText(this, getString(R.string.missed_call),Toast.LENGTH_SHORT).show();
			}
			else{
				//don't dismiss
				Crashlytics.log(Log.WARN,"CALL-PRIVATE","--->handleEndCallBroadcast with CallDialog->DIFFERENT ID");
			}
		}
	}

	/**
	 * Used to check if a dialog is being shown or not*
	 * @return True if it already being shown, false otherwise
	 */
	private boolean isIncomingCallDialogShowing(){
		// Each step is checked in order: no dialog yet, a dialog whose window is not created, and
		// a window that is not showing all count as "not showing".
		return incomingCallDialog!=null && incomingCallDialog.getDialog()!=null && incomingCallDialog.getDialog().isShowing();
	}
	@Override
	public void onStart() {
		super.onStart();
		// The visible flag set here is cleared in onStop under the same simple class name.
		MyApplication.setCallableActivityVisible(true,getClass().getSimpleName());
		registerPrivateCallsBroadcastReceivers();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		((MyApplication)getApplication()).reportReturnToLastScreenToAnalytics();
	}

	private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.mToolbar);
        // A failure in setSupportActionBar is logged, and the null check below then skips the up
        // button.
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable e) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->MENUBUILDER ERROR");
        }
		if (getSupportActionBar()!= null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}else {
            Crashlytics.log(Log.ERROR, "FUCK", "--->ACTIONBAR NULO WTF");
        }


	}
	@Override
	protected void onStop() {
		super.onStop();
		MyApplication.setCallableActivityVisible(false,getClass().getSimpleName());
		unregisterPrivateCallsBroadcastReceivers();
	}
	@DebugLog
	private void unregisterPrivateCallsBroadcastReceivers(){

		if(privateCallsBroadcastReceiver!=null)
			LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
	}

	@Override
	public void toggleEmptyView() {

	}


	public class BlockedUsersListAdapter extends RecyclerView.Adapter<UserListItemWithTrashViewHolder> {

		@Override
		public UserListItemWithTrashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			// create a new view
			View itemLayoutView = View.inflate(parent.getContext(),
					R.layout.item_user, null);

			// create ViewHolder

			UserListItemWithTrashViewHolder viewHolder = new UserListItemWithTrashViewHolder(
					itemLayoutView);
			return viewHolder;
		}

		@Override
		public void onBindViewHolder(final UserListItemWithTrashViewHolder viewHolder, final int position) {

			// Every field is read from the shared list at the bound position, so the list and the
			// adapter have to stay in step.
			viewHolder.textViewUserName.setText(blockedUsersArrayList.get(position).getName());

			viewHolder.textViewCountry.setText(blockedUsersArrayList.get(position).getLocation());

			Glide.with(BlockedUsersActivity.this).load(blockedUsersArrayList.get(position).getPhoto())
					.bitmapTransform(new CropCircleTransformation(BlockedUsersActivity.this))
					.into(viewHolder.imageViewAvatar);

			// Tapping the avatar opens a large-avatar dialog whose arguments are this row's photo
			// and name.
			viewHolder.imageViewAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserBigAvatarDialog avatarDialog = new UserBigAvatarDialog();
					Bundle args = new Bundle();
					args.putString("friend_foto", blockedUsersArrayList.get(position).getPhoto());
					args.putString("name_contac", blockedUsersArrayList.get(position).getName());
					avatarDialog.setArguments(args);
					avatarDialog.show(getFragmentManager(), "InternalcallDialog");
				}
			});

			viewHolder.deleteButton.setVisibility(View.VISIBLE);
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// While a confirmation is already open, further taps on any row's delete
					// button are ignored.
					if (freeToShowDialog) {
						freeToShowDialog = false;
						AlertDialog.Builder dialogoDesbloquear = new AlertDialog.Builder(BlockedUsersActivity.this);
						dialogoDesbloquear.setTitle(getString(R.string.confirm));
						dialogoDesbloquear.setMessage(getString(R.string.confirm_unblock_user));
						dialogoDesbloquear.setIcon(new DrawableAwesome(R.string.fa_times, 40, R.color.primary, true, false, 0, 0, 0, R.color.primary, BlockedUsersActivity.this));

						dialogoDesbloquear.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								if(blockedUsersProgressBar!= null)
									blockedUsersProgressBar.setVisibility(View.VISIBLE);
								// Passes the position captured when this row was bound, and the
								// spinner stays visible until the request answers.
								unblockUserGivenMongoId(position);
							}
						});
						dialogoDesbloquear.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								freeToShowDialog = true;
							}
						});

						// Dismissing with Back or by tapping outside also frees the flag. The
						// "Yes" path instead waits for the request callbacks to free it.
						dialogoDesbloquear.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								freeToShowDialog = true;
							}
						});
						dialogoDesbloquear.show();
					}
				}
			});
		}


		@Override
		public int getItemCount() {
			return blockedUsersArrayList.size();
		}
	}

	@DebugLog
	private void unblockUserGivenMongoId(final int position){

		// For example, a logged-in id "a1" and a row id "b2" give ".../users-auth/a1/blocked/b2"
		// as the URL.
		String opponentMongoId = blockedUsersArrayList.get(position).getId();
		String url = "https://api.service.example/app/users-auth/"+loggedUserID+"/blocked/"+opponentMongoId;
		//Send request response
		TokenizedJsonObjectRequest unblockUserRequest = new TokenizedJsonObjectRequest(Request.Method.DELETE, url, null, new Response.Listener<JSONObject>() {
			@DebugLog
			@Override
			public void onResponse(JSONObject response) {
				// On success the row is removed at the position captured at bind time, the whole
				// adapter is refreshed, and the flag and spinner are reset.
				if(blockedUsersProgressBar!= null) {
					Toast.makeText(BlockedUsersActivity.this, BlockedUsersActivity.this.getResources().getString(R.string.unblocked), Toast.LENGTH_SHORT).show();
                    freeToShowDialog = true;
                    blockedUsersArrayList.remove(position);
                    mAdapter.notifyDataSetChanged();
                    blockedUsersProgressBar.setVisibility(View.GONE);
                }
			}
		}, new Response.ErrorListener() {
			@DebugLog
			@Override
			public void onErrorResponse(VolleyError error) {
				// The flag is reset before the null check, so a failed request never leaves the
				// delete buttons locked.
				freeToShowDialog = true;
				if(blockedUsersProgressBar!= null) {
                    blockedUsersProgressBar.setVisibility(View.GONE);
                    Toast.makeText(BlockedUsersActivity.this, BlockedUsersActivity.this.getResources().getString(R.string.error_during_operation), Toast.LENGTH_SHORT).show();
                    Crashlytics.log(Log.ERROR, "FUCK", "--->unblockUserGivenMongoId Error:" + error.getMessage());
                }
            }
		});

		// Adding request to volley request queue
		LollipopSingleton.getInstance(getApplicationContext()).addToRequestQueue(unblockUserRequest);
	}

}
