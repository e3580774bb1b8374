package base;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

import contracts.RequestPermission;
import launcher.ResultLauncher;

/**
 * Support fragment with a permission request launcher: registerForActivityResult returns a
 * launcher whose result comes back to the callback through onRequestPermissionsResult.
 */
public class BaseFragment extends Fragment {

    private final SparseArray<RequestPermission> contracts = new SparseArray<>();
    private final SparseArray<ResultLauncher.Callback<Boolean>> callbacks = new SparseArray<>();

    public ResultLauncher<String> registerForActivityResult(final RequestPermission contract, final ResultLauncher.Callback<Boolean> callback) {
        final int requestCode = contracts.size() + 1;
        contracts.put(requestCode, contract);
        callbacks.put(requestCode, callback);
        return new ResultLauncher<String>() {
            @Override
            public void launch(String permission) {
                requestPermissions(contract.createInput(permission), requestCode);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        RequestPermission contract = contracts.get(requestCode);
        if (contract != null) {
            callbacks.get(requestCode).onResult(contract.parseResult(grantResults));
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
