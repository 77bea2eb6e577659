/*
 * Drives a runtime-permission loop: requestPermissions goes through handleRequest, which reports
 * success at once when every permission is held and otherwise asks the system with request code 1.
 * The answer in onRequestPermissionsResult goes either to the granted hook or to the denial path,
 * which keeps the permissions and shows one non-cancelable dialog, built once and reshown later.
 * Its button resends the kept permissions through handleRequest until all are granted and the
 * dialog is dismissed.
 */
package com.cytetix.common.permissions;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.cytetix.common.BaseActivity;
import com.cytetix.safetylink.R;

public class PermissionsCheckActivity extends BaseActivity implements PermissionsRequester {

    private static final String TAG = PermissionsCheckActivity.class.getSimpleName();

    private static final int PERMISSION_REQ_CODE = 1;

    private AlertDialog mDialog;

    private String[] mDeniedPermissions;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array means the request was interrupted, so neither hook runs and
        // no dialog appears.
        if (requestCode == PERMISSION_REQ_CODE && grantResults.length > 0) {
            if (isAllRequestedPermissionsGranted(grantResults)) {
                onPermissionsGranted(permissions);
            } else {
                onPermissionsDenied(permissions);
            }
        }
    }

    private boolean isAllRequestedPermissionsGranted(int[] grantResults) {
        boolean result = true;
        for (int i = 0; i < grantResults.length; i++) {
            // Non-short-circuit AND: one denied entry among, say, three grants makes the result
            // false.
            result &= grantResults[i] == PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    protected void onPermissionsGranted(String... permissions) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    private void onPermissionsDenied(String... permissions) {
        // Stored so the dialog button re-requests the same set from the latest denied result.
        mDeniedPermissions = permissions;
        if (mDialog == null) {
            createDialog(permissions);
        } else {
            if (mDialog.isShowing()) {
                // A denial while the dialog is already up only raises a toast, so no second dialog
                // is stacked.
                tryToDisplayToast(getString(R.string.permission_toast_error), false);
            } else {
                mDialog.show();
            }
        }
    }

    private void createDialog(final String... permissions) {
        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);

        alertBuilder.setCancelable(false);
        alertBuilder.setMessage(R.string.permission_error);
        alertBuilder.setPositiveButton(R.string.permission_check_again_message, null);
        mDialog = alertBuilder.show();
        // The listener is attached after show() so that clicking the button does not close the
        // dialog; it stays open until onPermissionsGranted dismisses it.
        mDialog.getButton(AlertDialog.BUTTON_POSITIVE)
               .setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       // Re-requests the permissions that were denied most recently.
                       handleRequest(mDeniedPermissions);
                   }
               });
    }

    @Override
    public void requestPermissions(String... permissions) {
        handleRequest(permissions);
    }

    private void handleRequest(String... permissions) {
        if (permissions != null) {
            if (isAllPermissionsGranted(permissions)) {
                onPermissionsGranted(permissions);
            } else {
                ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQ_CODE);
            }
        } else {
            Log.e(TAG, "[handleRequest] trying to handle an empty request!");
        }
    }

    /**
     * An empty array yields true, so handleRequest reports it as granted.
     */
    private boolean isAllPermissionsGranted(String... permissions) {
        boolean result = true;
        for (String permission : permissions) {
            result &= ContextCompat.checkSelfPermission(this, permission) ==
                    PackageManager.PERMISSION_GRANTED;
        }
        return result;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here keeps the dialog from outliving its activity's window.
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }
}
