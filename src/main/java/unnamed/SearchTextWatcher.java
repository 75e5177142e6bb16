package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.search.SearchView;

/**
 * Shows the search view's clear button only while there is text.
 */
public final class SearchTextWatcher implements TextWatcher {

	public final SearchView searchView;

	public SearchTextWatcher(SearchView searchView) {
		this.searchView = searchView;

	}

	@Override
	public final void afterTextChanged(Editable editable) {
		// Do nothing; but required for event handling
	}

	@Override
	public final void beforeTextChanged(
			CharSequence s,
			int start,
			int count,
			int after
	) {
		// Do nothing; but required for event handling
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// Uses the new text length, so a fully deleted query hides the clear button, and GONE also
		// frees its layout space.
		searchView.clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
	}

}
