/*
 * Shows a login dialog that checks the username and password as they are typed, starts the login
 * flow through the user manager, and reports the outcome to a BaseAuthority callback once the
 * dialog is dismissed. createView inflates the layout, wires the listeners and loads custom texts.
 * userLogin shows a loader and passes onLoginError to startLoginFlow, which hands the result to
 * onLoginResult on the main thread. failureReasonRef starts as CANCELED, becomes null on success
 * or ERROR on failure, and onDismiss reads and clears it to choose success or failure.
 */
package se.synenia.media.reader.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import se.synenia.media.reader.R;
import se.synenia.media.reader.base.ui.contract.Font;
import se.synenia.media.reader.base.ui.contract.FontWeight;
import se.synenia.media.reader.base.ui.dialog.ModalDialog;
import se.synenia.media.reader.net.authorization.BaseAuthority;
import se.synenia.media.reader.talkbackmanager.TalkbackManager;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.usermanager.UserManager;
import se.synenia.media.reader.utils.CustomContentCollectionUtil;
import se.synenia.prenly.domain.model.HttpError;

public class LoginModalDialog extends ModalDialog {

	/**
	 * getStaticDialogTag and getDialogTag both return this simple class name, so code without an
	 * instance uses the same tag as the dialog itself.
	 */
	private static final String TAG = LoginModalDialog.class.getSimpleName();
	public static String getStaticDialogTag() {
		return TAG;
	}

	/**
	 * All view fields stay null until createView runs, and every helper below that touches them
	 * assumes it already has.
	 */
	private EditText usernameInput = null;
	private EditText passwordInput = null;
	private ImageView showHidePasswordButton = null;
	private TextView titleLabel = null;
	private TextView messageLabel = null;
	private TextView usernameErrorLabel = null;
	private TextView passwordErrorLabel = null;
	private TextView forgottenCredentialsLabel = null;
	private TextView registerLabel = null;
	private TextView errorLabel = null;
	private Button loginButton = null;
	private View loginLoaderView = null;
	private View loginLoaderBackgroundView = null;
	/**
	 * Closing without a successful login reports CANCELED, or ERROR once a login attempt has
	 * failed; null means success and is written only by onLoginResult.
	 */
	private final AtomicReference<BaseAuthority.FailureReason> failureReasonRef =
			new AtomicReference<>(BaseAuthority.FailureReason.CANCELED);
	private BaseAuthority.Callback callback = null;
	private Button cancelButton = null;

	private final UserManager userManager = UserManager.INSTANCE;

	public LoginModalDialog() {
		super();
	}

	private void announceAccessibilityEmptyPassword() {
		passwordInput.announceForAccessibility(getString(se.synenia.media.reader.base.R.string.login_empty_password));
	}

	private void announceAccessibilityEmptyUsername() {
		usernameInput.announceForAccessibility(getString(se.synenia.media.reader.base.R.string.login_empty_username));
	}

	private void close() {
		dismiss();
	}

	/**
	 * Requires both values to be non-null and non-empty; a whitespace-only username such as "  "
	 * counts as valid, because trimming happens only when the field's focus changes.
	 */
	private boolean isInputValid(CharSequence username, CharSequence password) {
		return username != null && password != null && isValidUsername(username) && password.length() != 0;
	}

	/**
	 * Compares the whole input type exactly, so any other combination, including the
	 * visible-password variant, counts as shown.
	 */
	private boolean isPasswordHidden() {
		return passwordInput.getInputType() == (InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
	}

	private boolean isValidUsername(CharSequence userName) {
		return userName.length() != 0;
	}

	/**
	 * Posts to the main thread through Dispatch.async.main because onLoginResult changes views;
	 * onLoginResult treats a null error as success.
	 */
	private void onLoginError(HttpError error) {
        Dispatch.async.main(() -> {
            onLoginResult(error);
        });
	}

	private void onLoginResult(HttpError error) {
		// The loader is hidden in both branches, so the button returns whether the login succeeded
		// or failed.
		setLoginButtonVisibility(true);

		if (error == null) {
			errorLabel.setVisibility(View.GONE);
			// Null marks success for onDismiss and is set before close, because closing leads to
			// onDismiss, which reads this value.
			failureReasonRef.set(null);
			close();
		} else {
			failureReasonRef.set(BaseAuthority.FailureReason.ERROR);

			if (error instanceof HttpError.ServerUnreachableError) {
				setLoginErrorMessage(se.synenia.media.reader.base.R.string.toastmsg_no_internet_connection);
			} else if (error instanceof HttpError.ValidationFailedError) {
				setLoginErrorMessage(se.synenia.media.reader.base.R.string.login_failed_customer_number_or_email);
			} else if (error instanceof HttpError.MaxUserTokensReached) {
				setLoginErrorMessage(se.synenia.media.reader.base.R.string.login_failed_too_many_users);
				usernameInput.setEnabled(false);
				passwordInput.setEnabled(false);
				cancelButton.setVisibility(View.VISIBLE);
				loginButton.setText(se.synenia.media.reader.base.R.string.action_login_max_users);
				loginButton.setOnClickListener(v -> userLogin(false)); // This is a replacement of an old Listener.
			} else { // Other errors
				setLoginErrorMessage(se.synenia.media.reader.base.R.string.login_failed_unknown_error);
			}
			// Re-enabled because userLogin disabled it; focus moves to the button so the retry is
			// the next thing reached.
			loginButton.setEnabled(true);
			loginButton.requestFocus();
		}
	}

	private void loadCustomContent() {
		// Each custom text is looked up for the current locale, and where a resource string is
		// passed it serves as the fallback.
		Locale locale = getResources().getConfiguration().locale;
		CustomContentCollectionUtil customContentUtil = CustomContentCollectionUtil.INSTANCE;

		setTitleHtml(customContentUtil.getString("text_login_headline", getString(se.synenia.media.reader.base.R.string.dialog_login_header), locale));
		setMessageHtml(customContentUtil.getString("text_login_lead", locale));
		setForgottenCredentialsHtml(wrapUrl(
				customContentUtil.getUrl("external_link_forgot_password", locale),
				   getString(se.synenia.media.reader.base.R.string.login_forgot_password)));
		String createAccountUrl = wrapUrl(
		customContentUtil.getUrl("external_link_create_account", locale),
				customContentUtil.getString("text_create_account", getString(se.synenia.media.reader.base.R.string.login_create_account), locale));
		// When the wrapped create-account link is empty, the register label gets null and shows
		// nothing; otherwise it shows the info text, a space, then the link.
		String registerHtml = createAccountUrl.isEmpty() ? null :
				customContentUtil.getString("text_create_account_info", getString(se.synenia.media.reader.base.R.string.login_no_account), locale)
						+ " " + createAccountUrl;
		setRegisterHtml(registerHtml);
	}

	/**
	 * The only place the callback is set; an instance made with the plain constructor keeps it
	 * null, and onDismiss then reports nothing.
	 */
	public static LoginModalDialog newInstance(BaseAuthority.Callback callback) {
		LoginModalDialog result = new LoginModalDialog();
		result.callback = callback;
		return result;
	}

	private void setForgottenCredentialsHtml(String html) {
		setTextViewHtmlText(forgottenCredentialsLabel, html);
	}

	/**
	 * INVISIBLE rather than GONE keeps the button's space in the layout while the loader and its
	 * background are shown over it.
	 */
	private void setLoginButtonVisibility(boolean visible) {
		if (visible) {
			loginButton.setVisibility(View.VISIBLE);
			loginLoaderView.setVisibility(View.GONE);
			loginLoaderBackgroundView.setVisibility(View.GONE);
		} else {
			loginButton.setVisibility(View.INVISIBLE);
			loginLoaderView.setVisibility(View.VISIBLE);
			loginLoaderBackgroundView.setVisibility(View.VISIBLE);
		}
	}

	private void setLoginErrorMessage(int errorMessageId) {
		errorLabel.setText(errorMessageId);
		errorLabel.setVisibility(View.VISIBLE);
	}

	/**
	 * The emptiness check runs on the rendered text, and the title gets the extra bottom padding
	 * only when no lead message sits under it.
	 */
	private void setMessageHtml(String html) {
		setTextViewHtmlText(messageLabel, html);
		boolean emptyMessage = messageLabel.getText().toString().isEmpty();
		int paddingBottom = emptyMessage ? getResources().getDimensionPixelSize(R.dimen.dialog_login_header_bottom_padding) : 0;
		titleLabel.setPadding(0, 0, 0, paddingBottom);
	}

	private void setRegisterHtml(String html) {
		setTextViewHtmlText(registerLabel, html);
	}

	private void setTitleHtml(String html) {
		setTextViewHtmlText(titleLabel, html);
	}

	/**
	 * Only turns the label on; hiding is left to the text watchers.
	 */
	private void showErrorMessage(TextView errorMessage) {
		if (errorMessage.getVisibility() != View.VISIBLE) {
			errorMessage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * setText fires the username watcher; trimming "  ab " gives before 5 and count 2, so the
	 * watcher clears the errors and refreshes the button.
	 */
	private void trimTextField(EditText inputField) {
		inputField.setText(inputField.getText().toString().trim());
	}

	/**
	 * Both text watchers call this, so the button follows whichever field changed last.
	 */
	private void updateLoginButtonEnabled() {
		Editable username = usernameInput.getText();
		Editable password = passwordInput.getText();
		loginButton.setEnabled(isInputValid(username, password));
	}

	/**
	 * askPolite is true from the normal button and false after the too-many-users rebinding; the
	 * text is sent as typed, untrimmed unless focus has already moved.
	 */
	private void userLogin(boolean askPolite) {
		String userName = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();

		setLoginButtonVisibility(false);
		loginButton.setEnabled(false);
		errorLabel.setVisibility(View.GONE);
		userManager.startLoginFlow(userName, password, askPolite, this::onLoginError);
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container) {
		View view = inflater.inflate(R.layout.dialog_login, container, false);
		// Listeners below capture this context for drawables and strings.
		Context context = view.getContext();

		titleLabel = view.findViewById(R.id.title_label);
		titleLabel.setMovementMethod(LinkMovementMethod.getInstance());

		messageLabel = view.findViewById(R.id.message_label);
		messageLabel.setMovementMethod(LinkMovementMethod.getInstance());

		loginLoaderView = view.findViewById(R.id.login_loader);
		loginLoaderBackgroundView = view.findViewById(R.id.login_loader_background);

		loginButton = view.findViewById(R.id.login_button);
		// The first attempt always asks politely.
		loginButton.setOnClickListener(v -> userLogin(true));

		showHidePasswordButton = view.findViewById(R.id.show_hide_button);

		forgottenCredentialsLabel = view.findViewById(R.id.forgot_credentials_label);
		forgottenCredentialsLabel.setMovementMethod(LinkMovementMethod.getInstance());

		registerLabel = view.findViewById(R.id.register_label);
		registerLabel.setMovementMethod(LinkMovementMethod.getInstance());

		errorLabel = view.findViewById(R.id.login_error_label);

		cancelButton = view.findViewById(R.id.login_cancel_button);
		cancelButton.setOnClickListener(v -> close());

		usernameInput = view.findViewById(R.id.username_input);
		usernameInput.setHint(CustomContentCollectionUtil.INSTANCE.getString(context, "placeholder_login_username",
				se.synenia.media.reader.base.R.string.dialog_login_customer_email));
		// Trims on every focus change; on gaining focus a visible error is announced again, and on
		// losing focus an empty name is marked with the error background and label.
		usernameInput.setOnFocusChangeListener((v, hasFocus) -> {
			trimTextField(usernameInput);
			String currentUsername = usernameInput.getText().toString();
			if (hasFocus) {
				if (usernameErrorLabel.getVisibility() == View.VISIBLE) {
					announceAccessibilityEmptyUsername();
				}
			} else {
				if (!isValidUsername(currentUsername)) {
					usernameInput.setBackground(
						ContextCompat.getDrawable(context, R.drawable.modal_input_background_error));
					showErrorMessage(usernameErrorLabel);
				}
			}
		});
		usernameInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Edits that keep the length, such as replacing "a" with "b" (before 1, count 1),
				// are skipped; they cannot make a field empty or non-empty, so the button state
				// stays correct.
				if (count != before) {
					usernameErrorLabel.setVisibility(View.GONE);
					errorLabel.setVisibility(View.GONE);
					usernameInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background));
					updateLoginButtonEnabled();
				}
			}
		});

		passwordInput = view.findViewById(R.id.password_input);
		passwordInput.setHint(CustomContentCollectionUtil.INSTANCE.getString(context, "placeholder_login_password",
				se.synenia.media.reader.base.R.string.dialog_login_password));
		passwordInput.setOnFocusChangeListener((v, hasFocus) -> {
			if (hasFocus) {
				if (passwordErrorLabel.getVisibility() == View.VISIBLE) {
					announceAccessibilityEmptyPassword();
				}
			}
			if (!hasFocus) {
				Editable password = passwordInput.getText();
				if (password.length() == 0) {
					passwordInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background_error));
					showErrorMessage(passwordErrorLabel);
				}
			}
		});
		passwordInput.addTextChangedListener(new SimpleTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only inserts clear the field's own error, so deleting characters leaves it
				// shown; the general error is hidden and the button refreshed on every change.
				if (count > 0) {
					passwordErrorLabel.setVisibility(View.GONE);
					passwordInput.setBackground(ContextCompat.getDrawable(context, R.drawable.modal_input_background));
				}
				errorLabel.setVisibility(View.GONE);
				updateLoginButtonEnabled();
			}
		});

		// Toggles by input type; the icon and content description afterwards describe the next
		// action, hiding when shown and showing when hidden.
		showHidePasswordButton.setOnClickListener(v -> {
			if (isPasswordHidden()) {
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
				showHidePasswordButton.setImageResource(R.drawable.ic_hide_password_24dp);
				showHidePasswordButton.setContentDescription(context.getString(se.synenia.media.reader.base.R.string.desc_hide_password_button));
			} else {
				passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
						| InputType.TYPE_CLASS_TEXT);
				showHidePasswordButton.setImageResource(R.drawable.ic_show_password_24dp);
				showHidePasswordButton.setContentDescription(context.getString(se.synenia.media.reader.base.R.string.desc_show_password_button));
			}
		});

		// Looked up after the listeners that read them are registered, which works because those
		// listeners run only on later focus or text events.
		usernameErrorLabel = view.findViewById(R.id.username_error_label);
		passwordErrorLabel = view.findViewById(R.id.password_error_label);

		loadCustomContent();

		// With a screen reader on, focus goes to the title after layout through post so reading
		// starts at the heading; otherwise the username field gets focus for typing.
		if (TalkbackManager.INSTANCE.isScreenReaderEnabled(context)) {
			view.post(() -> {
				titleLabel.requestFocus();
				titleLabel.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
			});
		} else {
			usernameInput.requestFocus();
		}

		return view;
	}

	@Override
	public void dismiss() {
		// Tells the host activity that the dialog is closed before the base class dismisses it,
		// but only when the host is an AuthorizationHostActivity.
		if (getActivity() instanceof AuthorizationHostActivity) {
			((AuthorizationHostActivity) getActivity()).setDialogIsOpen(false);
		}
		super.dismiss();
	}

	@Override
	public String getDialogTag() {
		return TAG;
	}

	@Override
	public void onDismiss(@NonNull DialogInterface dialog) {
		// getAndSet(null) reads and clears the reason in one step, so each stored outcome is
		// handed to the callback once.
		BaseAuthority.FailureReason failureReason = failureReasonRef.getAndSet(null);
		if (callback != null) {
			if (failureReason == null) {
				callback.success();
			} else {
				callback.failure(failureReason);
			}
		}
		super.onDismiss(dialog);
	}

	@Override
	public void setTextViewFontDefault(View view) {
		// After the default fonts are applied, only the title is switched to bold Lato.
		super.setTextViewFontDefault(view);
		titleLabel.setTypeface(
				Font.LATO.getTypeface(getContext(), FontWeight.BOLD)
		);
	}

	/**
	 * Empty bodies for the other two TextWatcher methods, leaving only onTextChanged to each
	 * field's watcher.
	 */
	public abstract class SimpleTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable s) {}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	}

}
