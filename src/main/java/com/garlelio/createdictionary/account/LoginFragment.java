/*
 * Takes the email for an existing account and hands it to
 * AuthenticationActivity.sendVerificationEmail with no name. onViewCreated finds the views and the
 * host activity. onClick requires a non-blank email, and onTextChanged clears the error as soon as
 * the user edits.
 */
package com.garlelio.createdictionary.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;
import com.garlelio.createdictionary.R;

public class LoginFragment extends Fragment implements View.OnClickListener, TextWatcher {

    AuthenticationActivity mParent;
    EditText mEmailEditText;
    TextInputLayout emailLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an AuthenticationActivity; the cast fails otherwise.
        mParent = (AuthenticationActivity) getContext();
        mEmailEditText = view.findViewById(R.id.email_edit_text);
        emailLayout = view.findViewById(R.id.text_input_layout_email);
        view.findViewById(R.id.login_button).setOnClickListener(this);
        mEmailEditText.addTextChangedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authentication_login_fragment, container, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_button:
                // The input is trimmed, so an email made only of spaces counts as empty and shows
                // the error.
                final String email = mEmailEditText.getText().toString().trim();
                if (email.isEmpty()) {
                    emailLayout.setError(getString(R.string.please_enter_email));
                } else {
                    InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden before the activity shows its progress spinner.
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // A null name tells the activity to store the default your_name username
                    // instead of a typed one.
                    mParent.sendVerificationEmail(null, email);
                }
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // Any edit switches the error off entirely, which removes its message and space; a later
        // setError turns it back on.
        emailLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
