// Stand-in for HTextView's animation types.
package com.hanks.htextview;

public enum HTextViewType {
    EVAPORATE
}
