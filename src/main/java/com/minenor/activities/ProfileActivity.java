/*
 * Edits the user's profile: on create it copies stored preference values into the bound views,
 * then lets the user change the avatar, gender and text fields, validates them through
 * ProfileActivityStrategy and sends the changed values with an UpdateProfileTask. The avatar goes
 * through getPhoto, which starts the camera (request 2) or the gallery (request 1), then
 * onActivityResult, which resolves a file path and shrinks the bitmap, then subirNuevoAvatar,
 * which writes it as JPEG to the local avatar path, and finally uploadFile, which posts it
 * asynchronously with OkHttp. The static userGender is shared by the gender dialog, validation and
 * request building, and uploadBusy stops the user leaving while an upload is in flight. While the
 * screen is resumed, a local broadcast receiver shows an incoming-call dialog, or dismisses it
 * when that caller's call ends.
 */
package com.minenor.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.Crashlytics;
import com.leo.simplearcloader.SimpleArcLoader;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.dialogs.IncomingCallDialogFragment;
import com.minenor.managers.UserManager;
import com.minenor.strategies.activities.ProfileActivityStrategy;
import com.minenor.util.FileUtils;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TokenizedOkHttpRequestBuilder;
import com.minenor.util.TransformadorImagenes;
import com.minenor.util.UserInformationView;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ProfileActivity extends FooterBannerActivity implements View.OnClickListener {
    /**
     * Values for activityType, which is passed to UpdateProfileTask; fillProfile is the only place
     * in this class that assigns it, and it always assigns PUBLIC.
     */
    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    /**
     * Set true at the start of uploadFile and false in either OkHttp callback, so it is written on
     * OkHttp's threads; onBackPressed and the home menu item read it to refuse leaving mid-upload.
     */
    public boolean uploadBusy;
    /**
     * Static, so it is shared by every instance of this activity; the gender dialog sets it to
     * "female" or "male", and checkFields and generateUpdateProfileRequestParams read it.
     */
    public static String userGender;
    private static final String TAG = ProfileActivity.class.getSimpleName();
    /**
     * File path the camera app is asked to write to; it is set just before the camera intent
     * starts and read back by onActivityResult for request code 2.
     */
    private String rutaImagenCapturada;
    /**
     * Shrunk bitmap produced in onActivityResult and consumed by subirNuevoAvatar, which
     * compresses it to the local avatar file.
     */
    private Bitmap bmpAvatarOptimizado;
    private int activityType;
    /**
     * Held in a field so that the item-click listener created inside showGenderSelector can
     * dismiss the same dialog after a pick.
     */
    private AlertDialog genderDialog;
    private BroadcastReceiver privateCallsBroadcastReceiver;
    /**
     * Most recently shown incoming-call dialog; handleEndCallBroadcast inspects it to decide
     * whether a call-end broadcast concerns it.
     */
    private IncomingCallDialogFragment incomingCallDialog;
    @BindView(R.id.progress_circular) SimpleArcLoader mProgressBar;
    @BindView(R.id.scrollPublic) ScrollView publicScrollView;
    @BindView(R.id.addImage) ImageButton mAddImageButton;
    @BindView(R.id.userInformation) public UserInformationView mInformationView;
    @BindView(R.id.userName) EditText mUsernameEditText;
    @BindView(R.id.userEmail) EditText mUserEmailEditText;
    @BindView(R.id.userImageView) ImageView mUserImageView;
    @BindView(R.id.mosaicDescription) public EditText mMosaicDescriptionEditText;
    @BindView(R.id.mosaicDescriptionLabel) public TextView mMosaicDescriptionLabel;
    @BindView(R.id.gender_label_textview_in_profile_activity)
    public TextView genderLabelTextView;
    @BindView(R.id.gender_value_textview_in_profile_activity)
    public TextView genderValueTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_profile);
        // Keeps the soft keyboard hidden when the screen opens, even though the form starts with
        // editable text fields.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        MyApplication.getInstance().reportNewScreenToAnalytics("Settings -> Perfil publico");

        // Binding has to happen before fillProfile, because fillProfile writes straight into the
        // bound views.
        ButterKnife.bind(this);
        fillProfile();
    }

    @DebugLog
    public void scrollDownToSaveButton() {
        // Posting defers the scroll until after the pending layout pass, so getBottom reflects the
        // laid-out height of the scroll view.
        publicScrollView.post(new Runnable() {
            @Override
            @DebugLog
            public void run() {
                if (publicScrollView != null) {
                    publicScrollView.scrollTo(0, publicScrollView.getBottom());
                }
            }
        });
    }

    @DebugLog
    private void fillProfile() {
        // The PROFILE_TYPE extra only decides, through the strategy, whether the back button is
        // hidden; the rest of the filling does not depend on it.
        String profileType = getIntent().getStringExtra("PROFILE_TYPE");
        ProfileActivityStrategy.hideBackButtonIfNeeded(this, profileType);
        ProfileActivityStrategy.fillProfile(this);
        activityType = PUBLIC;
        fillAvatar();
        mUsernameEditText.setText(PreferencesHelper.readString(this, "name", ""));
        mUserEmailEditText.setText(PreferencesHelper.readString(this, "email", ""));
        mMosaicDescriptionEditText.setText(PreferencesHelper.readString(this, "description", ""));
        mInformationView.setHeightText(PreferencesHelper.readString(this, "height", ""));
        mInformationView.setWeightText(PreferencesHelper.readString(this, "weight", ""));

        // The birthdate is applied only when a stored value exists, so with an empty preference
        // the view keeps its own default date.
        if (!PreferencesHelper.readString(this, "birthdate", "").isEmpty())
            mInformationView.setDate(PreferencesHelper.readString(this, "birthdate", ""));

        // Email stays editable only when the stored canEditEmail flag is true; a missing flag
        // defaults to false and locks the field.
        if (!PreferencesHelper.readBoolean(this, "canEditEmail", false)) {
            disableEmailField();
        }
    }

    private void disableEmailField() {
        mUserEmailEditText.setEnabled(false);
    }

    private void fillAvatar() {
        // With no stored photo URL, falls back to a URL built from the stored user id plus ".jpg",
        // the same pattern uploadFile stores after a successful upload.
        String url_photo = PreferencesHelper.readString(this, "photo", "");
        if (url_photo.isEmpty())
            url_photo = "https://api.sweetapp.example/api/images/avatares/" + PreferencesHelper.readString(this, "_id", "") + ".jpg";

        String rutaAvatarOptimizado = UserManager.getLocalAvatar();
        File file = new File(rutaAvatarOptimizado);

        // Prefers the local optimized avatar file when it exists; the signature uses the current
        // time, so every call gets a fresh cache key and Glide reloads the image instead of
        // showing a stale avatar after an upload.
        Glide.with(this)
                .load(!file.exists() ? url_photo : file)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .signature(new StringSignature(String.valueOf(System.currentTimeMillis())))
                .into(mUserImageView);
    }

    /**
     * Returns true only when the strategy's checkFields throws nothing; otherwise it maps the
     * exception message to user feedback and returns false, so callers (back press and the save
     * button) go ahead only on success.
     */
    private boolean checkFields() {
        String height = mInformationView.heightToString();
        String weight = mInformationView.weightToString();
        boolean validBirthday = mInformationView.isBirthday();
        String userPhotoURL = PreferencesHelper.readString(this, "photo", "");
        String user_name = mUsernameEditText.getText().toString();

        boolean result = false;
        try {
            Crashlytics.log(Log.DEBUG, "GENDER_TEST", " userGender " + userGender);
            ProfileActivityStrategy.checkFields(height, weight, validBirthday, userGender, userPhotoURL,user_name);
            result = true;
        } catch (InvalidParameterException e) {
            Crashlytics.log(Log.DEBUG, "GENDER_TEST", " " + e.toString());
            switch (e.getMessage()) {
                case "invalid_height":
                    // The toast fills the value_not_allowed format with the bounds 140 and 220;
                    // the weight case below uses 40 and 180 through the formatting overload of
                    // getString, which has the same effect.
                    Toast.makeText(getApplicationContext(), String.format(getString(R.string.value_not_allowed), 140.0f, 220.0f), Toast.LENGTH_SHORT).show();
                    break;

                case "invalid_weight":
                    Toast.makeText(getApplicationContext(), getString(R.string.value_not_allowed, 40.0f, 180.0f), Toast.LENGTH_SHORT).show();
                    break;

                case "invalid_birthday":
                    // A bad birthday is flagged on the information view itself rather than with a
                    // toast.
                    mInformationView.birthdayError();
                    break;

                case "no_gender":
                    Toast.makeText(MyApplication.getContext(), getString(R.string.please_set_gender), Toast.LENGTH_SHORT).show();
                    break;

                case "no_photo":
                    Toast.makeText(MyApplication.getContext(), getString(R.string.please_set_photo), Toast.LENGTH_SHORT).show();
                    break;

                case "no_name":
                    Toast.makeText(MyApplication.getContext(), getString(R.string.please_set_name), Toast.LENGTH_SHORT).show();
                    break;

                // Any message not listed above, including new ones from the strategy, falls back
                // to the generic height-and-weight-required toast.
                default:
                    Toast.makeText(MyApplication.getContext(), getString(R.string.height_and_weight_are_required), Toast.LENGTH_SHORT).show();
                    break;
            }
        }

        return result;
    }

    /**
     * The form is disabled and the spinner shown before the task starts, so the user cannot edit
     * values while they are being saved.
     */
    private void saveFields() {
        HashMap<String, String> hash = generateUpdateProfileRequestParams();

        setFormStateAndCircle(false);
        UpdateProfileTask task = new UpdateProfileTask(hash, this, activityType);
        task.execute();
    }

    @DebugLog
    private HashMap<String, String> generateUpdateProfileRequestParams() {
        HashMap<String, String> hash = new HashMap<>();

        hash.put("_id", PreferencesHelper.readString(this, "_id", ""));
        if (!mInformationView.weightToString()
                .equals(PreferencesHelper.readString(this, "weight", ""))) {
            hash.put("weight", mInformationView.weightToString());
        }
        if (!mInformationView.heightToString()
                .equals(PreferencesHelper.readString(this, "height", ""))) {
            hash.put("height", mInformationView.heightToString());
        }
        if (userGender != null && !UserManager.getUserGender().equals(userGender)) {
            Crashlytics.log(Log.DEBUG,"GENDER_TEST"," userGender: "+userGender);
            hash.put("gender", userGender);
        }
        hash.put("birthdate", mInformationView.birthdayToString());
        hash.put("name", mUsernameEditText.getText().toString());
        hash.put("description", mMosaicDescriptionEditText.getText().toString());

        // An email that fails the pattern, an empty field included, is left out of the map rather
        // than sent, so the server keeps the previous address.
        if (Patterns.EMAIL_ADDRESS.matcher(mUserEmailEditText.getText().toString()).matches()) {
            hash.put("email", mUserEmailEditText.getText().toString());
        }
        return hash;
    }

    @DebugLog
    private void registerPrivateCallsBroadcastReceivers() {
        // The receiver is created once and reused on every later onResume; only its registration
        // is repeated.
        if (privateCallsBroadcastReceiver == null) {
            privateCallsBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " BROADCAST onReceive");

                    if (intent.getAction().equals("PRIVATE_CALL_KEY")) {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " PRIVATE_CALL_KEY BROADCAST RECEIVED");
                        // DialogFragment.show throws IllegalStateException if the activity has
                        // already saved its state; catching it means a late broadcast is logged
                        // instead of crashing the screen.
                        try {
                            incomingCallDialog = new IncomingCallDialogFragment();
                            Bundle args = new Bundle();
                            args.putString("sender_name", intent.getStringExtra("sender_name"));
                            args.putString("sender_avatar_url", intent.getStringExtra("sender_avatar_url"));
                            args.putString("sender_id", intent.getStringExtra("sender_id"));
                            args.putString("sender_qb_id", intent.getStringExtra("sender_qb_id"));
                            args.putString("sender_country", intent.getStringExtra("sender_country"));
                            // Not cancelable, so the back key or an outside tap cannot dismiss the
                            // incoming-call dialog.
                            incomingCallDialog.setCancelable(false);
                            incomingCallDialog.setArguments(args);
                            incomingCallDialog.show(getFragmentManager(), "InternalcallDialog");
                        } catch (IllegalStateException ise) {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " onReceive InternalcallDialog IllegalStateException:" + ise);
                            ise.printStackTrace();
                        }
                    } else if (intent.getAction().equals("CALL_END")) {
                        Crashlytics.log(Log.DEBUG, "CALL", "--->" + getClass().getSimpleName() + " BROADCAST PRIVATE_CALL_END_KEY");
                        handleEndCallBroadcast(intent);
                    }

                }
            };
        }

        // The same receiver is registered under two filters;
        // LocalBroadcastManager.unregisterReceiver removes all of a receiver's registrations in
        // one call, which is why pause and stop each need only one call.
        LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver, new IntentFilter("PRIVATE_CALL_KEY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(privateCallsBroadcastReceiver, new IntentFilter("CALL_END"));
    }

    @DebugLog
    private void handleEndCallBroadcast(Intent intent) {
        // Only a call-end broadcast whose sender_id matches the caller of the visible dialog
        // dismisses it and shows the missed-call toast; a mismatch is just logged.
        String pushSenderMongoID = intent.getStringExtra("sender_id");

        if (isIncomingCallDialogShowing()) {
            if (incomingCallDialog.getCallerMongoID().equals(pushSenderMongoID)) {
                Crashlytics.log(Log.DEBUG, "CALL-PRIVATE", "--->handleEndCallBroadcast with CallDialog->DISMISS");
                // dismissAllowingStateLoss lets the dismissal succeed even if the broadcast
                // arrives after the activity has saved its state.
                incomingCallDialog.dismissAllowingStateLoss();
                Toast.makeText(MyApplication.getContext(), getString(R.string.missed_call), Toast.LENGTH_SHORT).show();
            } else {
                Crashlytics.log(Log.WARN, "CALL-PRIVATE", "--->handleEndCallBroadcast with CallDialog->DIFFERENT ID");
            }
        }
    }

    private boolean isIncomingCallDialogShowing() {
        // A null fragment, a fragment without a created dialog, or a hidden dialog all count as
        // "not showing".
        return incomingCallDialog != null && incomingCallDialog.getDialog() != null && incomingCallDialog.getDialog().isShowing();
    }

    @DebugLog
    private void unregisterPrivateCallsBroadcastReceivers() {
        // Skips unregistering when the receiver was never created, because nothing was registered.
        if (privateCallsBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
        }
    }

    /**
     * Indexes in opciones decide the branch: 0 is the camera and 1 is the gallery, so the order of
     * this array must match the which checks below.
     */
    public void getPhoto() {
        final CharSequence[] opciones = {getResources().getString(R.string.camera), getResources().getString(R.string.gallery)};

        final AlertDialog.Builder alertaOpciones = new AlertDialog.Builder(this);
        alertaOpciones.setTitle(getResources().getString(R.string.image_source));

        alertaOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // The capture always goes to the same file name in this folder, overwriting
                    // any earlier capture; mkdirs returning false because the folder already
                    // exists is harmless.
                    String rutaCarpetaTemporal = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tmp_lollipop/";
                    File carpetaFisica = new File(rutaCarpetaTemporal);
                    carpetaFisica.mkdirs();
                    rutaImagenCapturada = rutaCarpetaTemporal + "lollipop_temp.jpg";

                    Uri photoURI = FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getPackageName() + ".provider", new File(rutaImagenCapturada));
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // Value 1 asks camera apps that read this extra to open the front-facing
                    // camera.
                    cameraIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                    try {
                        // request code 2: camera
                        startActivityForResult(cameraIntent, 2);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(MyApplication.getContext(), getString(R.string.no_camera_app), Toast.LENGTH_SHORT).show();
                        Crashlytics.log(Log.ERROR, "FUCK", "--->ActivityNotFoundException CODIGO_IMAGEN_CAMARA->" + anfe.getMessage());
                    }
                } else if (which == 1) {
                    Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    pickPhoto.setType("image/*");

                    try {
                        // request code 1: gallery
                        startActivityForResult(pickPhoto, 1);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(MyApplication.getContext(), getString(R.string.no_gallery_app), Toast.LENGTH_SHORT).show();
                        Crashlytics.log(Log.ERROR, "FUCK", "--->ActivityNotFoundException CODIGO_IMAGEN_GALERIA->" + anfe.getMessage());
                    }
                }
            }
        });

        alertaOpciones.show();
    }

    /**
     * Any failure from setSupportActionBar is logged and swallowed; the up arrow is then enabled
     * only when an action bar actually exists.
     */
    public void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        try {
            setSupportActionBar(toolbar);
        } catch (Throwable ae) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " initToolbar MENUBUILDER ERROR");
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " initToolbar ACTIONBAR NULO WTF");
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused with a please-wait toast during an upload; after that it proceeds only
        // when validation passes, otherwise the user stays with the feedback checkFields already
        // showed. Leaving is delegated to the strategy rather than to super.
        if (uploadBusy) {
            Toast.makeText(MyApplication.getContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        } else if (checkFields()) {
            Crashlytics.log(Log.DEBUG,"CHECKFIELDS"," SALIENDO DE LA ACTIVIDAD");
            ProfileActivityStrategy.onBackPressed(this);
        }
    }

    /**
     * Overwrites the local avatar path with the shrunk bitmap at JPEG quality 90, then uploads
     * that same file; exceptions from opening or compressing are only printed, and the upload is
     * attempted afterwards either way.
     */
    private void subirNuevoAvatar() {
        setFormStateAndCircle(false);
        String rutaAvatarOptimizado = UserManager.getLocalAvatar();
        Crashlytics.log(Log.DEBUG,"CHECKFIELDS","rutaAvatarOptimizado" + rutaAvatarOptimizado);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(rutaAvatarOptimizado);
            bmpAvatarOptimizado.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the stream even when compress throws.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File file = new File(rutaAvatarOptimizado);
        uploadFile(file);
    }

    @DebugLog
    public boolean uploadFile(final File avatarFile) {
        boolean avatarUploadInitCompleted = true;
        uploadBusy = true;
        try {
            OkHttpClient client = new OkHttpClient();

            // ENCAPSULAR EL ARCHIVO Y CREAR EL BODY DE LA SOLICITUD
            RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", avatarFile.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), avatarFile)).build();

            // Construir el objeto Request
            Request uploadAvatarRequest = new TokenizedOkHttpRequestBuilder().url("https://api.sweetapp.example/api/ajax-auth/uploadAvatar").post(requestBody).build();

            // enqueue runs the call on OkHttp's background threads, which is why every view change
            // in the callbacks goes through runOnUiThread.
            client.newCall(uploadAvatarRequest).enqueue(new Callback() {
                @Override
                @DebugLog
                public void onFailure(Call call, final IOException ioException) {
                    // On a network failure the busy flag is cleared and the form is re-enabled on
                    // the UI thread, so the user can retry or leave.
                    uploadBusy = false;
                    Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " avatarUpload onFailure: " + ioException);
                    Crashlytics.log(Log.ERROR,"CHECKFIELDS","--->" + getClass().getSimpleName() + " avatarUpload onFailure: " + ioException);
                    ioException.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setFormStateAndCircle(true);
                        }
                    });
                }

                @Override
                @DebugLog
                public void onResponse(Call call, final Response response) throws IOException {
                    uploadBusy = false;
                    try {
                        if (response.isSuccessful()) {
                            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " avatarUpload response.isSuccessful: " + response);
                            Crashlytics.log(Log.DEBUG,"CHECKFIELDS","--->" + getClass().getSimpleName() + " avatarUpload response.isSuccessful: " + response);

                            // On success the stored photo becomes the per-id avatar URL, so
                            // fillAvatar and other screens use it when no local file exists.
                            String urlAvatar = "https://api.sweetapp.example/api/images/avatares/" + PreferencesHelper.readString(ProfileActivity.this, "_id", null) + ".jpg";
                            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + urlAvatar);
                            Crashlytics.log(Log.DEBUG,"CHECKFIELDS","--->" + urlAvatar);

                            ReloadLocalAvatarTask reloadAvatarTask = new ReloadLocalAvatarTask(ProfileActivity.this);
                            reloadAvatarTask.execute(avatarFile);

                            // Sets the user_change flag and the new photo URL in preferences for
                            // code elsewhere that reads them.
                            PreferencesHelper.writeBoolean(MyApplication.getContext(), "user_change", true);
                            PreferencesHelper.writeString(MyApplication.getContext(), "photo", urlAvatar);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ProfileActivityStrategy.refreshMosaicAvatar(ProfileActivity.this);
                                }
                            });
                        } else {
                            Crashlytics.log(Log.ERROR, "FUCK", "--->ProfileActivity Response Code:" + response.code());
                            Crashlytics.log(Log.ERROR,"CHECKFIELDS","--->ProfileActivity Response Code:" + response.code());
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A 400 response shows the inappropriate-image message; any
                                    // other non-success code, such as 500, shows the generic
                                    // upload error; in both cases the form is re-enabled.
                                    switch (response.code()) {
                                        case 400:
                                            Toast.makeText(MyApplication.getContext(), R.string.inappropiate_image_profile, Toast.LENGTH_SHORT).show();
                                            break;

                                        default:
                                            Toast.makeText(MyApplication.getContext(), R.string.error_updating_profile_picture, Toast.LENGTH_SHORT).show();
                                            break;
                                    }

                                    setFormStateAndCircle(true);
                                }
                            });
                            // Deletes the rejected file, which is the local avatar path, so on the
                            // next fillAvatar the missing file makes Glide load the remote URL
                            // instead of the unaccepted image.
                            avatarFile.delete();
                        }
                    } catch (Exception e) {
                        Crashlytics.log(Log.ERROR, TAG, "--->uploadFile::onResponse " + e);
                        e.printStackTrace();
                    } finally {
                        // Runs on both the success and failure branches and after any exception:
                        // closes the response body and clears the temporary images.
                        response.close();
                        FileUtils.clearTempImages();
                    }
                }
            });
        } catch (final Exception ex) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " avatarUpload EXCEPTION: " + ex);
            ex.printStackTrace();
            avatarUploadInitCompleted = false;
        }

        return avatarUploadInitCompleted;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        ((MyApplication) getApplication()).reportReturnToLastScreenToAnalytics();
    }

    public String getRutaImagenCapturada() {
        return rutaImagenCapturada;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intentRecibido) {
        // Only RESULT_OK for request codes 1 and 2 is handled; cancellations and other request
        // codes go straight to super.
        String originalImagePath;
        // request code 2: camera, 1: gallery
        if ((requestCode == 2 || requestCode == 1) && resultCode == RESULT_OK) {
            if (requestCode == 2) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " onActivityResult CODIGO_IMAGEN_CAMARA");
                // The camera wrote to the EXTRA_OUTPUT file, so the path comes from the stored
                // field rather than from the returned intent.
                originalImagePath = getRutaImagenCapturada();
            } else {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " onActivityResult CODIGO_IMAGEN_GALERIA");
                Crashlytics.log(Log.DEBUG,"CHECKFIELDS","--->" + getClass().getSimpleName() + " onActivityResult CODIGO_IMAGEN_GALERIA");

                Uri imgUri = intentRecibido.getData();

                if (imgUri != null) {
                    Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " imgUri is " + imgUri);
                    // FileUtils turns the gallery's content URI into a local file path; a null
                    // result is caught by the check below.
                    originalImagePath = FileUtils.getLocalPathGivenUriAndContext(imgUri, this);
                } else {
                    Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " imgUri is null");
                    Crashlytics.log(Log.ERROR,"CHECKFIELDS","--->" + getClass().getSimpleName() + " imgUri is null");

                    Toast.makeText(this, getResources().getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " Ruta escogida: " + originalImagePath);
            Crashlytics.log(Log.DEBUG,"CHECKFIELDS","--->" + getClass().getSimpleName() + " Ruta escogida: " + originalImagePath);
            if (originalImagePath == null) {
                Crashlytics.log(Log.ERROR, "FUCK", "--->" + getClass().getSimpleName() + " originalImagePath NULL");
                Toast.makeText(this, getResources().getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
                return;
            }

            // The shrunk bitmap is stored in the field that subirNuevoAvatar reads, so this
            // assignment must come before that call.
            bmpAvatarOptimizado = TransformadorImagenes.encogerBitmap(originalImagePath);
            subirNuevoAvatar();
        }

        // Reached for every request code except the two early-return cases above.
        super.onActivityResult(requestCode, resultCode, intentRecibido);
    }

    @Override
    public void onStart() {
        super.onStart();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " onStart");
        // Marks this screen as visible and able to take calls, under its class name; onStop clears
        // the mark.
        MyApplication.setCallableActivityVisible(true, getClass().getSimpleName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver is registered on every resume and removed in onPause, and again in onStop,
        // so calls are handled only while the screen is in the foreground.
        registerPrivateCallsBroadcastReceivers();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Crashlytics.log(Log.DEBUG, "FUCK", "--->" + getClass().getSimpleName() + " onStop");
        MyApplication.setCallableActivityVisible(false, getClass().getSimpleName());
        unregisterPrivateCallsBroadcastReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No null check is needed here because onResume, which always runs before onPause, creates
        // the receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(privateCallsBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow does the same busy check and then goes through onBackPressed, which
            // checks the busy flag again and also validates.
            case android.R.id.home:
                if (uploadBusy) {
                    Toast.makeText(MyApplication.getContext(), getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
                } else {
                    onBackPressed();
                }
                break;

            default:
                break;
        }
        // Returns true for every item, including those not handled, so each menu selection is
        // consumed here.
        return true;
    }

    /**
     * Only the name and description fields are toggled; the spinner uses INVISIBLE rather than
     * GONE, so the layout keeps its space and nothing shifts.
     */
    public void setFormStateAndCircle(boolean enabled) {
        mUsernameEditText.setEnabled(enabled);
        mMosaicDescriptionEditText.setEnabled(enabled);
        if (!enabled) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * ButterKnife routes clicks on these three view ids to this method; other ids reach only the
     * default branch.
     */
    @OnClick({ R.id.addImage, R.id.gender_value_textview_in_profile_activity,
                    R.id.save_button_in_profile_activity })
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addImage:
                getPhoto();
                Crashlytics.log(Log.DEBUG,"SE EJECUTO", "Se ejecuto R.id.addImage");
                break;
            case R.id.gender_value_textview_in_profile_activity:
                showGenderSelector();
                Crashlytics.log(Log.DEBUG,"SE EJECUTO", "Se ejecuto R.id.gender_value_textview_in_profile_activity");
                break;
            case R.id.save_button_in_profile_activity:
                // Saving starts only after validation passes; on failure checkFields has already
                // shown the reason.
                if(checkFields()){
                    saveFields();
                }
                Crashlytics.log(Log.DEBUG,"SE EJECUTO", "Se ejecuto R.id.save_button_in_profile_activity");
                break;
            default:
                Crashlytics.log(Log.DEBUG,"SE EJECUTO", "Se ejecuto default");
                break;
        }
    }

    @DebugLog
    private void showGenderSelector() {
        final CharSequence items[] = new CharSequence[]{getString(R.string.female), getString(R.string.male)};
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
        builder.setTitle(R.string.please_set_gender);
        // -1 means no preselected item; otherwise 0 for female and 1 for male, matching the order
        // of items.
        int previousSelection = -1;
        //show the gender set in the preferences as selected if any
        String userGenderFromPreferences = UserManager.getUserGender();

        if (userGenderFromPreferences.equals("female")) {
            previousSelection = 0;
        } else if (userGenderFromPreferences.equals("male")) {
            previousSelection = 1;
        }
        genderDialog = builder.setSingleChoiceItems(items, previousSelection, new DialogInterface.OnClickListener() {
            @Override
            @DebugLog
            public void onClick(DialogInterface dialog, int newSelection) {
                // Any index other than 0 is treated as male, which holds because the dialog offers
                // only two items.
                if (newSelection == 0) {
                    genderValueTextView.setText(R.string.female);
                    userGender = "female";
                } else {
                    genderValueTextView.setText(R.string.male);
                    userGender = "male";
                }
                // Dismissed by hand because choosing a single-choice item does not close the
                // dialog by itself.
                genderDialog.dismiss();
            }
        }).create();

        genderDialog.show();
    }
}
