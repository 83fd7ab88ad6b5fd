/*
 * Empty abstract base for Wi-Fi screens that adds nothing to BaseLoggedInFragment.
 */
package app.wifi.select;

import com.calnelio.gtoaccess.fragment.BaseLoggedInFragment;

public abstract class BaseWiFiFragment  extends BaseLoggedInFragment {

}
