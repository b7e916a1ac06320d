package com.minenor.interfaces;

/**
 * A buy dialog that closes itself once an option is taken.
 */
public interface OnBuyDialogListener {
    void closeDialog();
}
