package scanner;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.synera.cards.client.R;

/**
 * Typed code entry, shown by the QR scanner in place of the camera preview when barcode detection
 * is not available on the device. The enter button hands over to the {@link ManualEntryListener}.
 */
public class ManualEntryFragment extends Fragment implements View.OnClickListener {
    private ManualEntryListener listener;

    public void setListener(ManualEntryListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_manual_entry, container, false);
        view.findViewById(R.id.button_entercode).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }
}
