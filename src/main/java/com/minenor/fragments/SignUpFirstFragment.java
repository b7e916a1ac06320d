/*
 * Runs a sign-up screen that collects a name, an optional email, an avatar photo and body data,
 * then registers the user through a chain of asynchronous calls. A tap on the register button
 * validates the form, builds registrationParams and posts them with Volley. A good response stores
 * the session token and user id, writes the avatar bitmap to the cache directory, creates a
 * QuickBlox user, reports its id to the server, saves credentials and uploads the avatar with
 * OkHttp. Navigation after the upload is deferred through isTimeToCommit and avatarUploadFailed
 * while the fragment is paused, and onResume carries it out. A Facebook login callback and a
 * profile tracker run alongside; a Facebook login goes straight to LoadingDataFragment.
 */
package com.minenor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.leo.simplearcloader.SimpleArcLoader;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.managers.RequestManager;
import com.minenor.qb.QBResRequestExecutor;
import com.minenor.strategies.managers.QBStrategy;
import com.minenor.util.FileUtils;
import com.minenor.util.Functions;
import com.minenor.util.InsecureJsonObjectRequest;
import com.minenor.util.LollipopSingleton;
import com.minenor.util.PreferencesHelper;
import com.minenor.util.TokenizedJsonObjectRequest;
import com.minenor.util.TokenizedOkHttpRequestBuilder;
import com.minenor.util.TransformadorImagenes;
import com.minenor.util.UserInformationView;
import com.minenor.util.VolleyErrorHelper;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import hugo.weaving.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

/**
 * Fields carry the registration flow's state from one asynchronous callback to the next, so each
 * step reads what an earlier step stored.
 */
public class SignUpFirstFragment extends Fragment {

    public static final String TAG = "SignUpFragment";
    /**
     * Set when onActivityResult has processed a picked or captured image; signUpFieldsAreValid
     * refuses to continue without it, and onResume uses it to redraw the avatar.
     */
    boolean avatarYaSeleccionado = false;
    /**
     * True between onResume and onPause; the upload callbacks and toAlmostDoneFragment commit
     * fragment transactions only while it is true.
     */
    private boolean isVisible = true;
    /**
     * Marks navigation that is due after the avatar upload. It is written on OkHttp's callback
     * thread and cleared by the posted runnable, by onResume when it navigates, and by every call
     * to toggleSignUpFieldsAndUntoggleProgressCircle.
     */
    private boolean isTimeToCommit = false;
    /**
     * This is true when the avatar step ended in a network failure, so the pending navigation is
     * to SignUpAlmostDoneFragment rather than LoadingDataFragment.
     */
    private boolean avatarUploadFailed = false;
    /**
     * Server id of the new account, taken from the sign-up response just before the QuickBlox
     * sign-up and sent again as user_id by sendQuickBloxIDAndUploadAvatar.
     */
    private String newUserMongoId = null;
    private EditText editTextName, editTextEmail;
    private ImageView imageViewAvatar, imageViewDecoration;
    /**
     * Absolute path the camera app is told to write to; onActivityResult reads the camera result
     * from this file rather than from the returned intent.
     */
    private String rutaImagenCapturada;
    /**
     * Downscaled avatar from TransformadorImagenes, shown in the image view and later compressed
     * to disk once the server has assigned a user id.
     */
    private Bitmap bmpAvatarOptimizado;
    /**
     * Cache-directory file named after the new user id; processSignUpResponse writes it, and
     * uploadAvatarAndCommitLoadingDataFragment uploads it and then deletes it.
     */
    private String rutaAvatarOptimizado;
    private SimpleArcLoader mProgressBar;
    private AppCompatButton registerAndLoginButton;
    private UserInformationView mUserInformationView;
    /**
     * Rebuilt on each register tap by prepareSignUpRequestParams; processSignUpResponse reads its
     * password entry to choose the registration label for analytics.
     */
    private HashMap<String, String> registrationParams;
    private CallbackManager mCallbackManager; //Necesario para el boton de Fb
    /**
     * Started in onCreateView, then stopped and dropped in onDestroy so that it no longer reacts
     * to profile changes.
     */
    private ProfileTracker mProfileTracker;
    /**
     * Loaded from preferences when the view is created. A non-empty email hides the email input,
     * the password is sent on sign-up, and saveCredentials writes email and password back after
     * the server accepts the QuickBlox id.
     */
    String accountKitEmail, accountKitPass, accountKitPhone;
    /**
     * Receives the Facebook login result that mCallbackManager routes from onActivityResult;
     * success skips the form flow entirely.
     */
    private FacebookCallback<LoginResult> mFacebookCallBack = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->user TOKEN ID" + loginResult.getAccessToken().getUserId());
            Crashlytics.log(Log.DEBUG, "FUCK", "--->user AuthListener Token received");
            // updateUI replaces this screen with a LoadingDataFragment whose arguments mark
            // Facebook auth.
            updateUI("MainLoginFragment mFacebookCallBack onSuccess");
        }

        @Override
        public void onCancel() {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->Cancel");
            Toast.makeText(getActivity(), "Login attempt canceled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(FacebookException error) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->SignUpFragment mFacebookCallBack FacebookException " + error.toString());
            error.printStackTrace();
            Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {


        // Empty strings are passed as defaults, and later code calls isEmpty on these three values
        // without null checks.
        accountKitEmail = PreferencesHelper.readString(getContext(), "email", "");
        accountKitPass = PreferencesHelper.readString(getContext(), "password", "");
        accountKitPhone = PreferencesHelper.readString(getContext(), "phone", "");

        // The log records only whether a password exists, masked as asterisks, never the value
        // itself.
        Crashlytics.log(Log.DEBUG, "ACCOUNT_KIT", "PASS:" + (accountKitPass.isEmpty() ? "" : "***"));

        // Inflate the layout for this fragment
        View myView = inflater.inflate(R.layout.fragment_sign_up, container, false);
        MyApplication.getInstance().reportNewScreenToAnalytics("Login -> Registro Manual");

        //Facebook SDK
        mCallbackManager = CallbackManager.Factory.create();
        // The registration must exist before any Facebook login so the callback manager can route
        // the result; onActivityResult forwards every result to it unconditionally.
        LoginManager.getInstance().registerCallback(mCallbackManager, mFacebookCallBack);

        // Logs the Facebook user out when a profile appears while the SDK has no access token and
        // the p_status preference is false; saveCredentials sets p_status to true after a
        // completed sign-up.
        mProfileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {

                // The tracker can fire after the fragment has detached, so the activity is checked
                // before preferences are read through it.
                if (SignUpFirstFragment.this.getActivity() != null) {

                    if (newProfile != null && !isFacebookApiLoggedIn() && !PreferencesHelper.readBoolean(SignUpFirstFragment.this.getActivity(), "p_status", false)) {
                        LoginManager.getInstance().logOut();
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->onCurrentProfileChanged: Sesion de facebook iniciada sin shared. PREF:" + PreferencesHelper.readBoolean(SignUpFirstFragment.this.getActivity(), "p_status", false));
                    } else {
                        Crashlytics.log(Log.DEBUG, "FUCK", "--->onCurrentProfileChanged: Normal. PREF:" + PreferencesHelper.readBoolean(SignUpFirstFragment.this.getActivity(), "p_status", false));

                    }
                }
            }
        };
        mProfileTracker.startTracking();

        mUserInformationView = myView.findViewById(R.id.spinnerDataSelecter);
        mProgressBar = myView.findViewById(R.id.progress_circular);

        ImageButton profilePictureImageButton = myView.findViewById(R.id.addImageSignUp);
        imageViewAvatar = myView.findViewById(R.id.userImageView);
        imageViewDecoration = myView.findViewById(R.id.imageToSetInvisible);

        registerAndLoginButton = myView.findViewById(R.id.register_next_button);
        profilePictureImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPhoto();
            }
        });
        registerAndLoginButton.setOnClickListener(new View.OnClickListener() {
            @DebugLog
            @Override
            public void onClick(View v) {
                // Clears any pending navigation from an earlier attempt. Validation, parameter
                // building and the request run in this order because the request posts
                // registrationParams exactly as prepareSignUpRequestParams built them.
                isTimeToCommit = false;
                if (signUpFieldsAreValid()) {
                    prepareSignUpRequestParams();
                    performSignUpRequest();
                }
            }
        });

        editTextName = myView.findViewById(R.id.nameSignUpEditText);
        editTextEmail = myView.findViewById(R.id.emailSignUpEditText);

        // A stored email fills and hides the input and its label. signUpFieldsAreValid checks the
        // email format only on a visible field, so that check is skipped here.
        if (!accountKitEmail.isEmpty()) {

            editTextEmail.setText(accountKitEmail);
            editTextEmail.setVisibility(View.GONE);
            TextView emailTextView = myView.findViewById(R.id.textView14);
            emailTextView.setVisibility(View.GONE);

        }


        Crashlytics.log(Log.DEBUG, "FUCK", "--->SIGNUP FRAG USER_LOCATION->" + PreferencesHelper.readString(getActivity(), "location", null));

        return myView;
    }

    /**
     * Tests only whether the SDK holds a current access token; it does not look at the token's
     * expiry.
     */
    public boolean isFacebookApiLoggedIn() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null;
    }

    /**
     * Shows a two-item chooser. Index 0 starts the camera with request code 2 and index 1 the
     * gallery picker with request code 1, the same codes onActivityResult checks.
     */
    public void getPhoto() {
        CharSequence[] options = {getResources().getString(R.string.camera),
                getResources().getString(R.string.gallery)};

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.image_source));
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Every capture writes to the same tmp_lollipop/lollipop_temp.jpg on external
                    // storage, so a new photo overwrites the previous one.
                    String rutaCarpetaTemporal = Environment.getExternalStorageDirectory()
                            .getAbsolutePath() + "/tmp_lollipop/";
                    /** Si la carpeta temporal no existe, se crea */
                    File carpetaFisica = new File(rutaCarpetaTemporal);
                    // mkdirs returns false when the folder already exists, and the result is
                    // ignored either way.
                    carpetaFisica.mkdirs();
                    rutaImagenCapturada = rutaCarpetaTemporal + "lollipop_temp.jpg";
                    /** URI de salida obtenida mediante FileProvider **/
                    Uri output = FileProvider.getUriForFile(MyApplication.getContext(), MyApplication.getContext().getPackageName() + ".provider", new File(rutaImagenCapturada));
                    // The camera app gets a content URI from FileProvider, using the package name
                    // plus .provider as authority, instead of a raw file path.
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                    takePhotoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    try {
                        // If no camera app exists, ActivityNotFoundException is thrown, the user
                        // sees a toast, and no result will arrive.
                        startActivityForResult(takePhotoIntent, 2);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getActivity(),
                                getString(R.string.no_camera_app), Toast.LENGTH_SHORT)
                                .show();
                        Crashlytics.log(Log.ERROR, "FUCK", "--->ActivityNotFoundException CODIGO_IMAGEN_CAMARA->" + anfe.getMessage());
                    }

                } else if (which == 1) {
                    Intent galleryIntent = new Intent(Intent.ACTION_PICK,
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    // setType clears the data URI passed to the constructor, so the intent is
                    // matched by the image MIME type alone.
                    galleryIntent.setType("image/*");
                    try {
                        startActivityForResult(galleryIntent, 1);
                    } catch (ActivityNotFoundException anfe) {
                        Toast.makeText(getActivity(),
                                getString(R.string.no_gallery_app), Toast.LENGTH_SHORT)
                                .show();
                        Crashlytics.log(Log.ERROR, "FUCK", "--->ActivityNotFoundException CODIGO_IMAGEN_GALERIA->" + anfe.getMessage());
                    }
                }

            }
        });
        builder.show();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intentRecibido) {
        // Finishes avatar selection: it resolves a file path from the camera or gallery result,
        // downsizes it into bmpAvatarOptimizado and shows it. Other request codes and non-OK
        // results only reach the Facebook callback manager.
        super.onActivityResult(requestCode, resultCode, intentRecibido);

        //Facebook SDK
        mCallbackManager.onActivityResult(requestCode, resultCode, intentRecibido);

        // 2: camara, 1: galeria
        if ((requestCode == 2 || requestCode == 1) && resultCode == Activity.RESULT_OK) {
            String originalImagePath = null;
            if (requestCode == 2) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->onActivityResult CODIGO_IMAGEN_CAMARA");
                // The camera intent's data is not used, because EXTRA_OUTPUT made the camera app
                // write to rutaImagenCapturada.
                originalImagePath = rutaImagenCapturada;
            } else if (requestCode == 1) {
                Crashlytics.log(Log.DEBUG, "FUCK", "--->onActivityResult CODIGO_IMAGEN_GALERIA");
                Uri imgUri = intentRecibido.getData();
                if (imgUri == null) {
                    Crashlytics.log(Log.ERROR, "FUCK", "--->imgUri is null");
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
                    return;
                }
                Crashlytics.log(Log.DEBUG, "FUCK", "--->imgUri is " + imgUri);
                // Converts the content URI to a local file path; a null result is handled below
                // the same way as an empty selection.
                originalImagePath = FileUtils.getLocalPathGivenUriAndContext(imgUri, getActivity());
            }
            Crashlytics.log(Log.DEBUG, "FUCK", "--->Ruta escogida: " + originalImagePath);
            if (originalImagePath == null) {
                Crashlytics.log(Log.ERROR, "FUCK", "--->originalImagePath NULL");
                Toast.makeText(getActivity(), getResources().getString(R.string.no_image_selected), Toast.LENGTH_SHORT).show();
                return;
            } else {
                // A null bitmap is only logged here; the image view update and the selected flag
                // still run after it.
                bmpAvatarOptimizado = TransformadorImagenes.encogerBitmap(originalImagePath);
                if (bmpAvatarOptimizado == null) {
                    Crashlytics.log(Log.ERROR, "FUCK", "--->bmpAvatarOptimizado NULL");
                }
                putAvatarIntoImgView();
                avatarYaSeleccionado = true;
            }
        }
    }

    @Override
    public void onDestroy() {
        if (mProfileTracker != null) {
            // Stopping the tracker means onCurrentProfileChanged no longer runs for this fragment
            // after it is destroyed.
            mProfileTracker.stopTracking();
            mProfileTracker = null;
        }
        super.onDestroy();
    }

    /**
     * Checks the name, avatar, stored location, presence of height and weight, their ranges, email
     * format and birthday, in that order. The first three failures also unlock the form. The
     * method returns true only when the birthday check at the end passes.
     */
    private boolean signUpFieldsAreValid() {
        boolean areValid = false;
        Crashlytics.log(Log.DEBUG, "FUCK", "--->checkFieldsRegisterAndLogin");
        String weight = mUserInformationView.weightToString();
        String height = mUserInformationView.heightToString();
        // The empty test uses the sanitized name, while prepareSignUpRequestParams sends the raw
        // text from the field.
        String nameUser = Functions.sanitizeString(editTextName.getText().toString());

        if (nameUser.isEmpty()) {
            editTextName.requestFocus();
            editTextName.setError(getString(R.string.msg_name_user_empty));
            enableSignUpFieldsAndHideProgressCircle();
        } else if (!avatarYaSeleccionado) {
            Toast.makeText(getActivity(), R.string.missingAvatar, Toast.LENGTH_SHORT).show();
            enableSignUpFieldsAndHideProgressCircle();
        } else if (PreferencesHelper.readString(getActivity(), "location", null) == null) {
            Toast.makeText(getActivity(), R.string.msg_wait_location, Toast.LENGTH_SHORT).show();
            enableSignUpFieldsAndHideProgressCircle();
        } else if (!height.isEmpty() && !weight.isEmpty()) {
            // Weight is checked before height, so when both are out of range only the weight
            // message appears.
            if (!Functions.isBetween(weight, UserInformationView.WEIGHT_MIN, UserInformationView.WEIGHT_MAX)) {
                Toast.makeText(getContext(), getString(R.string.value_not_allowed, UserInformationView.WEIGHT_MIN, UserInformationView.WEIGHT_MAX), Toast.LENGTH_SHORT).show();
            } else if (!Functions.isBetween(height, UserInformationView.HEIGHT_MIN, UserInformationView.HEIGHT_MAX)) {
                Toast.makeText(getContext(), String.format(getString(R.string.value_not_allowed), UserInformationView.HEIGHT_MIN, UserInformationView.HEIGHT_MAX), Toast.LENGTH_SHORT).show();
            } else {
                // The format check runs only for a visible, non-empty email field; an empty field
                // is allowed because prepareSignUpRequestParams then sends the phone.
                if (editTextEmail.getVisibility() == View.VISIBLE && !editTextEmail.getText().toString().isEmpty() && !Patterns.EMAIL_ADDRESS.matcher(editTextEmail.getText().toString()).matches()) {
                    editTextEmail.requestFocus();
                    editTextEmail.setError(getString(R.string.msg_email_invalid));
                }

                if (!mUserInformationView.isBirthday()) {
                    mUserInformationView.birthdayError();
                } else {
                    // areValid is set only here, after every earlier check has passed and the
                    // birthday is set.
                    areValid = true;
                }
            }
        } else {
            Toast.makeText(MyApplication.getContext(), getString(R.string.height_and_weight_are_required), Toast.LENGTH_SHORT).show();
        }
        return areValid;
    }

    @DebugLog
    private void performSignUpRequest() {

        // Locks the form and shows the spinner before queueing; the error listener and the failure
        // paths of later steps unlock it again.
        disableSignUpFieldsAndShowProgressCircle();

        InsecureJsonObjectRequest registrationJsonRequest = new InsecureJsonObjectRequest(com.android.volley.Request.Method.POST,
                "https://api.datingapp.example/api/access-auth/",
                registrationParams,
                new Response.Listener<JSONObject>() {

                    @DebugLog
                    @Override
                    public void onResponse(JSONObject response) {
                        processSignUpResponse(response);
                    }
                },
                new Response.ErrorListener() {
                    @DebugLog
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        String errorMessage = VolleyErrorHelper.getMessage(error);
                        if (errorMessage == null) {
                            errorMessage = "";
                        }
                        Crashlytics.log(Log.ERROR, "FUCK", "--->Registry onErrorResponse (FRAGMENT)->" + errorMessage);

                        if (SignUpFirstFragment.this.getActivity() != null) {
                            // A server message containing BANNED is shown as a device ban. Any
                            // other failure, including a null message that was turned into an
                            // empty string, is shown as a generic registration error.
                            if (errorMessage.contains("BANNED")) {
                                Toast.makeText(SignUpFirstFragment.this.getActivity(), R.string.device_has_been_banned, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(SignUpFirstFragment.this.getActivity(), R.string.error_during_registration, Toast.LENGTH_LONG).show();
                            }
                        }
                        enableSignUpFieldsAndHideProgressCircle();
                    }
                }
        );
        // The request goes on the shared Volley queue from LollipopSingleton, and Volley delivers
        // both listeners on the main thread.
        LollipopSingleton.getInstance(getActivity()).addToRequestQueue(registrationJsonRequest);
    }

    @DebugLog
    private void processSignUpResponse(JSONObject signUpResponse) {
        // opt returns null only for an absent key, so any registerFail value, even false or JSON
        // null, counts as a failure.
        if (signUpResponse.opt("registerFail") != null) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->processSignUpResponse Fail");
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_during_registration, Toast.LENGTH_LONG).show();
                enableSignUpFieldsAndHideProgressCircle();
            }

        } else {
            /** NOTE:
             * - Podemos decir que el registro fue exitoso, pero si tenemos acá un response válido
             * - quiere decir que estamos logueados
             **/

            /** Save session token **/
            String newSessionToken = signUpResponse.optString("session_token");
            // optString gives an empty string for a missing key, so an absent token and an empty
            // token are both rejected.
            if (newSessionToken.isEmpty()) {
                /** Absolutely bizarre **/
                Toast.makeText(MyApplication.getContext(), R.string.error_during_registration, Toast.LENGTH_SHORT).show();
                enableSignUpFieldsAndHideProgressCircle();
            } else {
                // The token is stored before the user object is checked, so it stays set even if
                // that check fails.
                RequestManager.getInstance().setSessionToken(newSessionToken);
                /** Read user **/
                JSONObject newUserJsonObject = signUpResponse.optJSONObject("user");

                if (newUserJsonObject == null) {
                    /** Absolutely bizarre **/
                    Toast.makeText(MyApplication.getContext(), R.string.error_during_registration, Toast.LENGTH_SHORT).show();
                    enableSignUpFieldsAndHideProgressCircle();
                } else {

                    /** Hitting some trackers **/
                    String regMethod = "";
                    // The label is Manual when a non-null password entry exists and Facebook
                    // otherwise; both analytics events below get the same label.
                    if (registrationParams.containsKey("password") &&
                            registrationParams.get("password") != null) {
                        regMethod = "Manual";
                    } else {
                        regMethod = "Facebook";
                    }

                    // The events fire only when new_user reads as the text true; a missing field
                    // reads as an empty string and skips them.
                    if (newUserJsonObject.optString("new_user").equals("true")) {
                        try {
                            Tracker tracker = MyApplication.getInstance().getTracker(MyApplication.TrackerName.APP_TRACKER);
                            tracker.send(new HitBuilders.EventBuilder()
                                    .setCategory("Registration")
                                    .setAction("Complete Registration")
                                    .setLabel(regMethod)
                                    .build());

                            //Facebook Logged Registration
                            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
                            Bundle params = new Bundle();
                            params.putString("fb_registration_method", regMethod);
                            logger.logEvent("fb_mobile_complete_registration", params);

                        } catch (Exception e) {
                            // Analytics errors are logged and swallowed so they cannot stop the
                            // registration chain.
                            Crashlytics.log(Log.ERROR, "FUCK", "--->Registry onResponse (TRACKERS)->" + e);
                        }
                    }


                    /** Actualizar interfaz **/
                    if (getActivity() != null) {
                        Toast.makeText(getActivity(), getResources().
                                        getString(R.string.registered_user_up_avatar),
                                Toast.LENGTH_LONG).show();
                        // For example, an _id of u1 stores u1 in the _id preference and makes the
                        // avatar path the cache directory followed by /u1.jpg.
                        String userId = newUserJsonObject.optString("_id");

                        PreferencesHelper.writeString(getContext(), "_id", userId);
                        rutaAvatarOptimizado = getActivity().getCacheDir() + "/" + userId + ".jpg";
                    }

                    /** Guardar en disco **/
                    try {
                        /** Crear archivo con nueva ruta**/
                        FileOutputStream out = new FileOutputStream(rutaAvatarOptimizado);
                        // Writes the bitmap as JPEG at quality 90. Any exception from here through
                        // the QuickBlox call, such as compress on a null bitmap, shows a
                        // registration error and unlocks the form.
                        bmpAvatarOptimizado.compress(Bitmap.CompressFormat.JPEG, 90, out);
                        out.close();
                        newUserMongoId = newUserJsonObject.optString("_id", null);
                        QBUser userToLogin = new QBUser();
                        // QBStrategy derives both the QuickBlox login and the password from the
                        // new server id.
                        userToLogin.setLogin(QBStrategy.getProperQBLoginFromMongoId(newUserMongoId));
                        userToLogin.setPassword(QBStrategy.getProperQBPasswordFromMongoId(newUserMongoId));
                        signUpQbUserAndUploadAvatar(userToLogin);
                    } catch (Exception e) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), R.string.error_during_registration,
                                    Toast.LENGTH_LONG).show();
                            enableSignUpFieldsAndHideProgressCircle();
                        }
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @DebugLog
    private void signUpQbUserAndUploadAvatar(QBUser user) {

        // Creates the chat account. On success the numeric QuickBlox id is stored as a string
        // under id_quickblox and passed on; on error the form is unlocked.
        QBResRequestExecutor requestExecutor = MyApplication.getInstance().getQbResRequestExecutor();
        requestExecutor.signUpNewUser(user, new QBEntityCallback<QBUser>() {
            @DebugLog
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                String newUserQBId = Integer.toString(qbUser.getId());
                PreferencesHelper.writeString(getContext(), "id_quickblox", newUserQBId);
                sendQuickBloxIDAndUploadAvatar(newUserQBId);
            }

            @DebugLog
            @Override
            public void onError(QBResponseException e) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.error_during_registration, Toast.LENGTH_LONG).show();
                    enableSignUpFieldsAndHideProgressCircle();
                }
                e.printStackTrace();
            }
        });
    }

    @DebugLog
    private void sendQuickBloxIDAndUploadAvatar(String quickBloxIDParam) {
        // Links the server account to the QuickBlox id; user_id comes from newUserMongoId as set
        // in processSignUpResponse.
        Map<String, String> params = new HashMap<>();
        params.put("user_id", newUserMongoId);
        params.put("user_os", "android");
        params.put("user_qb_id", quickBloxIDParam);
        TokenizedJsonObjectRequest sendQBIDRequest = new TokenizedJsonObjectRequest(com.android.volley.Request.Method.POST,
                "https://api.datingapp.example/api/users-auth/updatePushOrQbId",
                params,
                new Response.Listener<JSONObject>() {

                    @DebugLog
                    @Override
                    public void onResponse(JSONObject response) {
                        Crashlytics.log(Log.INFO, "FUCK", "--->ID de Quick Blox enviado correctamente (REG)->" + response);
                        // Credentials are saved only after the server has accepted the QuickBlox
                        // id, and only then does the avatar upload start.
                        saveCredentials();
                        uploadAvatarAndCommitLoadingDataFragment();
                    }
                },
                new Response.ErrorListener() {
                    @DebugLog
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MyApplication.getContext(), R.string.error_during_registration, Toast.LENGTH_LONG).show();
                        // On this failure the upload never starts and the form is unlocked.
                        enableSignUpFieldsAndHideProgressCircle();
                        Crashlytics.log(Log.ERROR, "FUCK", "--->Error al enviar ID de Quick Blox (REG)->" + VolleyErrorHelper.getMessage(error));

                    }
                });
        LollipopSingleton.getInstance(getActivity()).addToRequestQueue(sendQBIDRequest);
    }

    @DebugLog
    private void saveCredentials() {
        // Writes back the email and password loaded in onCreateView, together with auth_type
        // auth_classic and p_status true; the profile tracker reads p_status before logging a
        // Facebook user out.
        PreferencesHelper.writeString(MyApplication.getContext(), "email", accountKitEmail);
        PreferencesHelper.writeString(MyApplication.getContext(), "password", accountKitPass);
        PreferencesHelper.writeString(MyApplication.getContext(), "auth_type", "auth_classic");
        PreferencesHelper.writeBoolean(MyApplication.getContext(), "p_status", true);
    }

    @DebugLog
    public boolean uploadAvatarAndCommitLoadingDataFragment() {

        // The returned flag only reports whether the call was built and enqueued. Whether the
        // upload itself succeeded is known only inside the callbacks.
        boolean success = true;
        final File file = new File(rutaAvatarOptimizado);
        try {
            OkHttpClient client = new OkHttpClient();

            // The form part is named file and carries the cache file name, for example u1.jpg,
            // with MIME type image/jpeg.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("image/jpeg"), file))
                    .build();

            Request request = new TokenizedOkHttpRequestBuilder()
                    .url("https://api.datingapp.example/api/ajax-auth/uploadAvatar")
                    .post(requestBody)
                    .build();

            /**
             * enqueue -> la respuesta llega en un hilo de trabajo; la UI se actualiza con runOnUiThread.
             */

            client.newCall(request).enqueue(new Callback() {

                @DebugLog
                @Override
                public void onResponse(Call call, final okhttp3.Response response) throws IOException {

                    // A non-2xx reply shows a specific toast only for 400 and 500, and other codes
                    // are only logged. Navigation to LoadingDataFragment still follows below in
                    // every case.
                    if (!response.isSuccessful()) {
                        Crashlytics.log(Log.ERROR, "FUCK", "--->SignUpFirstFragment avatarUpload response NOT Successful: " + response);
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (response.code()) {
                                        case 400:
                                            Toast.makeText(getContext(), R.string.inappropiate_image, Toast.LENGTH_LONG).show();
                                            break;
                                        case 500:
                                            Toast.makeText(getContext(), getContext().getString(R.string.error_during_operation), Toast.LENGTH_SHORT).show();
                                            break;

                                    }
                                }
                            });
                        }

                    } else {
                        try {
                            if (getActivity() != null) {
                                // The body is read only for logging, and only while attached. A
                                // body can be consumed only once, so the second string() call in
                                // the catch may itself throw, and the inner catch absorbs that.
                                Crashlytics.log(Log.DEBUG, "FUCK", "--->avatarUpload response.isSuccessful: " + response.body().string());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Crashlytics.log(Log.ERROR, "FUCK", "--->uploadFile OnResponse ExceptionL1: " + e.toString() + " //Response: " + response);
                                Crashlytics.log(Log.ERROR, "FUCK", "--->uploadFile OnResponse ExceptionL2: " + e.toString() + " //Response: " + response.body());
                                Crashlytics.log(Log.ERROR, "FUCK", "--->uploadFile OnResponse ExceptionL3: " + e.toString() + " //Response: " + response.body().string());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                Crashlytics.log(Log.ERROR, "FUCK", "--->uploadFile OnResponse ExceptionL4Stupid: " + e2.toString());
                            }
                        }
                    }
                    // Temporary images and the cached avatar file are removed whatever the HTTP
                    // status was.
                    FileUtils.clearTempImages();
                    file.delete();
                    // The flag is raised before the visibility check. If the fragment is paused,
                    // no commit is posted and isTimeToCommit stays true until onResume commits.
                    // The runnable clears it only when it actually runs.
                    avatarUploadFailed = false;
                    isTimeToCommit = true;
                    if (isVisible) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isTimeToCommit = false;
                                Crashlytics.log(Log.DEBUG, "FUCK", "--->SignUpFragment uploadFile  popBackStack()");
                                commitLoadingDataFragment();
                            }
                        });
                    }
                }

                @DebugLog
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network-level failure while attached shows an error and routes to
                    // SignUpAlmostDoneFragment, either now or later from onResume; when detached,
                    // the failure is only logged.
                    if (getActivity() != null) {
                        //Mostrar toast y avisar al usuario
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), R.string.error_during_operation, Toast.LENGTH_LONG).show();
                            }
                        });
                        // The failure flag is set together with isTimeToCommit, so onResume picks
                        // the almost-done screen if the fragment is paused.
                        avatarUploadFailed = true;
                        isTimeToCommit = true;
                        if (isVisible) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isTimeToCommit = false;
                                    Crashlytics.log(Log.DEBUG, "FUCK", "--->SignUpFragment uploadFile  popBackStack()");
                                    toAlmostDoneFragment();
                                }
                            });
                        }
                    }
                    Crashlytics.log(Log.ERROR, "FUCK", "--->avatarUpload onFailure: " + e);
                    e.printStackTrace();
                }
            });

        } catch (Exception e) {
            // Errors while building the request unlock the form and make the method return false;
            // no navigation is scheduled in that case.
            if (getActivity() != null) {
                Toast.makeText(getActivity(), R.string.error_during_operation, Toast.LENGTH_LONG).show();
            }
            enableSignUpFieldsAndHideProgressCircle();
            Crashlytics.log(Log.ERROR, "FUCK", "--->avatarUpload EXCEPTION: " + e);
            e.printStackTrace();
            success = false;
        }

        return success;
    }

    public void toAlmostDoneFragment() {
        // Reuses a SignUpAlmostDoneFragment found by its tag or creates one, then replaces the
        // container with it under the back-stack entry named ClassicLoginFragment.
        SignUpAlmostDoneFragment fragment = (SignUpAlmostDoneFragment)
                getActivity().getSupportFragmentManager().findFragmentByTag(SignUpAlmostDoneFragment.TAG);
        if (fragment == null) {
            fragment = new SignUpAlmostDoneFragment();
        }
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        transaction.replace(R.id.fragment_container, fragment, SignUpAlmostDoneFragment.TAG);
        transaction.addToBackStack("ClassicLoginFragment");
        Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment HELLO MAN getActivity().isFinishing():" + getActivity().isFinishing());
        // The transaction is committed only while visible, and commitAllowingStateLoss lets it
        // through even after state was saved. onResume calls this method after it has set
        // isVisible back to true.
        if (isVisible) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->FriendsFragment changefragment perCommit");
            transaction.commitAllowingStateLoss();
        }
    }


    private void enableSignUpFieldsAndHideProgressCircle() {
        toggleSignUpFieldsAndUntoggleProgressCircle(true);
    }

    private void disableSignUpFieldsAndShowProgressCircle() {
        toggleSignUpFieldsAndUntoggleProgressCircle(false);
    }

    private void toggleSignUpFieldsAndUntoggleProgressCircle(boolean fieldsEnabled) {
        // Each call also clears isTimeToCommit, so unlocking the form after an error drops any
        // pending navigation. Only the name field and the register button are toggled.
        isTimeToCommit = false;
        editTextName.setCursorVisible(fieldsEnabled);
        editTextName.setEnabled(fieldsEnabled);
        registerAndLoginButton.setEnabled(fieldsEnabled);

        if (fieldsEnabled)
            mProgressBar.setVisibility(View.INVISIBLE);
        else
            mProgressBar.setVisibility(View.VISIBLE);
    }


    private void updateUI(String reason) {
        // Serves the Facebook login path. It reuses a fragment already tagged LoadingDataFragment,
        // or creates one marked auth_facebook, and replaces this screen without adding a
        // back-stack entry.
        Crashlytics.log(Log.DEBUG, "FUCK", "--->SignUpFragment updateUI() REASON:" + reason);
        try {
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
            if (fragment == null) {
                fragment = new LoadingDataFragment();
                Bundle bundle = new Bundle();
                bundle.putString("auth_type", "auth_facebook");
                fragment.setArguments(bundle);
            }
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, fragment, "LoadingDataFragment")
                    .commitAllowingStateLoss();

            this.getChildFragmentManager().executePendingTransactions();
        } catch (Exception exc) {
            Crashlytics.log(Log.ERROR, "FUCK", "--->updateUI SignUpFragment Exception->" + exc);
            // The fragment was totally destroyed
            // Let's ignore any UI update...
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPause() {
        // Clearing this makes the upload callbacks leave their navigation pending in
        // isTimeToCommit instead of committing.
        isVisible = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Crashlytics.log(Log.DEBUG, "FUCK", "--->SignUpFragment onResume  isTimeToCommit: " + isTimeToCommit);
        super.onResume();
        isVisible = true;
        // Navigation that came due while the fragment was paused runs now.
        if (isTimeToCommit) {
            isTimeToCommit = false;
            // avatarUploadFailed is true after onFailure and false after any onResponse, so it
            // selects the matching destination.
            if (avatarUploadFailed) {
                toAlmostDoneFragment();
            } else {
                commitLoadingDataFragment();
            }
        }
        // Redraws the avatar when the view is shown again, but only when a bitmap exists.
        if (avatarYaSeleccionado && bmpAvatarOptimizado != null)
            putAvatarIntoImgView();
    }

    private void putAvatarIntoImgView() {
        // Hides the placeholder decoration and shows the bitmap center-cropped in the avatar view.
        imageViewDecoration.setVisibility(View.INVISIBLE);
        imageViewAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageViewAvatar.setImageBitmap(bmpAvatarOptimizado);
    }

    /**
     *ACCOUNT KIT
     * EMAIL != "", POR LO TANTO SE SET EL EMAIL EN UN TEXTVIEW SET VISIBILITY(GONE)
     * PASS, es enviado para el registro
     * PHONE, es el numero telefonico necesario para subir a mongo
     */

    @DebugLog
    private void prepareSignUpRequestParams() {
        // Builds the body fresh on each tap. The name is the raw text. The email entry is the
        // typed email, or the stored phone when the field is empty, and it is left out entirely
        // when a stored email exists.
        registrationParams = new HashMap<>();
        registrationParams.put("name", editTextName.getText().toString());

        if (accountKitEmail.isEmpty()) {
            // email del edittext; si está vacio se envia el telefono
            if (!editTextEmail.getText().toString().isEmpty()) {
                registrationParams.put("email", editTextEmail.getText().toString());
            }
            else {
                registrationParams.put("email", accountKitPhone);

            }
        }
        registrationParams.put("password", accountKitPass);
        registrationParams.put("device_id", Functions.generateDeviceId(getActivity()));
        // nameCountry comes from the location preference that signUpFieldsAreValid required to be
        // non-null.
        registrationParams.put("nameCountry", PreferencesHelper.readString(getActivity(), "location", null));
        registrationParams.put("height", mUserInformationView.heightToString());
        registrationParams.put("weight", mUserInformationView.weightToString());
        registrationParams.put("birthdate", mUserInformationView.birthdayToString());

        //ACCOUNT KIT
        registrationParams.put("_id", PreferencesHelper.readString(getContext(), "_id", ""));
        registrationParams.put("phone", PreferencesHelper.readString(getContext(), "phone", ""));
        registrationParams.put("AK", "true");

    }

    /**
     * Runs after the avatar upload. It pops the top back-stack entry, then replaces the container
     * with LoadingDataFragment marked auth_classic and adds that to the back stack. popBackStack
     * is asynchronous, so the pop is queued ahead of the replace.
     */
    public void commitLoadingDataFragment() {

        Crashlytics.log(Log.DEBUG, "FUCK", "--->SignUpFragment savePopBackStack in process");
        if (getActivity() != null) {

            getActivity().getSupportFragmentManager().popBackStack();
            Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("LoadingDataFragment");
            if (fragment == null) {
                fragment = new LoadingDataFragment();
                Bundle bundle = new Bundle();
                bundle.putString("auth_type", "auth_classic");
                fragment.setArguments(bundle);
            }

            // Plain commit throws once state has been saved; callers reach it from the visible
            // branch or from onResume.
            getActivity().getSupportFragmentManager().
                    beginTransaction().
                    replace(R.id.fragment_container, fragment, "LoadingDataFragment").
                    addToBackStack(null).
                    commit();
        }
    }

}
