package com.valneza.akomedia.Fragment.CustomsView;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Password field of the login layout (edit_password). LoginFragment drives it through the plain
 * EditText API: input type, compound drawables and typeface.
 */
public class EditPasswordView extends AppCompatEditText {

    public EditPasswordView(Context context) {
        super(context);
    }

    public EditPasswordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditPasswordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
