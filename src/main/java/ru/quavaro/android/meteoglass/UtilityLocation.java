/*
 * Checks the coarse location permission and, when it is missing, starts the runtime request,
 * returning true only when the permission is already usable. Below API 23 permissions are granted
 * at install time, so it returns true at once. When the permission is missing it returns false
 * immediately, and the user's answer arrives later through the activity's
 * onRequestPermissionsResult with request code 0.
 */
package ru.quavaro.android.meteoglass;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

public class UtilityLocation {

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public static boolean checkPermission(final Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                // If the system says a rationale should be shown, a cancelable dialog explains the
                // need first, and the request is made only when its positive button is pressed.
                // Dismissing the dialog makes no request on this call.
                if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context,
                        Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setTitle("Разрешение на геолокацию");
                    alertBuilder.setMessage("Необходимо разрешение на геолокацию");
                    alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions((Activity) context,
                                    new String[] {Manifest.permission.ACCESS_COARSE_LOCATION}, 0);
                        }
                    });

                    AlertDialog alert = alertBuilder.create();
                    alert.show(); Log.d("SP", "1");
                } else {
                    // No explanation needed, we can request the permission.
                    ActivityCompat.requestPermissions((Activity) context,
                            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                            0);
                    Log.d("SP", "2");
                }

                return false;
            } else {
                Log.d("SP", "3"); return true;
            }
        } else { Log.d("SP", "4"); return true; }
    }
}
