/*
 * A fragment that shows log text in a scrolling TextView with copy and clear buttons. Copy puts
 * the text currently displayed onto the system clipboard as plain text and confirms with a toast.
 * Clear empties the LogRtlAis store, but the view itself changes only when UpdateTerminalTextView
 * is called with new text. That method depends on onCreateView having run, because terminal is set
 * there.
 */
package eu.pribetec.rtl_sdr_ais_driver;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import eu.pribetec.rtl_sdr_ais_driver.tools.LogRtlAis;
import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;

public class MessageFragment extends Fragment {
    private TextView terminal;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_message, container, false);
        terminal = v.findViewById(R.id.terminal);
        // Lets the TextView scroll its own text without being wrapped in a ScrollView.
        terminal.setMovementMethod(new ScrollingMovementMethod());

        // added onClick listener for copy button
        Button btn_cp = v.findViewById(R.id.copybutton);
        btn_cp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text= terminal.getText().toString();
                // getActivity() is used to reach the clipboard service, so this works only while
                // the fragment is attached.
                ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("text label", text);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(getActivity().getApplicationContext(), R.string.copied_to_clip, Toast.LENGTH_SHORT).show();
            }
        });

        // added onClick listener for clear button
        Button btn_cl = v.findViewById(R.id.clearbutton);
        btn_cl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears only the stored log; the displayed text stays until the next
                // UpdateTerminalTextView.
                LogRtlAis.clear();
            }
        });
        Logger.i("MessageFragment  onCreateView");
        return v;
    }

    // Method to update the terminal textview
    public void UpdateTerminalTextView(String new_text) {

        Logger.i("UpdateTerminalTextView");
        // Replaces all of the displayed text with the given string rather than appending to it.
        terminal.setText(new_text);
    }
}
