// Stand-in for an Account Kit phone number: the number as the account gives it (with its country prefix).
package com.facebook.accountkit;

public final class PhoneNumber {

    private final String number;

    public PhoneNumber(String number) {
        this.number = number;
    }

    @Override
    public String toString() {
        return number;
    }
}
