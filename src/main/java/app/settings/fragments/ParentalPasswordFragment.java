/*
 * Lets the user replace the parental-control password. Once the view exists, the fragment relabels
 * the positive button, hides the negative one and sends positive clicks to updatePassword.
 * updatePassword reads the old, new and confirm fields through the per-fragment view cache and
 * checks them in a fixed order. It either flags the first failing field through showFieldError or
 * writes the new password to PasswordStore and reports the outcome with a toast. The cache fills
 * lazily while the view exists and is emptied in onDestroyView.
 */
package app.settings.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.zenvizo.xtreamproiptv.utils.AnimationHelper;
import com.zenvizo.xtreamproiptv.utils.ButtonFocusListener;
import com.zenvizo.xtreamproiptv.utils.ToastHelper;

import app.ViewIds;
import app.data.PasswordStore;

import java.util.HashMap;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ParentalPasswordFragment extends Fragment {

    /**
     * Holds the newInstance factory, which builds a fragment with no arguments.
     */
    public static final ParentalPasswordFragment.Companion Companion = new ParentalPasswordFragment.Companion();
    /**
     * Maps view ids to found views. It is created on the first lookup and cleared when the view is
     * destroyed.
     */
    private HashMap _$_findViewCache;

    /**
     * Does nothing while the fragment has no context. Otherwise it shows the error text, plays the
     * AnimationHelper animation and moves focus to the field, asking for touch-mode focus as well.
     * Every step checks the field for null because the cached lookup can return null.
     */
    private final void showFieldError(EditText field, String error) {
        Context context = this.getContext();
        if (context != null) {
            if (field != null) {
                field.setError(error);
            }

            if (field != null) {
                field.startAnimation(AnimationHelper.instance.createAnimation(context));
            }

            if (field != null) {
                field.requestFocus();
            }

            if (field != null) {
                field.requestFocusFromTouch();
            }
        }

    }

    /**
     * The checks run in order and stop at the first failure. Old and new must be non-empty, then
     * confirm non-empty, then new must equal confirm, then old must equal the stored password.
     * Example: old "1234", new "abcd", confirm "abce" fails the equality check, marks the confirm
     * field and never reads the store.
     */
    private final void updatePassword() {
        EditText oldPasswordField = (EditText)this._$_findCachedViewById(ViewIds.etOldPassword);
        // If the field is missing, String.valueOf receives null and returns the text "null", which
        // passes the emptiness checks below.
        String oldPass = String.valueOf(oldPasswordField != null ? oldPasswordField.getText() : null);
        EditText newPasswordField = (EditText)this._$_findCachedViewById(ViewIds.etNewPassword);
        String newPass = String.valueOf(newPasswordField != null ? newPasswordField.getText() : null);
        EditText confirmPasswordField = (EditText)this._$_findCachedViewById(ViewIds.etConfirmPassword);
        String confirmPass = String.valueOf(confirmPasswordField != null ? confirmPasswordField.getText() : null);
        EditText edit;
        String message;
        if (!TextUtils.isEmpty(oldPass) && !TextUtils.isEmpty(newPass)) {
            if (!TextUtils.isEmpty(confirmPass)) {
                if (!Objects.equals(newPass, confirmPass)) {
                    edit = (EditText)this._$_findCachedViewById(ViewIds.etConfirmPassword);
                    message = this.getString(shotime.stream.com.R.string.mismatch);
                    this.showFieldError(edit, message);
                    return;
                } else {
                    PasswordStore passwordStore = new PasswordStore(this.getContext());
                    // the old password must match the stored one before it can be replaced
                    if (!Objects.equals(oldPass, passwordStore.getPassword(""))) {
                        edit = (EditText)this._$_findCachedViewById(ViewIds.etOldPassword);
                        message = this.getString(shotime.stream.com.R.string.invalid_password);
                        this.showFieldError(edit, message);
                        return;
                    }

                    // savePassword returns a count, and any positive count counts as success. Zero
                    // or less shows the generic error toast, and the fields are left as typed
                    // either way.
                    int updatedRows = passwordStore.savePassword(newPass);
                    if (updatedRows > 0) {
                        ToastHelper.instance.showSuccess(this.getString(shotime.stream.com.R.string.password_update_success_message));
                    } else {
                        ToastHelper.instance.showError("Something went wrong, Please try again");
                    }

                    return;
                }
            }

            // Reached only when old and new are both filled but confirm is empty.
            edit = (EditText)this._$_findCachedViewById(ViewIds.etConfirmPassword);
            message = this.getString(shotime.stream.com.R.string.required);
            this.showFieldError(edit, message);
            return;
        }

        // Reached when either old or new is empty. The error goes to the old-password field when
        // it is blank, otherwise to the new-password field.
        edit = (EditText)this._$_findCachedViewById(TextUtils.isEmpty(oldPass) ? ViewIds.etOldPassword : ViewIds.etNewPassword);
        message = this.getString(shotime.stream.com.R.string.required);
        this.showFieldError(edit, message);
    }

    @Override
    public void onViewCreated(@NotNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Button positiveButton = (Button)this._$_findCachedViewById(ViewIds.btn_positive);
        if (positiveButton != null) {
            positiveButton.setText(this.getString(shotime.stream.com.R.string.update));
        }

        Context context = this.getContext();
        if (context != null) {
            positiveButton.setOnFocusChangeListener(new ButtonFocusListener(positiveButton, context));
        }
        // This second lookup returns the same button from the cache.
        Button btnPositive = (Button)this._$_findCachedViewById(ViewIds.btn_positive);
        if (btnPositive != null) {
            btnPositive.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    updatePassword();
                }
            });
        }

        Button btnNegative = (Button)this._$_findCachedViewById(ViewIds.btn_negative);
        if (btnNegative != null) {
            btnNegative.setVisibility(View.GONE);
        }
    }

    @Override
    @Nullable
    public View onCreateView(@NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passes false for attachToRoot because the fragment machinery attaches the returned view
        // itself.
        return inflater.inflate(shotime.stream.com.R.layout.fragment_update_parental_password_fragment, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing here means a recreated view is looked up fresh rather than served from the old
        // layout.
        this._$_clearFindViewByIdCache();
    }

    public void _$_clearFindViewByIdCache() {
        HashMap viewCache = this._$_findViewCache;
        if (viewCache != null) {
            viewCache.clear();
        }

    }

    /**
     * Serves a view from the cache or searches the current root for it. With no root it returns
     * null and caches nothing. A null found by findViewById is stored, but it reads back as a
     * miss, so it is searched again on the next call.
     */
    public View _$_findCachedViewById(int viewId) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }

        View view = (View)this._$_findViewCache.get(viewId);
        if (view == null) {
            View root = this.getView();
            if (root == null) {
                return null;
            }

            view = root.findViewById(viewId);
            this._$_findViewCache.put(viewId, view);
        }

        return view;
    }

    public static final class Companion {
        private Companion() {
        }

        @NotNull
        public final ParentalPasswordFragment newInstance() {
            return new ParentalPasswordFragment();
        }
    }
}
