/*
 * Compound form view with three tap-to-edit fields: weight, height and birthday. Tapping a field
 * opens an AlertDialog holding a NumberPicker or a DatePicker, and OK writes the choice back into
 * a field and its label. The selected values live in weightSelected, heightSelected (centimetres)
 * and dateSelected. Callers pre-fill these through setWeightText, setHeightText and setDate, and
 * read them back through the toString methods. A zero number or a null date means nothing has been
 * chosen yet.
 */
package com.minenor.util;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.minenor.R;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UserInformationView extends RelativeLayout {

    /**
     * The float limits are cast to int for the pickers, so weight runs 40 to 180 kg and height 140
     * to 220 cm.
     */
    public static final float WEIGHT_MIN = 40.0f;     // Kilogramos
    public static final float WEIGHT_MAX = 180.0f;    // Kilogramos
    public static final float HEIGHT_MIN = 140.0f;    // Centimetros
    public static final float HEIGHT_MAX = 220.0f;    // Centimetros
    /**
     * Age limits in years, turned into the DatePicker's allowed birthday range through
     * getDateFromInMillis.
     */
    private static final int EDAD_MINIMA = 18;          // Relacionado con la fecha de nacimiento
    private static final int EDAD_MAXIMA = 100;         // Relacionado con la fecha de nacimiento
    private static final String VISIBLE_DATE_FORMAT = "MMM dd, yyyy";    // Formato en el que se muestra la fecha seleccionada
    /**
     * Stored format, used by birthdayToString and expected by setDate, e.g. "1990-05-20".
     */
    private static final String PREF_STORED_DATE_FORMAT = "yyyy-MM-dd";  // Formato en el que se guarda la fecha seleccionada
    private static final String TAG = UserInformationView.class.getSimpleName();

    private TextView weightEditText;
    /**
     * Whole kilograms, and 0 when unset; the dialog then opens at 69.
     */
    private int weightSelected;
    private TextView heightEditText;
    /**
     * Whole centimetres, and 0 when unset; the dialog then opens at 177. The label shows metres.
     */
    private int heightSelected;
    private TextView birthdayEditText;
    private Date dateSelected;

    public UserInformationView(Context context) {
        super(context);
        init();
    }

    public UserInformationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public UserInformationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into this view first, so the three findViewById lookups can find their
     * children before the click listeners are attached.
     */
    private void init() {
        inflate(getContext(), R.layout.user_information_view, this);

        weightEditText = (TextView) findViewById(R.id.weightEditText);

        heightEditText = (TextView) findViewById(R.id.heightEditText);

        birthdayEditText = (TextView) findViewById(R.id.dateEditText);

        weightEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final NumberPicker np = new NumberPicker(getContext());
                // Blocking descendant focus keeps the picker's inner text field from taking focus
                // and opening the keyboard, so the value is changed only by scrolling.
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                np.setMinValue((int) WEIGHT_MIN);
                np.setMaxValue((int) WEIGHT_MAX);
                np.setWrapSelectorWheel(false);
                np.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        return value + " Kg";
                    }
                });


                if (weightSelected != 0) {
                    np.setValue(weightSelected);
                } else {
                    np.setValue(69);
                }

                // Runs after setValue, so the reflective step acts on the chosen start value; the
                // failures caught in that method are printed and the dialog still opens.
                solutionForNumberPickerBug(np);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.weight);
                builder.setView(np);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        weightSelected = np.getValue();
                        // Passes the value back as text, so setWeightText both updates the label
                        // and sets weightSelected again.
                        setWeightText(Integer.toString(weightSelected));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });

        heightEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final NumberPicker np = new NumberPicker(getContext());
                np.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
                np.setMinValue((int) HEIGHT_MIN);
                np.setMaxValue((int) HEIGHT_MAX);
                np.setWrapSelectorWheel(false);
                np.setFormatter(new NumberPicker.Formatter() {
                    @Override
                    public String format(int value) {
                        // Shows centimetres as metres, e.g. 177 becomes "1.77 mts".
                        return Float.toString(value/100.0f) + " mts";
                    }
                });

                if (heightSelected != 0) {
                    np.setValue(heightSelected);
                } else {
                    np.setValue(177);
                }

                solutionForNumberPickerBug(np);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.height_title);
                builder.setView(np);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        heightSelected = np.getValue();
                        // Float.toString(177) gives "177.0"; setHeightText parses it back to 177
                        // and shows "1.77".
                        setHeightText(Float.toString(heightSelected));
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });


        birthdayEditText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                Calendar cal = GregorianCalendar.getInstance();

                // Reopens the dialog at the saved birthday, or else at the youngest allowed one,
                // exactly EDAD_MINIMA years ago. If building that default throws, cal becomes null
                // and the picker keeps its own initial date.
                if (dateSelected != null) {

                    cal.setTime(dateSelected);

                } else {
                    try {
                        cal.setTime(new Date(getDateFromInMillis(EDAD_MINIMA)));
                    } catch (Exception e ) {
                        cal= null;
                    }
                }

                final DatePicker dp;
                // The four-argument View constructor that takes a style resource exists only from
                // Lollipop, so older devices get an unstyled picker.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    dp = new DatePicker(getContext(), null, 0, R.style.date_picker_theme);
                }else{
                    dp = new DatePicker(getContext());
                }

                dp.setSpinnersShown(true);
                dp.setCalendarViewShown(false);
                // Earliest date is EDAD_MAXIMA years ago and latest is EDAD_MINIMA years ago, so
                // only ages 18 to 100 can be picked.
                dp.setMinDate(getDateFromInMillis(EDAD_MAXIMA));
                dp.setMaxDate(getDateFromInMillis(EDAD_MINIMA));

                if (cal != null)
                    dp.init(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), null);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setCancelable(true);
                builder.setTitle(R.string.birthday);
                builder.setView(dp);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A fresh calendar keeps the current time of day, and only its date fields
                        // come from the picker; both display formats drop the time.
                        Calendar cal = GregorianCalendar.getInstance();
                        cal.set(Calendar.YEAR, dp.getYear());
                        cal.set(Calendar.MONTH, dp.getMonth());
                        cal.set(Calendar.DAY_OF_MONTH, dp.getDayOfMonth());
                        dateSelected = cal.getTime();
                        setBirthdayText();
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }


    /**
     * Steps the picker's value once through NumberPicker's private
     * changeValueByOne method, invoked by reflection.
     *
     * @param picker The NumberPiker to fix.
     */
    private void solutionForNumberPickerBug(NumberPicker picker) {
        // Looks up the private changeValueByOne(boolean) on the concrete picker class and calls it
        // with true. Any of the four caught exceptions, such as the method being absent on a
        // platform version, is printed and otherwise ignored.
        Method method = null;
        try {
            method = picker.getClass().getDeclaredMethod(
                    "changeValueByOne", new Class[]{boolean.class});

            method.setAccessible(true);
            method.invoke(picker, true);

        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the last millisecond of today, moved back the given number of years.
     */
    private long getDateFromInMillis(int from) {
        // Example: with from = 18, today's date minus 18 years at 23:59:59.999, since the maxima
        // are 23, 59, 59 and 999. Using the end of the day keeps that whole day inside the
        // picker's bounds.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.YEAR, -from);
        cal.set(Calendar.HOUR_OF_DAY, cal.getMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.getMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.getMaximum(Calendar.SECOND));
        cal.set(Calendar.MILLISECOND, cal.getMaximum(Calendar.MILLISECOND));
        return cal.getTime().getTime();
    }

    public String weightToString() {
        return Integer.toString(weightSelected);
    }

    /**
     * Returns a float string such as "177.0", which setHeightText accepts back.
     */
    public String heightToString() {
        return Float.toString(heightSelected);
    }

    /**
     * Empty string when no birthday is chosen, otherwise yyyy-MM-dd.
     */
    public String birthdayToString() {
       String s;
        if (!isBirthday()) {
            s =  "";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(PREF_STORED_DATE_FORMAT);
             s = sdf.format(dateSelected);
        }

        return  s;
    }

    /**
     * Takes centimetres as text. "177.0" stores 177 (the fraction is truncated) and shows "1.77".
     * Null or empty text is ignored, and non-numeric text throws NumberFormatException.
     */
    public void setHeightText(String text) {
        if (text != null && !text.isEmpty()) {
            heightSelected = (int)Float.parseFloat(text);
            heightEditText.setText(String.valueOf((Float.parseFloat(text) / 100.0f)));
        }
    }

    /**
     * Stores the truncated whole kilograms but shows the text unchanged, so "72.5" stores 72 and
     * shows "72.5".
     */
    public void setWeightText(String text) {
        if (text != null && !text.isEmpty()) {
            weightSelected = (int) Float.parseFloat(text);
            weightEditText.setText(text);
        }
    }

    private void setBirthdayText() {
        SimpleDateFormat sdf = new SimpleDateFormat(VISIBLE_DATE_FORMAT);
        birthdayEditText.setText(sdf.format(dateSelected));
    }

    public void setDate(String dateString) {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(PREF_STORED_DATE_FORMAT);
            // Drops everything from the last "T", so "1990-05-20T00:00:00" is parsed as
            // "1990-05-20".
            if (dateString.contains("T")) dateString = dateString.substring(0, dateString.lastIndexOf("T"));
            dateSelected = formatter.parse(dateString);
            setBirthdayText();
        } catch (Exception e) {
            Crashlytics.log(Log.ERROR, TAG, "UserInformationView.setDate:" + dateString + " --> " + e.getLocalizedMessage());
        }
    }

    public void birthdayError() {
        birthdayEditText.setError(getResources().getString(R.string.birth_date_is_required));
    }

    public void weightError(String error) {
        // Focus moves to the field first so the error indicator appears where the user is looking.
        weightEditText.requestFocus();
        weightEditText.setError(error);
    }


    public void heightError(String error) {
        heightEditText.requestFocus();
        heightEditText.setError(error);
    }


    public boolean isBirthday() {
        return dateSelected != null;
    }
}
