/*
 * Fragment with a search box: pressing Enter on a non-empty box opens SearchResult with the text
 * as its "search_text" extra, and losing focus hides the soft keyboard.
 */
package alexander.orlov.vkfester;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class Store extends Fragment {
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_store, container, false);

        final EditText search_text = rootView.findViewById(R.id.search_text);

        search_text.clearFocus();

        search_text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean b) {
                // Losing focus hides the keyboard for this box's window; the clearFocus calls
                // elsewhere rely on this.
                if (!b) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
                }
            }
        });

        search_text.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Only key-down is handled, so one Enter press starts one search, not a second one
                // on key-up.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {


                        case KeyEvent.KEYCODE_ENTER:
                            // An empty box starts nothing, but the Enter press is still consumed
                            // below.
                            if (search_text.length() != 0) {
                                String search_txt=search_text.getText().toString();
                                search_text.setEnabled(false);
                                Intent intent = new Intent(getActivity(), SearchResult.class);
                                intent.putExtra("search_text", search_txt);
                                startActivity(intent);
                                // Afterwards the box is emptied and unfocused, which hides the
                                // keyboard through the focus listener above.
                                search_text.setText("");
                                search_text.setEnabled(true);
                                search_text.clearFocus();
                            }
                            handled = true;
                            break;
                    }
                }
                return handled;
            }
        });
        return rootView;

    }
}
