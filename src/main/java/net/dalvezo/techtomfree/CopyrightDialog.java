/*
 * Shows a full-screen, untitled dialog with a version line and an OK button that closes it. The
 * host creates it and calls show with a fragment manager. onCreateDialog then inflates the layout,
 * builds a plain Dialog and keeps it in a field so the button's listener can dismiss it.
 */
package net.dalvezo.techtomfree;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class CopyrightDialog extends DialogFragment {

    Dialog dialog;

    public static CopyrightDialog newInstance() {
        return new CopyrightDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstance) {

        // Context のレイアウトインフレータを取得する
        View view = getActivity().getLayoutInflater().inflate(R.layout.copyright_dialog, null, false);

        Button okBtn = view.findViewById(R.id.crOK);
        TextView versionText = view.findViewById(R.id.version_name);

        dialog = new Dialog(getActivity());
        // requestFeature has to be called before setContentView, so the window is set up before
        // the view is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );

        dialog.setContentView(view);

        versionText.setText(String.format("Version %s", "1.2.2"));

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }
}
