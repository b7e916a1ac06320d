/*
 * Feeds a RecyclerView grid of users from a list it shares with its caller, drawing the phone's
 * own user at position 0, other users, placeholder cells for entries with an empty id, and a
 * footer row. The list is changed in place: addPhoneUserToList puts the phone user at the head and
 * addFakeUsers pads the tail with empty-id entries whose photo is a drawable id, so getItemCount
 * and every position include them. getItemViewType asks isFooter, which treats only a last entry
 * with an empty id as the footer. onCreateViewHolder inflates the matching layout and tags the
 * view with its type so ViewHolder knows which views to look up. A click on a real user opens that
 * user's profile for a result.
 */
package com.minenor.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.Crashlytics;
import com.minenor.Consts;
import com.minenor.MyApplication;
import com.minenor.R;
import com.minenor.activities.LoggedInActivity;
import com.minenor.activities.RemoveAdsActivity;
import com.minenor.activities.UserDescriptionActivity;
import com.minenor.kotlin.base.data.User;
import com.minenor.managers.BillingManager;
import com.minenor.managers.MosaicManager;
import com.minenor.managers.UserManager;
import com.minenor.util.PreferencesHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class MosaicRecyclerViewAdapter extends RecyclerView.Adapter<MosaicRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so addPhoneUserToList and addFakeUsers also change the
     * caller's list; grid positions are indexes into it.
     */
    List<User> userList;
    /**
     * Used for preferences, resources, Glide and starting activities.
     */
    private Context mContext;
    /**
     * Set by addFakeUsers on its first run so the padding is added once; only
     * setCallFakeUserOnlyOneTime(false) lets it run again.
     */
    private boolean callFakeUserOnlyOneTime = false;

    /**
     * The same values are stored as each view's tag, which is how ViewHolder tells the two layouts
     * apart.
     */
    private static final int VIEW_TYPE_FOOTER = 0;
    private static final int VIEW_TYPE_NON_FOOTER = 1;

    public static class ViewHolder extends RecyclerView.ViewHolder {

        ImageView mosaicUserPicture;
        ImageButton mosaicSetting;
        TextView mosaicNameTextView;
        ImageView mosaicUserState;
        public ImageView vipCrown;
        ImageView mosaicfakeUserPicture1;
        ImageView mosaicfakeUserPicture2;
        ImageView mosaicfakeUserPicture3;
        Button btBecomevip;


        /**
         * Reads the tag set in onCreateViewHolder, so the tag must be set before this constructor
         * runs; the fields of the other layout stay null, and a footer holder has no
         * mosaicUserPicture or vipCrown.
         */
        public ViewHolder(View view) {
            super(view);
            if ((int) view.getTag() == VIEW_TYPE_NON_FOOTER) {
                mosaicUserPicture = (ImageView) view.findViewById(R.id.mosaicoProfilePicture);
                mosaicSetting = (ImageButton) view.findViewById(R.id.mosaicSetting);
                mosaicNameTextView = (TextView) view.findViewById(R.id.mosaicName);
                mosaicUserState = (ImageView) view.findViewById(R.id.stateUser);
                vipCrown = (ImageView) view.findViewById(R.id.crown);
            } else {
                mosaicfakeUserPicture1 = (ImageView) view.findViewById(R.id.mosaicfakeUserPicture1);
                mosaicfakeUserPicture2 = (ImageView) view.findViewById(R.id.mosaicfakeUserPicture2);
                mosaicfakeUserPicture3 = (ImageView) view.findViewById(R.id.mosaicfakeUserPicture3);
                btBecomevip = (Button) view.findViewById(R.id.btBecomevip);

            }
        }
    }

    public MosaicRecyclerViewAdapter(List<User> usersArrayList, Context context) {
        mContext = context;
        userList = usersArrayList;
    }

    public void setCallFakeUserOnlyOneTime(boolean callFakeUserOnlyOneTime) {
        this.callFakeUserOnlyOneTime = callFakeUserOnlyOneTime;
    }

    /**
     * True only for the last position, and only when that entry's id is empty; with an empty list
     * no position matches. An empty id anywhere else marks a fake cell, not the footer.
     */
    public boolean isFooter(int position) {
        if ((userList.size() - 1) == position) {
            return userList.get(position).getId().equals("");
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        if (isFooter(position)) {
            return VIEW_TYPE_FOOTER;
        }
        return VIEW_TYPE_NON_FOOTER;
    }

    public boolean isCallFakeUserOnlyOneTime() {
        return callFakeUserOnlyOneTime;
    }

    /**
     * Inserts the phone user at index 0 unless the list already starts with a user of the same id,
     * so repeated calls add it once. An empty list always gets it, a null first entry blocks the
     * insert, and a null phone user adds nothing.
     */
    public void addPhoneUserToList() {
        User phoneUser = UserManager.getInstance().getUser();
        if (phoneUser != null && (userList.isEmpty() || (userList.get(0) != null && !phoneUser.getId().equals(userList.get(0).getId())))) {
            userList.add(0, phoneUser);
        }
    }

    /**
     * Takes the photo URL from the stored "photo" preference and falls back to one built from the
     * stored "_id" when that preference is empty.
     */
    private void setPhotoToPhoneUser(User phoneUser) {
        String url_photo = PreferencesHelper.readString(this.mContext, "photo", "");
        if (url_photo.isEmpty()) {
            url_photo = generateUrlPhotoForPhoneUser();
        }
        phoneUser.setPhoto(url_photo);
    }

    private String generateUrlPhotoForPhoneUser() {
        // The stored id becomes the image file name under a fixed avatar path.
        String _id = PreferencesHelper.readString(this.mContext, "_id", "");
        return "https://api.mosaic.example/app/images/avatares/" + _id + ".jpg";
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Footer rows inflate the layout holding three pictures and the become-VIP button that
        // ViewHolder looks up; all other rows get the single-user cell.
        if (viewType == VIEW_TYPE_FOOTER) {
            Crashlytics.log(Log.DEBUG, "FUCK", "--->onCreateViewHolder footer ");
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mosaico_lineal, parent, false);
            v.setTag(VIEW_TYPE_FOOTER);

        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mosaico, parent, false);
            v.setTag(VIEW_TYPE_NON_FOOTER);
        }
        return new ViewHolder(v);
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {

        super.onViewRecycled(holder);
    }

    /**
     * Does nothing for in-app subscribers, for an empty list, or after its first run. Otherwise it
     * rounds the cell count up to a multiple of three and appends fake users with random face
     * pictures. suma reserves one more slot when the first entry's id is not the stored "_id".
     * Example: 4 users without the phone user first give size+suma 5, valor 6, and 6-5+1 = 2 new
     * entries; 5 users with the phone user first also give 2; a count of exactly 6 gives 1.
     */
    public void addFakeUsers() {

        if (!BillingManager.getInstance().isSubscribedByInAppPurchase())
            if (userList.size() != 0 && !callFakeUserOnlyOneTime) {
                callFakeUserOnlyOneTime = true;
                int valor = 0;
                int suma = 1;
                if (PreferencesHelper.readString(mContext, "_id", "").equals(userList.get(0).getId())) {
                    suma = 0;
                }
                // pad the grid up to a multiple of three
                do {
                    // The do-while yields at least 3, and a count already on a multiple of three
                    // stays there: size+suma 3 stops at valor 3.
                    valor += 3;
                } while (valor < userList.size() + suma);

                // The +1 appends one entry beyond the padding; it ends the list, so it is the
                // entry isFooter tests.
                List<String> listaFotos = getRandomImageToFakeUser((valor - (userList.size() + suma)) + 1);

                for (int i = 0; i < listaFotos.size(); ++i) {
                    userList.add(User.getFake(listaFotos.get(i)));
                }
            }
    }

    /**
     * Appends, not replaces, the six face drawables as resource ids turned into strings;
     * onBindViewHolder turns them back with Integer.parseInt.
     */
    public void loadListWithFaceUserPicture(List<String> listaFotos) {

        listaFotos.add(String.valueOf(R.drawable.face_user_1d));
        listaFotos.add(String.valueOf(R.drawable.face_user_2d));
        listaFotos.add(String.valueOf(R.drawable.face_user_3));
        listaFotos.add(String.valueOf(R.drawable.face_user_4d));
        listaFotos.add(String.valueOf(R.drawable.face_user_5d));
        listaFotos.add(String.valueOf(R.drawable.face_user_6d));
    }

    /**
     * Draws cantidad face ids with no repeat until all six are used. Each pick removes its entry
     * from the pool; when the pool is empty it is refilled and reshuffled, and --i retries the
     * same step. So 3 picks are always distinct, and 8 picks give six distinct ids then two from a
     * fresh pool; zero or a negative count returns an empty list.
     */
    public List<String> getRandomImageToFakeUser(int cantidad) {
        List<String> listaFotos = new ArrayList<>();
        loadListWithFaceUserPicture(listaFotos);
        Collections.shuffle(listaFotos);

        List<String> auxList = new ArrayList<>();

        for (int i = 0; i < cantidad; i++) {

            Random r = new Random();
            if (listaFotos.size() > 0) {
                int randint = Math.abs(r.nextInt()) % listaFotos.size();
                auxList.add(listaFotos.get(randint));
                listaFotos.remove(randint);
            } else {
                loadListWithFaceUserPicture(listaFotos);
                Collections.shuffle(listaFotos);
                --i;
            }
        }

        return auxList;
    }

    @Override
    public void onBindViewHolder(MosaicRecyclerViewAdapter.ViewHolder holder, int position) {

        if (!isFooter(position)) {

            // Position 0 always gets the settings button and the local avatar, whatever user sits
            // there.
            if (position == 0) {
                holder.mosaicSetting.setVisibility(View.VISIBLE);

                File myAvatarFile = new File(UserManager.getLocalAvatar());

                // Prefers the avatar file on disk and otherwise loads the user's photo URL. The
                // signature is the file's last-modified time, so a rewritten file gets a new cache
                // key instead of the old cached image; a missing file gives 0.
                Glide.with(mContext).load(myAvatarFile != null && myAvatarFile.exists()? myAvatarFile: userList.get(position).getPhoto())
                        .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.background_mosaic))).error(R.drawable.friend_on).diskCacheStrategy(DiskCacheStrategy.ALL)
                        .signature(new StringSignature("" + myAvatarFile.lastModified()))
                        .into(holder.mosaicUserPicture);

                Crashlytics.log(Log.DEBUG,"MY-AVATAR",myAvatarFile != null && myAvatarFile.exists() ? "loaded from disk" : "loaded from url");
            } else {
                // Other cells hide the settings button, since a holder reused from position 0
                // would still show it.
                holder.mosaicSetting.setVisibility(View.GONE);

                // Fake cells clear the click listeners and hide state, crown and name. A reused
                // holder would otherwise keep a real user's values.
                if (userList.get(position).getId().equals("")) {
                    // fake user: the photo holds a drawable resource id
                    Glide.with(MyApplication.getContext()).load("")
                            .placeholder(MyApplication.getContext().getResources().getDrawable(Integer.parseInt(userList.get(position).getPhoto()))).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.mosaicUserPicture);

                    holder.mosaicUserPicture.setOnClickListener(null);
                    holder.mosaicUserPicture.setOnLongClickListener(null);

                    holder.mosaicUserState.setVisibility(View.GONE);
                    holder.vipCrown.setVisibility(View.GONE);
                    holder.mosaicNameTextView.setVisibility(View.GONE);

                    return;
                } else {

                    Glide.with(MyApplication.getContext()).load(userList.get(position).getPhoto())
                            .placeholder(new ColorDrawable(mContext.getResources().getColor(R.color.background_mosaic))).error(R.drawable.friend_on).diskCacheStrategy(DiskCacheStrategy.ALL)
                            .into(holder.mosaicUserPicture);
                }
            }

            // Turned back on because a holder reused from a fake cell had them hidden.
            holder.mosaicUserState.setVisibility(View.VISIBLE);
            holder.mosaicNameTextView.setVisibility(View.VISIBLE);

            if (userList.get(position).getOnline() == true) {
                holder.mosaicUserState.setImageResource(R.drawable.online);
                Crashlytics.log(Log.DEBUG, "FUCK", userList.get(position).toString());
            } else {
                holder.mosaicUserState.setImageResource(R.drawable.offline);
            }

            if (userList.get(position).getVip()) {
                holder.vipCrown.setVisibility(View.VISIBLE);
            } else {
                holder.vipCrown.setVisibility(View.GONE);
            }

            holder.mosaicNameTextView.setText(userList.get(position).getName());

            // capture the bound user for the listeners
            final User userObj = userList.get(position);
            // Opens the profile screen for a result under MosaicManager.ON_SEE_PROFILE_RESULT,
            // passing the captured user's fields as extras. mContext must be a LoggedInActivity,
            // because the cast throws ClassCastException for any other Context.
            holder.mosaicUserPicture.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    LoggedInActivity activity = (LoggedInActivity) mContext;
                    if (activity != null) {
                        Intent intent = new Intent(activity, UserDescriptionActivity.class);
                        intent.putExtra( "user_id", userObj.getId());
                        intent.putExtra( "name", userObj.getName());
                        intent.putExtra( "photo", userObj.getPhoto());
                        intent.putExtra( Consts.USER_CLOSENESS, userObj.getCercania());
                        intent.putExtra( "vip", userObj.getVip());
                        intent.putExtra( "description", userObj.getDescription());
                        intent.putExtra( "height", userObj.getHeight());
                        intent.putExtra( "weight", userObj.getWeight());
                        intent.putExtra( Consts.USER_AGE, userObj.getEdad());
                        intent.putExtra( Consts.USER_ONLINE, userObj.getOnline());

                        intent.putExtra( "is_friend", userObj.isFriend());
                        Crashlytics.log(Log.DEBUG, "IS_FRIEND", " MosaicRecyclerView ---> " + userObj.isFriend());
                        activity.startActivityForResult(intent, MosaicManager.ON_SEE_PROFILE_RESULT);
                    }
                }
            });

            if (UserManager.amISexy())
                holder.mosaicUserPicture.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        Toast.makeText(mContext, "uid " + userObj.getId(), Toast.LENGTH_LONG).show();
                        return true;
                    }
                });
        } else {

            //footer
            List<String> listPicture = getRandomImageToFakeUser(3);


            // The footer draws three distinct random faces on every bind, so they change when it
            // is rebound. load("") leaves only the placeholder, which is the face drawable parsed
            // back from its id.
            Glide.with(MyApplication.getContext()).load("")
                    .placeholder(MyApplication.getContext().getResources().getDrawable(Integer.parseInt(listPicture.get(0)))).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.mosaicfakeUserPicture1);


            Glide.with(MyApplication.getContext()).load("")
                    .placeholder(MyApplication.getContext().getResources().getDrawable(Integer.parseInt(listPicture.get(1)))).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.mosaicfakeUserPicture2);


            Glide.with(MyApplication.getContext()).load("")
                    .placeholder(MyApplication.getContext().getResources().getDrawable(Integer.parseInt(listPicture.get(2)))).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(holder.mosaicfakeUserPicture3);

            // Opens the remove-ads screen with isBecomeVip set, without waiting for a result,
            // unlike the profile click.
            holder.btBecomevip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mContext, RemoveAdsActivity.class);
                    i.putExtra( "isBecomeVip", true);
                    mContext.startActivity(i);
                }
            });

            Crashlytics.log(Log.DEBUG, "FUCK", "--->onBindViewHolder footer ");
        }
    }

    @Override
    public int getItemCount() {
        // Counts every entry, fake cells and the footer included, since they live in the same
        // list.
        return userList.size();

    }

}
