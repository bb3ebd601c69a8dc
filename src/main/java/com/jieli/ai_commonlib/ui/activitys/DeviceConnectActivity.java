package com.jieli.ai_commonlib.ui.activitys;

/**
 * The screen of the connect page (DefaultBluetoothFragment). It has its own type so that the
 * application can tell when it is on top: connection failures and drops are then shown by the
 * page instead of toasts.
 */
public class DeviceConnectActivity extends FragmentContainerActivity {
}
