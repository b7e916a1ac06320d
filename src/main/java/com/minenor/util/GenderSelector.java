/*
 * A compound view that inflates a three-button layout and keeps exactly one button selected to
 * mirror a gender string. setGender maps "female" and "male" to their buttons and anything else to
 * the both button without notifying anyone. A tap selects that button, stores "female", "male" or,
 * for the both button, the text "null", then calls the single listener if one is set. Buttons are
 * bound in init, which each constructor calls.
 */
package com.minenor.util;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.minenor.R;

public class GenderSelector extends LinearLayout {

    @BindView(R.id.sex_btn_ambos) ImageButton both;
    @BindView(R.id.sex_btn_masc) ImageButton masc;
    @BindView(R.id.sex_btn_fem) ImageButton fem;
    /**
     * Starts as "", which getGender returns until setGender is called or a button is tapped.
     */
    private String gender = "";
    private OnChangeGender changer;

    public GenderSelector(Context context) {
        super(context);
        init();
    }

    public GenderSelector(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public GenderSelector(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        View view = inflate(getContext(), R.layout.gender_selector, this);
        ButterKnife.bind(this, view);
    }

    public void addOnChangeListener(OnChangeGender changer) {
        // Holds one listener; a later call replaces the earlier one.
        this.changer = changer;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
        both.setSelected(false);
        masc.setSelected(false);
        fem.setSelected(false);
        // A Java switch on a null string throws NullPointerException, so gender must not be null.
        switch(gender) {
            case "female":
                fem.setSelected(true);
                break;
            case "male":
                masc.setSelected(true);
                break;
            default:
                both.setSelected(true);
                break;
        }
    }

    @OnClick({R.id.sex_btn_fem,R.id.sex_btn_masc, R.id.sex_btn_ambos})
    public void onClickSexButtons(View view) {
        both.setSelected(false);
        masc.setSelected(false);
        fem.setSelected(false);

        view.setSelected(true);

        // The both button leaves this literal text "null", distinct from the initial "".
        gender = "null";

        switch(view.getId()) {
            case R.id.sex_btn_fem:
                gender = "female";
                break;
            case R.id.sex_btn_masc:
                gender = "male";
                break;
        }

        if(changer != null) changer.onChange(gender);
    }

    public interface OnChangeGender {
        void onChange(String gender);
    }
}
