/*
 * Takes a name and email for a new account. onClick checks both fields separately so both errors
 * can show at once, then hides the keyboard and passes the name and email to
 * AuthenticationActivity.sendVerificationEmail. The second button moves the shared pager to the
 * login page. onTextChanged clears only the error of the field that has focus.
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

public class SignUpFragment extends Fragment implements View.OnClickListener, TextWatcher {

    AuthenticationActivity mParent;
    EditText mNameEditText, mEmailEditText;
    TextInputLayout nameLayout, emailLayout;

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be an AuthenticationActivity, since mParent's pager and send method are
        // used directly.
        mParent = (AuthenticationActivity) getContext();
        mNameEditText = view.findViewById(R.id.name_edit_text);
        mEmailEditText = view.findViewById(R.id.email_edit_text);
        nameLayout = view.findViewById(R.id.text_input_layout_name);
        emailLayout = view.findViewById(R.id.text_input_layout_email);
        view.findViewById(R.id.sign_up_button).setOnClickListener(this);
        view.findViewById(R.id.login_previous_account).setOnClickListener(this);
        mNameEditText.addTextChangedListener(this);
        mEmailEditText.addTextChangedListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.authentication_sign_up_fragment, container, false);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.sign_up_button:
                final String name = mNameEditText.getText().toString().trim();
                final String email = mEmailEditText.getText().toString().trim();
                // Both checks run before deciding, so two blank fields show two errors and nothing
                // is sent.
                boolean canSubmit = true;
                if (name.isEmpty()) {
                    nameLayout.setError(getString(R.string.please_enter_name));
                    canSubmit = false;
                }
                if (email.isEmpty()) {
                    emailLayout.setError(getString(R.string.please_enter_email));
                    canSubmit = false;
                }

                if (canSubmit) {
                    InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    // Both values are trimmed; the activity saves the name as the username only
                    // after the email is sent.
                    mParent.sendVerificationEmail(name, email);
                }
                break;
            case R.id.login_previous_account:
                // Page 1 is the login page in the order of the activity's Adapter.
                mParent.mViewPager.setCurrentItem(1, true);
                break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        // One watcher serves both fields, so focus decides which error to clear. Typing in the
        // name field leaves an email error showing.
        if (mNameEditText.hasFocus())
            nameLayout.setErrorEnabled(false);
        if (mEmailEditText.hasFocus())
            emailLayout.setErrorEnabled(false);
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }
}
