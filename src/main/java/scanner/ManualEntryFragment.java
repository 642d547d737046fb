package scanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.R;

/**
 * Shown by the QR scanner in place of the camera preview when barcode detection is not available
 * on the device; the code is typed in the scanner's own row. A click handed to it goes on to the
 * {@link ManualEntryListener}.
 */
public class ManualEntryFragment extends Fragment implements View.OnClickListener {
    private ManualEntryListener listener;

    public void setListener(ManualEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_manual_entry, container, false);
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
